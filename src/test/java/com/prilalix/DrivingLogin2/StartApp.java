package com.prilalix.DrivingLogin2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example (not part of the test run; README names its command): Robolectric is the
 *  host that launches PrilaLixDrivingLogin; this prints the page that the WebView shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends LaunchedApp {
	@Test
	public void start() {
		launch(intent());
		waitUntil(() -> web().getLastLoadDataWithBaseURL() != null);
		System.out.println("PrilaLixDrivingLogin shows " + device.currentPage + ":\n" + web().getLastLoadDataWithBaseURL().data);
	}
}
