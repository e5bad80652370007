package com.miroro.fora.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import app.dictionary2.DictionaryOptions;
import app.importer.Samples;
import com.miroro.fora.ForaApp;
import com.miroro.fora.android.R;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Looking words up from the app's start: typed, the main button, the word list, links and the popup. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static AppDriver startWithAnimals(TemporaryFolder tmp) throws Exception {
		AppDriver driver = new AppDriver();
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Animals";
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "animals.txt"),
			"cat\tKatze, see {dog} or <a href=\"word://cats\">cats</a>\ndog\tHund\ncats\tmore than one cat\n"
				+ "catalog\ta list\n"), options, "Animals");
		return driver;
	}

	@Test
	public void typedWordShowsItsArticleAndAMissingWordTheNotFoundPage() throws Exception {
		AppDriver driver = startWithAnimals(tmp);
		driver.submit("cat");
		String page = driver.waitFor("Katze");
		assertTrue(page.contains("Animals"));

		driver.submit("bird");
		driver.waitFor("Nothing found for <b>bird</b>");

		// An English word that is not in the dictionary is looked up by its stems: creator, create.
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Verbs";
		driver.tap(R.id.tb2);
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "verbs.txt"), "create\tschaffen\n"), options, "Verbs");
		driver.submit("creator");
		driver.waitFor("schaffen");
	}

	@Test
	public void mainButtonAndArticleLinks() throws Exception {
		AppDriver driver = startWithAnimals(tmp);
		driver.type("dog");
		driver.tap(R.id.button);
		driver.waitFor("Hund");

		driver.submit("cat");
		driver.waitFor("Katze");
		driver.click("cats"); // a word:// link of the article
		driver.waitFor("more than one cat");
	}

	/** Type-ahead: a second after the last keystroke the word list shows; a pick looks the word up. */
	@Test
	public void wordListWhileTyping() throws Exception {
		AppDriver driver = startWithAnimals(tmp);
		driver.type("cat");
		// Runs the main looper 1.1 s ahead, which is past the one-second pause after the last
		// keystroke.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		driver.waitUntil("the word list", () -> driver.activity.listView.getVisibility() == View.VISIBLE
			&& driver.activity.listView.getAdapter().getCount() >= 3);
		// The test does not assume the list's order, so it searches for the index of catalog.
		int catalog = -1;
		for (int i = 0; i < driver.activity.listView.getAdapter().getCount(); i++) {
			if ("catalog".equals(driver.activity.listView.getAdapter().getItem(i))) catalog = i;
		}
		assertTrue(catalog != -1);
		shadowOf(driver.activity.listView).performItemClick(catalog);
		driver.waitFor("a list");
		assertEquals(View.GONE, driver.activity.listView.getVisibility());
	}

	/** A cross-reference opens a popup lookup; closing it before the result drops the result. */
	@Test
	public void popupLookupAndItsCancel() throws Exception {
		AppDriver driver = startWithAnimals(tmp);
		driver.submit("cat");
		driver.waitFor("Katze");
		driver.send("dog");
		String page = driver.waitFor("Hund");
		assertTrue(page.contains("id=\"popup\""));
		driver.send("Close");
		assertFalse(driver.page().contains("id=\"popup\""));

		// The engine's worker is held, so the popup is closed before its lookup has run.
		CountDownLatch hold = driver.holdEngine();
		driver.send("dog");
		// The page must show the popup's searching state, and the page itself serves as the
		// failure message.
		assertTrue(driver.page(), driver.page().contains("Searching"));
		driver.send("Close");
		hold.countDown();
		// Once the released worker has no search tasks left, the dropped popup result must not
		// have reopened the popup.
		driver.waitUntil("the popup lookup to end", () -> !ForaApp.getLookupServer(driver.app()).hasSearchTasks());
		assertFalse(driver.page().contains("id=\"popup\""));
	}

	/** A lookup's results that arrive after a newer lookup began are dropped; a blank query looks nothing up. */
	@Test
	public void staleResultsDroppedAndBlankQueryIgnored() throws Exception {
		AppDriver driver = startWithAnimals(tmp);
		CountDownLatch hold = driver.holdEngine();
		driver.submit("dog");
		hold.countDown();
		// The dog lookup ends and posts its article, which the UI has not shown yet when cat is typed.
		long end = System.currentTimeMillis() + 5000;
		while (ForaApp.getLookupServer(driver.app()).hasSearchTasks() && System.currentTimeMillis() < end) Thread.sleep(5);
		// The engine thread is polled for up to five seconds without running the main looper, so
		// the dog article stays posted but is not shown. Setting the text and firing the search
		// action directly then starts the cat lookup before that post runs.
		driver.activity.editText.setText("cat");
		driver.activity.editText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		String page = driver.waitFor("Katze");
		// The page shows Katze and not Hund, so the dog result, which was still waiting when the
		// cat lookup began, was dropped.
		assertFalse(page.contains("Hund"));

		// A query of only spaces must leave the previous article on the page.
		driver.submit("   ");
		assertTrue(driver.page().contains("Katze"));
	}
}
