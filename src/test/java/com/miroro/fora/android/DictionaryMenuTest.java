/*
 * Runs per-dictionary menu actions and the global menu items end to end through AppDriver. Each
 * test checks both the page text and the files in the data folder. Most tests start from the
 * driver that LookupTest.startWithAnimals returns and use the Animals dictionary in its profile.
 * Later steps often rely on state left by earlier ones, such as a new name or order.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import app.dictionary2.DictionaryOptions;
import app.importer.Samples;
import com.miroro.fora.ForaApp;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu of one dictionary, size and statistics, storage and settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryMenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Animals dictionary's folder inside the app's data folder.
	 */
	private static File animals(AppDriver driver) {
		return new File(driver.dataDir(), "animals");
	}

	/**
	 * tb2 shows the dictionary list, clicking a name opens that dictionary's menu, and choose
	 * picks the action.
	 */
	private static void dictionaryMenu(AppDriver driver, String dictionary, String action) {
		driver.tap(R.id.tb2);
		driver.click(dictionary);
		driver.choose(action);
	}

	@Test
	public void compressAndDecompressTheData() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		dictionaryMenu(driver, "Animals", "Compress Data");
		// The action asks for confirmation first. Its text shows how many files it will change.
		driver.waitFor("1 file(s) will be compressed");
		driver.click("Yes");
		String page = driver.waitFor("Saved:");
		assertTrue(page.contains("Old Size:") && page.contains("New Size:"));
		// Compression replaces dict.data with dict.data.dz, and the lookup after it shows articles
		// are still read from the compressed form.
		assertTrue(new File(animals(driver), "dict.data.dz").isFile());
		assertFalse(new File(animals(driver), "dict.data").exists());
		driver.click("OK");
		driver.submit("dog");
		driver.waitFor("Hund");

		dictionaryMenu(driver, "Animals", "Decompress Data");
		driver.waitFor("1 file(s) will be decompressed");
		driver.click("Yes");
		driver.waitFor("Used:");
		assertTrue(new File(animals(driver), "dict.data").isFile());
		driver.click("OK");
		driver.submit("cats");
		driver.waitFor("more than one cat");
	}

	@Test
	public void indexesPropertiesAndDetachedZip() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Drinks";
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "drinks.txt"), "café au lait\tMilchkaffee\n"), options, "Drinks");
		// The headword has an accented é, so before the extended index an unaccented query finds
		// nothing.
		driver.submit("cafe au lait");
		driver.waitFor("Nothing found");
		dictionaryMenu(driver, "Drinks", "Build Extended Index");
		driver.waitFor("Extended index built");
		assertTrue(new File(driver.dataDir(), "drinks/ext.index").isFile());
		// The extended index finds headwords by their folded form and without separators.
		driver.submit("cafe au lait");
		driver.waitFor("Milchkaffee");
		driver.submit("cafeaulait");
		driver.waitFor("Milchkaffee");
		driver.tap(R.id.tb2);
		dictionaryMenu(driver, "Animals", "Build Full-Text Index");
		driver.waitFor("Full-text index built");
		assertTrue(new File(animals(driver), "text.index").isFile());

		dictionaryMenu(driver, "Animals", "Properties");
		// Once renamed, the dictionary appears as Pets, and later menus must use that name.
		driver.submitProperties("Pets");
		driver.tap(R.id.tb2);
		driver.waitFor(">Pets</a>");

		// Any file named like a ZIP is offered for detaching. Its content is never opened.
		Samples.write(new File(animals(driver), "sounds.zip"), "not read here");
		dictionaryMenu(driver, "Pets", "Detach Resource ZIPs");
		driver.choose("sounds.zip");
		driver.waitFor("Delete sounds.zip?");
		driver.click("Yes");
		driver.waitFor("Resource ZIP detached");
		assertFalse(new File(animals(driver), "sounds.zip").exists());
	}

	@Test
	public void enableMoveAndRemove() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Colours";
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "colours.txt"), "red\trot\ncat\tKatzenfarbe\n"), options, "Colours");
		String page = driver.page();
		// A new import is listed after the dictionaries already in the profile.
		assertTrue(page.indexOf(">Animals</a>") < page.indexOf(">Colours</a>"));

		dictionaryMenu(driver, "Colours", "Move Up");
		driver.tap(R.id.tb2);
		// Polled with waitUntil because the new order may reach the page only after the list
		// reloads.
		driver.waitUntil("Colours first", () -> driver.page().indexOf(">Colours</a>") < driver.page().indexOf(">Animals</a>"));
		dictionaryMenu(driver, "Colours", "Move Down");
		driver.tap(R.id.tb2);
		driver.waitUntil("Animals first", () -> driver.page().indexOf(">Animals</a>") < driver.page().indexOf(">Colours</a>"));

		dictionaryMenu(driver, "Animals", "Disable");
		driver.tap(R.id.tb2);
		// With Animals disabled, a lookup of "cat" shows only Colours' article and not the Animals
		// text.
		driver.waitFor("disabled</span>");
		driver.submit("cat");
		page = driver.waitFor("Katzenfarbe");
		assertFalse(page.contains("Katze,"));

		// A dictionary of the profile whose folder is gone leaves the others their own flags.
		app.archive.FileUtils.deleteRecursively(animals(driver));
		driver.menu("Add to Profile"); // reads the dictionaries again
		driver.tap(R.id.tb2);
		driver.waitUntil("Animals gone", () -> !driver.page().contains(">Animals</a>"));
		// Colours, still enabled, shows no disabled mark after the reload.
		assertFalse(driver.page().contains("disabled</span>"));

		dictionaryMenu(driver, "Colours", "Remove from Profile");
		driver.tap(R.id.tb2);
		// The match includes the following span, so it looks at the list entry rather than any
		// other "Colours" link.
		driver.waitUntil("Colours removed", () -> !driver.page().contains(">Colours</a> <span"));
	}

	@Test
	public void sizeAndStatistics() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.menu("Show Size");
		driver.waitFor("Dictionaries use ");
		driver.click("OK");
		driver.menu("Statistics");
		// Statistics count the articles of the one Animals dictionary.
		String page = driver.waitFor("Total Articles: 4");
		assertTrue(page.contains("Dictionaries: 1"));
	}

	@Test
	public void changeStorage() throws Exception {
		// A fresh start with an empty profile, since storage changes need no dictionaries.
		AppDriver driver = new AppDriver();
		driver.menu("Change Storage");
		driver.waitFor("Storage Info");
		driver.click("OK");
		driver.choose("Enter directory...");
		// The directory prompt is a native AlertDialog with an EditText, not page markup, so it is
		// driven through its shadow.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
		// A path that doesn't exist is rejected, and the app then shows the current setting again.
		input.setText("/proc/no/such/dir");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor("Invalid storage directory.");
		driver.click("OK");
		driver.waitFor("Current storage setting");
		driver.click("OK");

		driver.menu("Change Storage");
		driver.click("OK");
		driver.choose("Enter directory...");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		input = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
		// An existing new folder is accepted, and the change takes effect only after a restart.
		input.setText(tmp.newFolder("elsewhere").getPath() + "/.fora");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor("Restart is required.");
	}

	@Test
	public void settingsAreSavedAppliedAndKept() throws Exception {
		AppDriver first = new AppDriver();
		AppDriver driver = first;
		// A long press of tb2 opens the settings page.
		driver.hold(R.id.tb2);
		driver.waitFor(">Settings</span>");
		// Choosing font size 18 saves the settings at once.
		driver.click("18");
		driver.waitFor("Settings saved");
		driver.click("on"); // the first "on" link: wide layout
		driver.waitUntil("the wide layout", () -> !driver.page().contains("max-width"));
		// The activity is destroyed so the next driver starts from the saved settings, which must
		// bring back 18px and the wide layout.
		driver.controller.pause().stop().destroy();

		AppDriver again = new AppDriver();
		String page = again.waitFor("font-size:18px");
		assertFalse(page.contains("max-width"));
	}
}
