/*
 * Tests of the first launch. Without a saved pathway, the login page loads with the script bridge
 * and app properties injected, and a busy dialog closes when the page finishes; with one, the
 * intent's page and argument are used. The page helpers read the app properties, and a refused
 * licence falls back to index in demo mode.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends LaunchedApp {
	@Test
	public void withoutPathwayShowsLoginPageWithTheBridge() {
		launch(intent());
		String html = waitForPage("login.html");

		// Relative script paths in the page resolve against this asset folder, which is why the
		// properties script climbs three levels.
		assertEquals("file:///android_asset/PrilaLix-html5/skins/exams-tutor/driving/", web().getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(html.contains("<script type=\"text/javascript\" src=\"../../../j/PrilaLixAndroidPlugin.js\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"file:///android_asset/PrilaLix-html5/skins/exams-tutor/driving/../../../Resources/apps/driving-login/PrilaLixAppProperties.js\">"));
		assertTrue(html.contains("PrilaLixAndroidPlugin.login("));
		assertSame(device, web().getJavascriptInterface("PrilaLixAndroidPlugin"));

		assertTrue(device.activityDialog.isShowing());
		// Finishing any page load, even about:blank, dismisses the busy dialog and clears the
		// field.
		web().getWebViewClient().onPageFinished(device.webview, "about:blank");
		assertNull(device.activityDialog);
	}

	@Test
	public void pageHelpersAnswerFromTheAppProperties() {
		launch(intent());
		waitForPage("login.html");
		assertEquals("\"driving\"", device.getAppProperty("subject_ref"));
		assertEquals("driving", device.activeSubject());
		assertEquals("simulator", device.UDID());

		// After properties that are not JSON, login is still required, so the pathway dialog
		// reloads the login page instead of moving on.
		device.setAppProperties("not json");
		assertTrue(device.requiresLogin());
		device.showPathwayDialog();
		waitUntil(() -> device.lastPage("login.html"));
		assertTrue(device.currentPage("login.html"));
	}

	@Test
	public void withSavedPathwayShowsTheIntentsPageAndArgument() throws Exception {
		// Writing the pathway file before launch makes the app skip login and honour the intent's
		// page.
		File pathway = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pathway-driving.json");
		pathway.getParentFile().mkdirs();
		Files.write(pathway.toPath(), "{\"ref\":\"car\",\"name\":\"Car\",\"units\":[]}".getBytes(StandardCharsets.UTF_8));

		launch(intent().putExtra(PrilaLix.KEY_PAGE, "choose-random-test.html").putExtra(PrilaLix.KEY_EXTRA_ARG, "signs"));
		waitForPage("choose-random-test.html");

		assertEquals("signs", device.randomTestUnit());
	}

	@Test
	public void refusedLicenceLeadsToIndexInDemoMode() {
		launch(intent());
		waitForPage("login.html");

		// LicenseChecker here always refuses, so the check raises the invalid-licence dialog; its
		// negative button continues in demo mode.
		activity.doCheck("select-pathway.html");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.LICENSE_INVALID_MESSAGE), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForPage("index.html");

		assertEquals("true", device.demoMode());
	}
}
