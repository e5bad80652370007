/*
 * Sends text to the app through intents. Search and send intents go to the running activity,
 * including HTML text. A custom lookup action with a HEADWORD extra is checked at a fresh launch.
 */
package com.miroro.fora.android;

import android.app.SearchManager;
import android.content.Intent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text sent by other apps is looked up: at the launch and while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchSendAndLookupIntents() throws Exception {
		AppDriver first = LookupTest.startWithAnimals(tmp);
		// newIntent delivers the intent to the already running activity rather than starting a new
		// one.
		first.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dog"));
		first.waitFor("Hund");
		first.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "cats"));
		first.waitFor("more than one cat");
		// Only the HTML extra is given, and the expected result shows the app looks up text taken
		// from it.
		first.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/html")
			.putExtra(Intent.EXTRA_HTML_TEXT, "<p><b>catalog</b></p>"));
		first.waitFor("a list");
		// The first activity is destroyed so the lookup intent is handled at launch.
		first.controller.pause().stop().destroy();

		AppDriver launched = new AppDriver(new Intent("com.miroro.fora.action.LOOKUP").putExtra("HEADWORD", "dog"));
		launched.waitFor("Hund");
	}
}
