/*
 * Tests that the plugin's alert and confirm open native dialogs and, once a button is pressed,
 * call back into the page by loading the CALLBACK script; confirm also leaves its answer in
 * callbackResult.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends LaunchedApp {
	private static final String CALLBACK = "javascript:void(PrilaLixDevicePlugin.performCallback());";

	@Before
	public void start() {
		launch(intent());
		waitForPage("login.html");
	}

	/**
	 * Presses a button on the newest dialog, then runs the main looper so that the click's
	 * callback has been delivered before the test checks it.
	 */
	private void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void alertCallsThePageBackWhenClosed() {
		device.alert("Hello");
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CALLBACK, web().getLastLoadedUrl());
	}

	@Test
	public void confirmHandsTheAnswerToThePage() {
		device.confirm("Sure?");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("true", device.callbackResult());
		assertEquals(CALLBACK, web().getLastLoadedUrl());

		device.confirm("Sure?");
		// The negative button gives the string false.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("false", device.callbackResult());
	}
}
