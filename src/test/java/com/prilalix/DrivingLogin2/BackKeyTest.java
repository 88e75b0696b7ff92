/*
 * Robolectric tests of the Back key in the launched activity. Each test sets the plugin's current
 * and last page by hand and sends a tracked key down and up. It then checks which page loads next,
 * whether the pathway choice is cancelled, whether a confirm dialog appears, or whether the
 * activity finishes.
 */
package com.prilalix.DrivingLogin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest extends LaunchedApp {
	@Before
	public void start() {
		launch(intent());
		waitForPage("login.html");
	}

	/**
	 * Returns what onKeyUp reports, true when the activity handled Back. The page fields are
	 * written directly so that any navigation state can be set up without walking through the
	 * pages.
	 */
	private boolean pressBackOn(String current, String last) {
		device.currentPage = current;
		device.lastPage = last;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// as the key dispatcher hands on an up event whose down event was tracked
		return activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
	}

	@Test
	public void backGoesToThePageEachRuleNames() {
		String[][] rules = {
				// current page, last page, page shown
				{"report-card.html", "result.html", "result.html"},
				{"choose-random-test.html", "index.html", "choose-random-test-unit.html"},
				{"select-pathway.html", "login.html", "login.html"},
				{"visit-website.html", "result.html", "result.html"},
				{"index.html", "result.html", "result.html"},
				{"report-card.html", "index.html", "index.html"},
		};
		for (String[] rule : rules) {
			assertTrue(pressBackOn(rule[0], rule[1]));
			waitForPage(rule[2]);
			// After each press, the page that was current becomes the last page. The next rule
			// overwrites that value anyway.
			assertTrue(rule[0], device.lastPage(rule[0]));
		}
		assertFalse(device.cancelledPathwayChoice);
	}

	@Test
	public void backCancelsPathwayChoiceOnLoginOrSelectPathway() {
		assertTrue(pressBackOn("login.html", null));
		waitForPage("index.html");
		assertTrue(device.cancelledPathwayChoice);

		// Reset so that the second case proves its own cancellation, not the first one's.
		device.cancelledPathwayChoice = false;
		assertTrue(pressBackOn("select-pathway.html", "index.html"));
		waitForPage("index.html");
		assertTrue(device.lastPage("select-pathway.html"));
		assertTrue(device.cancelledPathwayChoice);
	}

	@Test
	public void backOnQuestionAsksBeforeCancellingTheTest() {
		assertTrue(pressBackOn("question.html", "choose-random-test.html"));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.CONTINUE_TEST_MESSAGE), shadowOf(dialog).getMessage());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(device.currentPage("question.html"));

		// A second press raises a new dialog, and its negative button ends the test and returns to
		// index.
		pressBackOn("question.html", "choose-random-test.html");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForPage("index.html");
	}

	@Test
	public void backOnIndexAtTheRootLeavesTheApp() {
		pressBackOn("index.html", null);
		assertTrue(activity.isFinishing());
	}
}
