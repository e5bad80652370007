/*
 * Checks the search kinds reached from the toolbar and the main button, and the media an article
 * pulls in, each from a fresh AppDriver. wordList reads word-list results from the activity's list
 * adapter, and patternSearch performs the four steps of a pattern search. startWithMedia builds a
 * dictionary whose sounds and pictures sit beside it, in a zip and a subfolder. One test holds the
 * engine's private id lock through reflection to force a cancel in the middle of a scan.
 */
package com.miroro.fora.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListAdapter;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.LookupServer;
import app.importer.Samples;
import com.miroro.fora.ForaApp;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Full-text, fuzzy and pattern searches, sounds and images, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> wordList(AppDriver driver) {
		// Waits for the list to show, then copies its items, which are cast to String.
		driver.waitUntil("the word list", () -> driver.activity.listView.getVisibility() == View.VISIBLE);
		ListAdapter adapter = driver.activity.listView.getAdapter();
		ArrayList<String> words = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) words.add((String) adapter.getItem(i));
		return words;
	}

	/** Types the pattern, holds the main button and picks the kind of search and the dictionary. */
	private static void patternSearch(AppDriver driver, String pattern, String kind, String dictionary) {
		driver.type(pattern);
		driver.hold(R.id.button);
		driver.choose(kind);
		driver.choose(dictionary);
	}

	@Test
	public void fullTextSearch() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		// The dictionary's link on the page opens its options.
		driver.click("Animals");
		driver.choose("Build Full-Text Index");
		driver.waitFor("Full-text index built");
		driver.type("hund");
		// A double tap on tb0 runs a full-text search for the typed text.
		driver.doubleTap(R.id.tb0);
		String page = driver.waitFor("Full-text search: hund");
		assertTrue(page.contains("<a href=\"lookup://dog\">dog</a>"));
		driver.click("dog");
		driver.waitFor("Hund<div");
		driver.tap(R.id.tb0); // the list: the results of the full-text search again
		driver.waitFor("Full-text search: hund");
	}

	@Test
	public void fuzzySearchAndItsCancel() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		driver.type("katalog");
		driver.hold(R.id.tb0);
		driver.choose("Animals");
		assertEquals("catalog", wordList(driver).get(0));
		// Clears the shown list so that the cancelled search below does not start from the old
		// one.
		driver.activity.app.clearWordList();

		// The engine's scan waits on its id lock, which this (the UI) thread holds while it cancels.
		Field lockField = LookupServer.class.getDeclaredField("idsLock");
		// The field is private, so setAccessible lets the test read the engine's own lock object.
		lockField.setAccessible(true);
		Object idsLock = lockField.get(ForaApp.getLookupServer(driver.app()));
		synchronized (idsLock) {
			driver.hold(R.id.tb0);
			driver.choose("Animals");
			driver.waitFor(">Cancel</a>");
			driver.click("Cancel");
		}
		// Leaving the block frees the scan, which must then end on the empty suggestions page.
		driver.waitFor("No fuzzy suggestions");
	}

	@Test
	public void wildcardAndRegularExpressionSearch() throws Exception {
		AppDriver driver = LookupTest.startWithAnimals(tmp);
		patternSearch(driver, "ca*", "Wildcard", "Animals");
		// cat, cats and catalog all match ca*.
		driver.waitFor("ca* (3)");
		assertEquals(3, wordList(driver).size());

		patternSearch(driver, "c.t", "RegExp", "Animals");
		driver.waitFor("c.t (1)");
		// Only cat matches c.t, so the pattern must match the whole word and not just a part of
		// cats or catalog.
		assertEquals("[cat]", wordList(driver).toString());

		patternSearch(driver, "ca[", "RegExp", "Animals");
		// An unclosed bracket is reported instead of being searched.
		driver.waitFor("Invalid Pattern");

		// An index whose last line has no line break is still searched to its end.
		java.nio.file.Path index = new File(driver.dataDir(), "animals/dict.index").toPath();
		byte[] bytes = java.nio.file.Files.readAllBytes(index);
		java.nio.file.Files.write(index, java.util.Arrays.copyOf(bytes, bytes.length - 1));
		patternSearch(driver, "d*", "Wildcard", "Animals");
		driver.waitFor("d* (1)");
		assertEquals("[dog]", wordList(driver).toString());
	}

	@Test
	public void tooManyResults() throws Exception {
		AppDriver driver = new AppDriver();
		StringBuilder words = new StringBuilder();
		// Builds 1001 headwords, word0 to word1000, all of which w* matches below.
		for (int i = 0; i < 1001; i++) words.append("word").append(i).append("\tx\n");
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Many";
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "many.txt"), words.toString()), options, "Many");
		patternSearch(driver, "w*", "Wildcard", "Many");
		driver.waitFor("Too many results");
	}

	/** A StarDict dictionary whose articles show a picture and play a sound kept in zips and a subfolder. */
	private AppDriver startWithMedia() throws Exception {
		AppDriver driver = new AppDriver();
		File idx = Samples.starDict(tmp.newFolder("media"), "media", "h",
			"cat", "<img src=\"cat.png\"><img src=\"dog.png\"> a cat <snd src=\"meow.wav\"> <snd src=\"missing.wav\">");
		driver.importDictionary(idx, new DictionaryOptions(), "media");
		File folder = new File(driver.dataDir(), "media");
		// res.zip holds cat.png and meow.wav, while dog.png goes into a pics subfolder instead.
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new File(folder, "res.zip"))) {
			for (String name : new String[] {"cat.png", "meow.wav"}) {
				ZipArchiveEntry entry = new ZipArchiveEntry(name);
				if (name.endsWith(".png")) entry.setMethod(ZipArchiveEntry.STORED); // as zip tools keep pictures
				zip.putArchiveEntry(entry);
				zip.write(("data of " + name).getBytes("UTF-8"));
				zip.closeArchiveEntry();
			}
		}
		Samples.write(new File(folder, "pics/dog.png"), "data of dog.png");
		return driver;
	}

	@Test
	public void playsASoundAndReportsAMissingOne() throws Exception {
		AppDriver driver = startWithMedia();
		File sound = new File(driver.dataDir(), "media/res_cache/meow.wav");
		// ShadowMediaPlayer needs media info for a data source before it will play it: here 1000
		// ms long with no preparation delay. The path is the cache where the sound is taken out of
		// res.zip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		driver.submit("cat");
		driver.waitFor("a cat");
		// The sound link's text starts with the play-triangle entity.
		driver.click("&#9654; meow.wav");
		driver.waitUntil("the sound to play", () -> driver.activity.mediaPlayer != null
			&& shadowOf(driver.activity.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		// The player must have been given the cached file, not the zip.
		assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(driver.activity.mediaPlayer).getDataSource());

		driver.click("&#9654; missing.wav");
		driver.waitFor("Resource not found");
	}

	@Test
	public void embedsImagesFromAZipWithAndWithoutItsIndexAndFromASubfolder() throws Exception {
		AppDriver driver = startWithMedia();
		for (boolean indexed : new boolean[] {false, true}) {
			if (indexed) {
				app.util.RecordingLogger logger = new app.util.RecordingLogger();
				// In the second round, res.zip gets an index and the cache is emptied, so the
				// pictures must come from the zip again rather than from extracted copies.
				zip.IndexedZipFile.indexInBackground(new File(driver.dataDir(), "media/res.zip"), logger);
				assertTrue(logger.await());
				app.archive.FileUtils.deleteRecursively(new File(driver.dataDir(), "media/res_cache"));
			}
			driver.submit("cat");
			String page = driver.waitFor("send('nav://resources");
			java.util.regex.Matcher request = java.util.regex.Pattern.compile("send\\('(nav://resources[^']*)'\\)").matcher(page);
			assertTrue(page, request.find()); // the page asks for its images
			driver.alert(request.group(1));
			for (String image : new String[] {"cat.png", "dog.png"}) {
				// Each picture comes back inline as unwrapped base64 of its bytes.
				driver.waitFor("base64," + android.util.Base64.encodeToString(("data of " + image).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
			}
		}
	}
}
