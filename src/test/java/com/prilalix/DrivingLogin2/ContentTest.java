/*
 * Tests of the plugin's local content: bundled images served through the image provider, test
 * modules and pathway read from assets until a private file replaces them, the active test kept
 * across a relaunch, per-question results, report-card totals and the random-test unit. Each test
 * starts from a fresh launch on the login page.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends LaunchedApp {
	@Before
	public void start() {
		launch(intent());
		waitForPage("login.html");
	}

	@Test
	public void bundledImagesAreServedForTheQuestionsThatNameThem() throws Exception {
		String question = new JSONObject(device.getTestModules()).getJSONArray("signs").getJSONObject(0).getString("Question");
		Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(device.prepareHTML(question));
		assertTrue(src.find());
		// prepareHTML rewrites the question's image to a content URI whose path still starts with
		// images/, which is why the unpacked copy sits at images/images.
		assertEquals("content://com.prilalix.DrivingLogin2.image/images/stop.png", src.group(1));

		File unpacked = new File(activity.getFilesDir(), "images/images/stop.png");
		try (InputStream served = activity.getContentResolver().openInputStream(Uri.parse(src.group(1)))) {
			assertArrayEquals(Files.readAllBytes(unpacked.toPath()), served.readAllBytes());
		}
	}

	@Test
	public void testModulesAndPathwayComeFromTheBundleUntilSaved() throws Exception {
		assertEquals(PrilaLixAndroidPlugin.loadAsset(activity, "testmodules/subject-driving.testmodule"), device.getTestModules());
		// From here on, a private file of the same name is used instead of the bundled asset.
		PrilaLixAndroidPlugin.savePrivateFile(activity, "subject-driving.testmodule", "{\"signs\":[]}");
		assertEquals("{\"signs\":[]}", device.getTestModules());

		assertEquals("car", new JSONObject(device.defaultPathway()).getString("ref"));
		assertTrue(device.requiresInitialPathway());
		device.setDefaultPathway("{\"ref\":\"motorcycle\",\"name\":\"Motorcycle\",\"units\":[]}");
		assertEquals("motorcycle", new JSONObject(device.defaultPathway()).getString("ref"));
	}

	@Test
	public void activeTestIsKeptAcrossLaunches() {
		String test = "{\"properties\":{\"ref\":\"signs\",\"name\":\"Road signs\"},\"questions\":[],\"current\":0,\"currentScore\":0,\"currentMaxScore\":0}";
		device.setActiveTest(test);
		// Relaunching builds a new activity and plugin, so the active test has to come back from
		// what was kept.
		launch(intent());
		assertEquals(test, device.activeTest());
	}

	@Test
	public void previousQuestionResultIsSavedAndOverwritten() {
		// Results are kept per test ref and question index and come back as strings; a second save
		// replaces the first.
		assertNull(device.previousQuestionResult("signs", "0"));
		device.savePreviousQuestionResult("signs", "0", true);
		assertEquals("true", device.previousQuestionResult("signs", "0"));
		assertNull(device.previousQuestionResult("signs", "1"));
		device.savePreviousQuestionResult("signs", "0", false);
		assertEquals("false", device.previousQuestionResult("signs", "0"));
	}

	@Test
	public void reportCardSumsUpTheSavedResults() throws Exception {
		device.saveTestResult("{\"properties\":{\"ref\":\"signs\"},\"currentScore\":3,\"currentMaxScore\":4}");
		device.saveTestResult("{\"properties\":{\"ref\":\"signs\"},\"currentScore\":2,\"currentMaxScore\":4}");

		JSONObject entry = new JSONObject(device.reportCardEntryForTest("signs"));
		assertEquals(2, entry.getInt("numAttempts"));
		// The average of 3 and 2 is 2.5; the highest score is the 3, and the last score is the 2
		// from the later save.
		assertEquals(2.5, entry.getDouble("avgScore"), 0.001);
		assertEquals(3, entry.getInt("highestScore"));
		assertEquals(2, entry.getInt("lastScore"));
		assertEquals("[{\"maxScore\":4,\"score\":3},{\"maxScore\":4,\"score\":2}]", entry.getJSONArray("results").toString());
		// A ref with no saved results gives null, not an empty entry.
		assertNull(device.reportCardEntryForTest("all"));

		// Nine more saves make eleven results, but only ten come back, so the first score of 3
		// drops out and the 2 becomes the oldest.
		for (int i = 0; i < 9; i++)
			device.saveTestResult("{\"properties\":{\"ref\":\"signs\"},\"currentScore\":4,\"currentMaxScore\":4}");
		JSONArray results = new JSONObject(device.reportCardEntryForTest("signs")).getJSONArray("results");
		assertEquals("the latest ten, oldest first", 10, results.length());
		assertEquals(2, results.getJSONObject(0).getInt("score"));
		assertEquals(4, results.getJSONObject(9).getInt("score"));
	}

	@Test
	public void randomTestChoiceCarriesTheUnit() {
		device.showRandomTestChoice("junctions");
		waitForPage("choose-random-test.html");
		assertEquals("junctions", device.randomTestUnit());

		device.showRandomTestChoice("");
		// Waiting for the current page would pass at once. The last page becoming
		// choose-random-test.html shows that the page was loaded again.
		waitUntil(() -> device.lastPage("choose-random-test.html"));
		assertNull(device.randomTestUnit());
	}
}
