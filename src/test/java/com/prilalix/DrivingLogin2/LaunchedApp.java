/*
 * Base class of the Robolectric tests. launch builds the activity through its full setup and keeps
 * its plugin in device, and the helpers then poll that plugin's page state while idling the main
 * looper. Tests that call startServer have the server stopped after each test.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import example.revision.RevisionServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Launches PrilaLixDrivingLogin as Android does, and runs the main looper while the
 *  app's background threads work; starts the revision site's stand-in on request. */
public abstract class LaunchedApp {
	protected PrilaLix activity;
	protected PrilaLixAndroidPlugin device;
	protected RevisionServer server;

	/** Starts the stand-in and points the app's URLs at it (README, Start). */
	protected void startServer() throws Exception {
		server = new RevisionServer();
		// Routing all plain HTTP through this proxy sends the app's requests to the local server,
		// whatever host the URL names, including the base set below.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// HTTPS requests stop at the stand-in too, which speaks no TLS
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		PrilaLixAndroidPlugin.base = "http://www.revision.example/a/";
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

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
		// Polls for up to ten seconds, idling the looper between checks so that callbacks posted
		// by background threads run. One last idle lets work queued by the final step finish.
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
