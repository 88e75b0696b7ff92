/*
 * A content provider that only opens files for reading: openFile maps a URI's path onto the app's
 * images folder, while query, insert, update, delete and getType do nothing.
 */
package com.prilalix.DrivingLogin2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the test images that prepareHTML points pages at
 *  (content://com.prilalix.DrivingLogin2.image/<path>) from files/images/<path>, read only. */
public class PrilaLixImageProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path keeps its leading slash and is appended under files/images, so
		// .../image/images/stop.png opens files/images/images/stop.png; the requested mode is
		// ignored.
		File image = new File(new File(getContext().getFilesDir(), "images"), uri.getPath());
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
