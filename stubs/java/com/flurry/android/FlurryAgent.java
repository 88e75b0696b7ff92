// Stand-in for Flurry analytics (the served versions lack onStartSession(Context, String)
// and onPageView()): the four calls PrilaLix makes, logged only. See README.md, Stand-ins.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "session started with key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "session ended");
	}

	public static void onPageView() {
		Log.v(TAG, "page view");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.v(TAG, "error " + errorId + " in " + errorClass + ": " + message);
	}
}
