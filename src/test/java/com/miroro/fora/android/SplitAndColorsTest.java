/*
 * Checks Split File for a StarDict dictionary and a MediaWiki dump, both taken from the storage
 * folder through the menu, the chooser and the size prompt. It also checks the colour settings
 * through their menus. A part is checked by importing it back or by parsing it as XML, and colours
 * are checked by the CSS text in the page, before and after a restart.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import app.dictionary2.DictionaryOptions;
import app.importer.Samples;
import app.xml.XmlHelper;
import java.io.File;
import java.io.FileReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Split File (StarDict, MediaWiki dump) from the main menu, and the page's colours from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SplitAndColorsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsAStarDictDictionaryWhosePartsImportBack() throws Exception {
		AppDriver driver = new AppDriver();
		// Two entries, red and blue, in a Colours folder of the storage.
		Samples.starDict(new File(driver.storage(), "Colours"), "Colours", "m", "red", "the colour of blood", "blue", "the sky");
		driver.menu("Split File");
		driver.choose("StarDict");
		driver.waitFor("This will split big StarDict dictionary");
		driver.click("OK");
		driver.choose("Colours");
		driver.choose("Colours.idx");
		driver.enter("abc"); // not a size: nothing is split
		assertFalse(new File(driver.storage(), "Colours-splitted").exists());

		driver.menu("Split File");
		driver.choose("StarDict");
		driver.click("OK");
		driver.choose("Colours");
		driver.choose("Colours.idx");
		// A size of 1 makes splitting run, and the first part is named Colours-p1.
		driver.enter("1");
		driver.waitFor("Splitting was successful");
		File part = new File(driver.storage(), "Colours-splitted/Colours-p1/Colours.idx");
		assertTrue(part.isFile());
		driver.importDictionary(part, new DictionaryOptions(), "Colours-1");
		driver.submit("blue");
		driver.waitFor("the sky");
	}

	@Test
	public void splitsAMediaWikiDumpIntoWellFormedParts() throws Exception {
		AppDriver driver = new AppDriver();
		Samples.write(new File(driver.storage(), "wiki.xml"), Samples.mediaWiki("One", "first", "Two", "second"));
		driver.menu("Split File");
		driver.choose("MediaWiki Dump");
		driver.click("OK");
		driver.choose("wiki.xml");
		driver.enter("1");
		driver.waitFor("Splitting the XML file was successful");
		File part = new File(driver.storage(), "wiki/wiki-p1.xml");
		XmlPullParser parser = XmlHelper.newParser();
		parser.setInput(new FileReader(part));
		int pages = 0;
		// Parsing to the end throws if the part is not well formed. Two page start tags mean both
		// pages landed in the first part.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("page")) pages++;
		}
		assertEquals(2, pages);
	}

	@Test
	public void themesPresetsTypedColoursAndReset() throws Exception {
		AppDriver driver = new AppDriver();
		driver.hold(R.id.tb2);
		driver.waitFor(">Settings</span>");
		driver.click("Colors");
		driver.choose("Preset Themes...");
		driver.choose("Night");
		// Night's background shows up in the page's CSS.
		driver.waitFor("background:#202124");

		driver.click("Colors");
		driver.choose("Background (Dark Grey)");
		driver.choose("Cream");
		driver.choose("Links (Light Blue)");
		driver.choose("Enter HTML Color...");
		// A value containing a semicolon is refused.
		driver.enter("red;x");
		driver.waitFor("Invalid input");
		driver.choose("Links (Light Blue)");
		driver.choose("Enter HTML Color...");
		driver.enter("#123456");
		// Cancel closes the colour menu, and the typed link colour stays.
		driver.click("Cancel");
		String page = driver.waitFor("background:#FFF8E7");
		assertTrue(page.contains("a{color:#123456;}"));
		driver.controller.pause().stop().destroy();

		// A fresh driver after destroy shows the saved link colour, so colours survive a restart.
		AppDriver again = new AppDriver();
		again.waitFor("a{color:#123456;}");
		again.hold(R.id.tb2);
		again.click("Colors");
		again.choose("Reset to Defaults");
		again.waitFor("All colors are default");
		// Reset brings back the white default background.
		assertTrue(again.page().contains("background:#FFFFFF"));
	}
}
