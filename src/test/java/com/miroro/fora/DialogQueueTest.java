/*
 * Queues two choice dialogs and a message, then answers them through the page. Only the first
 * dialog may be on screen at a time, each callback gets its answer in order, and no dialog markup
 * may remain at the end.
 */
package com.miroro.fora;

import static org.junit.Assert.*;

import com.miroro.fora.android.AppDriver;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialogs of one kind show one at a time and are answered in the order they were asked. */
@RunWith(RobolectricTestRunner.class)
public class DialogQueueTest {
	@Test
	public void answeredInOrder() {
		AppDriver driver = new AppDriver();
		ForaApp app = driver.app();
		ArrayList<String> answers = new ArrayList<>();
		app.showChoiceDialog(i -> answers.add("first " + i), "First", new String[] {"a", "b"}, null, false);
		app.showChoiceDialog(i -> answers.add("second " + i), "Second", new String[] {"c"}, null, false);
		app.showMessage(() -> answers.add("message"), "Note", "Read me");
		String page = driver.page();
		assertTrue(page.contains(">First</span>") && !page.contains(">Second</span>") && page.contains("Read me"));
		// "b" is the second item, so the first callback receives index 1.
		driver.click("b");
		driver.waitFor(">Second</span>");
		// Cancel reports -1, as the expected list shows.
		driver.click("Cancel");
		driver.click("OK");
		assertEquals("[first 1, second -1, message]", answers.toString());
		assertFalse(driver.page().contains("class=\"dialog\""));
	}
}
