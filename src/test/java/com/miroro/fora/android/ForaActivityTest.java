/*
 * Launches the app on an empty profile and checks the splash text, the link to import, and that no
 * dialog shows at start.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForaActivityTest {
	@Test
	public void startsOnTheSplashPageOfAnEmptyProfile() {
		AppDriver driver = new AppDriver();
		String page = driver.waitFor("No dictionaries in this profile yet.");
		assertTrue(page.contains("href=\"nav://import\""));
		assertFalse("no dialog at the start", page.contains("class=\"dialog\""));
	}
}
