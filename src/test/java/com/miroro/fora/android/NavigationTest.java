/*
 * Checks the toolbar's five buttons under tap, double tap and long press, as well as the back key
 * and the history page. A button's effect is read either as the script last run in the page,
 * through lastScript, or as text in the rendered page.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import app.dictionary.HistoryTable;
import com.miroro.fora.ForaApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The toolbar (tap, double tap, long press), the back key, the history page and the other pages. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void toolbarButtons() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.submit("cat");
		driver.waitFor("Katze");
		driver.submit("dog");
		driver.waitFor("Hund");

		driver.tap(R.id.tb0);
		// tb0 runs the page's RESULTS() script rather than loading a page.
		assertEquals("RESULTS();", driver.lastScript());
		driver.open("nav://index,0"); // a row of the results list
		assertTrue(driver.lastScript().endsWith(".scrollIntoView();"));
		driver.tap(R.id.tb3);
		assertEquals("NEXT_RESULT();", driver.lastScript());
		driver.tap(R.id.tb1); // back to the previous word
		driver.waitFor("Katze");
		driver.tap(R.id.tb4); // more: the word list of the query
		driver.waitUntil("the word list", () -> driver.activity.listView.getVisibility() == View.VISIBLE);
		driver.tap(R.id.tb2);
		driver.waitFor("Profile: Default");
		driver.doubleTap(R.id.tb2);
		assertEquals("", driver.activity.editText.getText().toString());
		driver.doubleTap(R.id.tb3);
		driver.waitFor(">Import Dictionary</a>"); // the main menu
		driver.click("Cancel");

		driver.hold(R.id.tb2);
		driver.waitFor(">Settings</span>");
		driver.hold(R.id.tb3);
		driver.waitFor(">About</span>");
		driver.hold(R.id.tb4);
		driver.waitFor(">Help</span>");
		driver.open("nav://splash");
		String splash = driver.waitFor("Switch Profile</a>");
		assertTrue(splash.contains("Profile: Default"));
		// With a dictionary imported, the splash page lists it instead of showing the empty
		// notice.
		assertFalse(splash.contains("No dictionaries"));
	}

	@Test
	public void historyPageAndBackKey() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		for (String word : new String[] {"cat", "dog", "cats"}) {
			driver.submit(word);
			driver.waitFor(word.equals("dog") ? "Hund" : "cat");
		}
		driver.hold(R.id.tb1);
		String page = driver.waitFor(">History</span>");
		assertTrue(page.indexOf(">cats</a>") < page.indexOf(">dog</a>")); // newest first
		// The history link deletes an entry by its t value, which is taken here from the history
		// table.
		long dogTime = -1;
		for (HistoryTable.HistoryEntry entry : ForaApp.getHistory(driver.app())) {
			if (entry.text.equals("dog")) dogTime = entry.t;
		}
		driver.open("nav://ph://delete," + dogTime);
		driver.waitUntil("dog deleted", () -> !driver.page().contains(">dog</a>"));
		driver.click("cat");
		driver.waitFor("Katze");

		// onKeyDown returns true when back is consumed. Back reaches the cats article, which was
		// the word shown before the history page.
		assertTrue(driver.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)); // back in history
		driver.waitFor("more than one cat");
		driver.doubleTap(R.id.tb3);
		driver.waitFor(">Import Dictionary</a>");
		assertTrue(driver.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)); // closes the menu
		assertFalse(driver.page().contains("Import Dictionary</a></div>"));
	}

	/** The history page shows 20 words a page; it does not page before the first or after the last. */
	@Test
	public void historyPaging() throws Exception {
		AppDriver driver = new AppDriver();
		// Twenty-one words, newest first and 20 to a page: w21 down to w2 fill the first page, and
		// w1 is alone on the second.
		for (int i = 1; i <= 21; i++) {
			driver.submit("w" + i);
			// No dictionary is loaded, so each lookup ends on the not-found page with the word in
			// bold. The closing tag keeps w1 from matching w10 to w19, just as the link checks
			// below do.
			driver.waitFor("<b>w" + i + "</b>");
		}
		driver.hold(R.id.tb1);
		String page = driver.waitFor(">w21</a>");
		assertFalse(page.contains(">w1</a>"));
		assertFalse(page.contains(">Previous</a>"));
		driver.click("Next");
		page = driver.waitFor(">w1</a>");
		assertFalse(page.contains(">Next</a>"));
		driver.click("Previous");
		driver.waitFor(">w21</a>");
		driver.click("Options");
		driver.choose("Clear History");
		driver.waitFor("No words.");
	}
}
