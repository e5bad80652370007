/*
 * Checks the main menu's file jobs and profiles the way a user reaches them. Files are put in the
 * storage folder that the chooser lists, and then they are imported, exported or deleted through
 * the menu, the chooser and forms. Results are read from the rendered page. Several tests stop the
 * activity and build a new AppDriver to check what a restart keeps.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;

import app.archive.FileUtils;
import app.importer.Samples;
import com.miroro.fora.ForaApp;
import java.io.File;
import java.nio.charset.Charset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu from the app's start: import, export, profiles and delete file. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Imports a file of the storage folder through the menu, the file chooser and the properties form. */
	private static void importThroughMenu(AppDriver driver, String fileName, String name) {
		driver.menu("Import Dictionary");
		driver.choose(fileName);
		driver.submitProperties(name);
	}

	@Test
	public void importWithThePropertiesFormDuplicateAndCancel() throws Exception {
		AppDriver driver = new AppDriver();
		Samples.write(new File(driver.storage(), "animals.txt"), "cat\tKatze\n");
		importThroughMenu(driver, "animals.txt", "My Animals");
		driver.waitFor("Successfully imported dictionary");
		// The name typed in the properties form becomes the dictionary's link on the page.
		driver.waitFor(">My Animals</a>");
		driver.submit("cat");
		driver.waitFor("Katze");

		importThroughMenu(driver, "animals.txt", "My Animals");
		// The same file under the same name is refused.
		driver.waitFor("Dictionary already exists");

		driver.menu("Import Dictionary");
		driver.choose("animals.txt");
		driver.waitFor("nav://propsCancel");
		driver.click("Cancel"); // the form's button sends nav://propsCancel
		String page = driver.waitFor("Indexing Failure");
		// Cancelling ends the import as a failure marked Cancelled, and the form is gone.
		assertTrue(page.contains("Cancelled") && !page.contains("nav://propsOK"));
	}

	@Test
	public void dslAsksItsEncoding() throws Exception {
		AppDriver driver = new AppDriver();
		// The file is written as windows-1251, so the importer asks for an encoding, and Cyrillic
		// must decode both the #NAME header and the headword.
		Samples.write(new File(driver.storage(), "ru.dsl"), "#NAME \"Русский\"\n\nкот\n\t[m1]cat[/m]\n", Charset.forName("windows-1251"));
		driver.menu("Import Dictionary");
		driver.choose("ru.dsl");
		driver.choose("Cyrillic");
		driver.waitFor(">Русский</a>");
		driver.submit("кот");
		driver.waitFor("cat");
	}

	@Test
	public void starDictFromATarballAndHunspellWithoutAForm() throws Exception {
		AppDriver driver = new AppDriver();
		File dir = tmp.newFolder("colours");
		Samples.starDict(dir, "Colours", "m", "red", "the colour of blood");
		File tgz = new File(driver.storage(), "colours.tar.gz");
		// Packs the StarDict files under a colours/ folder inside the tarball. Closing the tar
		// stream also finishes the gzip stream.
		try (org.apache.commons.compress.archivers.tar.TarArchiveOutputStream tar =
				new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(
					new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(tgz)))) {
			for (File f : dir.listFiles()) {
				tar.putArchiveEntry(tar.createArchiveEntry(f, "colours/" + f.getName()));
				java.nio.file.Files.copy(f.toPath(), tar);
				tar.closeArchiveEntry();
			}
		}
		importThroughMenu(driver, "colours.tar.gz", "Colours");
		driver.waitFor(">Colours</a>");
		driver.submit("red");
		driver.waitFor("the colour of blood");

		// A Hunspell affix file with one suffix rule, Z, that appends zz to any word. In the .dic,
		// red carries flag Z, so redzz is a form of red.
		Samples.write(new File(driver.storage(), "en_US.aff"), "SET UTF-8\nSFX Z Y 1\nSFX Z 0 zz .\n");
		Samples.write(new File(driver.storage(), "en_US.dic"), "2\nbook\nred/Z\n");
		driver.menu("Import Dictionary");
		driver.choose("en_US.aff");
		// Picking the .aff file imports it at once, with no properties form.
		driver.waitFor("Successfully imported dictionary");
		driver.tap(R.id.tb2);
		driver.waitFor(">Hunspell (en_US)</a>");
		driver.submit("redzz"); // Hunspell stems it to red
		driver.waitFor("the colour of blood");
	}

	@Test
	public void exportedDictionaryImportsBack() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.menu("Export Dictionary");
		driver.choose("Animals");
		driver.waitFor("Export Success");
		File zip = new File(driver.storage(), "animals.zip");
		assertTrue(zip.isFile());
		driver.click("OK");

		// The dictionary is deleted; the next start drops it from the profile.
		FileUtils.deleteRecursively(new File(driver.dataDir(), "animals"));
		driver.controller.pause().stop().destroy();
		driver = new AppDriver();
		// After the restart the profile is empty, so the words come back only through the zip
		// import below.
		driver.waitFor("No dictionaries in this profile yet.");
		driver.menu("Import Dictionary");
		driver.choose("animals.zip");
		driver.waitFor("Successfully imported dictionary");
		driver.submit("dog");
		driver.waitFor("Hund");
	}

	@Test
	public void profiles() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.menu("New Profile");
		// An empty name and then the existing Default name are entered before the real one,
		// Travel.
		driver.enter("");
		driver.menu("New Profile");
		driver.enter("Default");
		driver.waitFor("Profile already exists");
		driver.menu("New Profile");
		driver.enter("Travel");
		driver.menu("Switch Profile");
		driver.choose("Travel");
		driver.waitFor("Profile: Travel");
		driver.waitFor("No dictionaries in this profile yet.");

		driver.menu("Add to Profile");
		driver.choose("Animals");
		driver.waitFor(">Animals</a>");
		driver.menu("Delete Profile");
		driver.waitFor("Delete profile?");
		// Deleting the current profile falls back to Default.
		driver.click("Yes");
		driver.waitFor("Profile: Default");
		driver.menu("Switch Profile");
		driver.waitFor(">Default</a>");
		assertFalse(driver.page().contains(">Travel</a>"));
		driver.click("Cancel");

		// Profiles are kept across starts.
		driver.controller.pause().stop().destroy();
		driver = new AppDriver();
		driver.waitFor("Profile: Default");

		driver.menu("New Profile");
		driver.enter("Everything");
		driver.waitFor("Profile: Everything");
		// A final copy is needed for the lambda, because driver is reassigned.
		AppDriver current = driver;
		// Waits until the engine has no tasks, so the new profile is written before destroy, which
		// stops the engine.
		driver.waitUntil("the profiles saved", () -> !ForaApp.getLookupServer(current.app()).hasTasks());
		driver.controller.pause().stop().destroy();
		driver = new AppDriver();
		driver.menu("Switch Profile");
		driver.choose("Everything");
		driver.menu("Add All to Profile");
		driver.waitFor(">Animals</a>");
		// The library's paths array must hold the current profile's name at index count.
		assertTrue(ForaApp.getLibraryInfo(driver.app()).paths[ForaApp.getLibraryInfo(driver.app()).count].equals("Everything"));
	}

	@Test
	public void deleteFile() throws Exception {
		AppDriver driver = new AppDriver();
		File file = Samples.write(new File(driver.storage(), "old.txt"), "x");
		driver.menu("Delete File");
		driver.choose("old.txt");
		// Deletion asks first; after Yes, the page reports it and the file is gone.
		driver.waitFor("Delete old.txt?");
		driver.click("Yes");
		driver.waitFor("Deleted old.txt");
		assertFalse(file.exists());
	}
}
