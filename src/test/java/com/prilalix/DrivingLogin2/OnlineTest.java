/*
 * Tests against the local revision server: login and the codes it reports, pathway download and
 * reuse on relaunch, the StudyRoom's login, logout and back handling, and image unpacking in
 * parseHTML. Each test starts the server and the app on the login page; the server is stopped
 * after each test.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends LaunchedApp {
	@Before
	public void start() throws Exception {
		startServer();
		launch(intent());
		waitForPage("login.html");
	}

	private File file(String path) {
		return new File(activity.getFilesDir(), path);
	}

	@Test
	public void loginSavesPathwayAndTestModulesWithTheirImages() throws Exception {
		// Before a login the app runs in demo mode. A successful login ends demo mode and stores
		// the pathway, so no initial pathway is needed afterwards.
		assertEquals("true", device.demoMode());
		device.login(" learner ", "highway");
		waitForPage("select-pathway.html");

		assertEquals("learner", device.lastLoginUsername());
		assertEquals("highway", device.lastLoginPassword());
		assertEquals("car", new JSONObject(PrilaLixAndroidPlugin.loadPrivateFile(activity, "pathway-driving.json")).getString("ref"));
		assertTrue(new JSONObject(PrilaLixAndroidPlugin.loadPrivateFile(activity, "subject-driving.testmodule")).has("junctions"));
		// Images named by the downloaded test modules are fetched and unpacked under files/images,
		// with their own images folder inside.
		assertTrue(file("images/images/roundabout.png").isFile());
		assertEquals("car", new JSONObject(device.loginPathway()).getString("ref"));
		assertEquals("false", device.demoMode());
		assertFalse(device.requiresInitialPathway());
	}

	@Test
	public void loginCallsBackWithTheErrorCode() {
		// A wrong password still gets an answer from the server, and 200 is passed to the page.
		// With the server stopped, 500 is passed and the login page stays.
		device.login("learner", "wrong");
		waitUntil(() -> "javascript:void(PrilaLixDevicePlugin.performCallback());".equals(web().getLastLoadedUrl()));
		assertEquals("200", device.callbackResult());

		server.stop();
		device.login("learner", "highway");
		waitUntil(() -> "500".equals(device.callbackResult()));
		assertTrue(device.currentPage("login.html"));
	}

	@Test
	public void chosenPathwayIsKeptForTheNextLaunch() throws Exception {
		JSONArray pathways = new JSONArray(device.loadPathways());
		assertEquals("motorcycle", pathways.getJSONObject(1).getString("ref"));
		assertEquals("Motorcycle", pathways.getJSONObject(1).getString("name"));

		String pathway = device.downloadPathway("motorcycle");
		assertEquals("bends", new JSONObject(pathway).getJSONArray("units").getJSONObject(1).getString("ref"));
		device.setDefaultPathway(pathway);

		// With a pathway saved, the relaunch skips login and opens index.html.
		launch(intent());
		waitForPage("index.html");
		assertEquals(pathway, device.defaultPathway());
	}

	@Test
	public void studyRoomLogsTheKnownDeviceInAndOut() {
		// The device ID is set before the request because the StudyRoom login depends on it; the
		// unknown-device test below gets no record back.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		device.requestStudyRoomDetails();
		waitUntil(() -> device.currentPage("studyroom"));
		assertEquals("http://www.revision.example/mobi/index.php?action=login&username=college-student&password=classroom", web().getLastLoadedUrl());

		CookieManager.getInstance().setCookie("https://www.revision.example/", "session=1");
		device.exitStudyRoom();
		// No logout request may reach the server over plain HTTP, yet the session cookie must
		// still be gone.
		assertFalse("the secure site's cookies went over plain HTTP", server.requests.contains("/mobi/index.php?action=logout"));
		assertNull(CookieManager.getInstance().getCookie("https://www.revision.example/"));
		waitForPage("login.html");
	}

	@Test
	public void studyRoomBackReturnsToTheLastPageOnceNoHistoryIsLeft() {
		device.enterStudyRoom();
		device.handleStudyRoomBrowserBack();
		waitForPage("login.html");
	}

	@Test
	public void studyRoomForAnUnknownDeviceAlerts() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-device");
		device.requestStudyRoomDetails();
		// The busy dialog is dropped once the request fails, and an alert takes its place.
		waitUntil(() -> device.activityDialog == null);
		assertEquals("There was a problem accessing the StudyRoom, please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(device.currentPage("login.html"));
	}

	@Test
	public void parseHTMLWritesNoImageOutsideTheImagesFolder() {
		// The src climbs out of the images folder with .., and the image must not land in the
		// folder above files.
		device.parseHTML("<img src=\"/images/../../../roundabout.png\">");
		assertFalse(new File(activity.getFilesDir().getParentFile(), "roundabout.png").exists());
	}
}
