/*
 * Runs the app once against the local server and prints the current page with its HTML. It waits
 * only for the first page loaded, whichever that is.
 */
package com.prilalix.DrivingLogin2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example (not part of the test run; README names its command): starts the revision
 *  site's stand-in and points the app at it, lets Robolectric, the host, launch
 *  PrilaLixDrivingLogin, and prints the page that the WebView shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends LaunchedApp {
	@Test
	public void start() throws Exception {
		startServer();
		launch(intent());
		waitUntil(() -> web().getLastLoadDataWithBaseURL() != null);
		System.out.println("PrilaLixDrivingLogin shows " + device.currentPage + ":\n" + web().getLastLoadDataWithBaseURL().data);
	}
}
