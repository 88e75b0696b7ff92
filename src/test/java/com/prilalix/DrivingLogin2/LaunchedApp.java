package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Launches PrilaLixDrivingLogin as Android does, and runs the main looper while the
 *  app's background threads work. */
public abstract class LaunchedApp {
	protected PrilaLix activity;
	protected PrilaLixAndroidPlugin device;

	protected static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), PrilaLixDrivingLogin.class);
	}

	protected void launch(Intent intent) {
		activity = Robolectric.buildActivity(PrilaLixDrivingLogin.class, intent).setup().get();
		device = activity.device;
	}

	protected ShadowWebView web() {
		return shadowOf(device.webview);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Waits until the page is the current one and returns the HTML the WebView got. */
	protected String waitForPage(String page) {
		waitUntil(() -> device.currentPage(page));
		return web().getLastLoadDataWithBaseURL().data;
	}
}
