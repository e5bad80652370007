/*
 * Writes small dictionaries in each supported source format, imports each one through
 * DictionaryUtils.importFile into a temporary data folder, waits for the RecordingLogger, and
 * loads the result from the status it reports. Lookups then go through the loaded dictionary and
 * its formatter, so each test checks both the import and the reading side. Extra cases re-import
 * an exported zip and check that an unknown extension is refused.
 */
package app.importer;

import static org.junit.Assert.*;

import app.archive.ArchiveTools;
import app.dictionary.NamedValues;
import app.dictionary2.DictionaryBase;
import app.dictionary2.DictionaryInfo;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.DictionaryUtils;
import app.util.RecordingLogger;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each importer, as the app runs it (DictionaryUtils.importFile), read back by the dictionary reader. */
@RunWith(RobolectricTestRunner.class)
public class ImportersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File data() {
		// Target folder for every import in a test; prebuiltDictionaryArchive checks that no
		// extraction folder stays in it.
		return new File(tmp.getRoot(), "data");
	}

	/** Imports the file and returns the loaded dictionary. */
	private DictionaryInfo importFile(File file, DictionaryOptions options) throws Exception {
		RecordingLogger logger = new RecordingLogger();
		DictionaryUtils.importFile(file, options, logger, true, data().getPath());
		assertTrue(logger.error, logger.await());
		// The status the logger recorded is what DictionaryBase.load takes to open the imported
		// dictionary.
		return (DictionaryInfo) DictionaryBase.load(logger.status);
	}

	private static String article(DictionaryInfo dict, String word) {
		// A null result means the word is missing; the found entry's name and values go to the
		// dictionary's own formatter.
		NamedValues found = dict.lookup(new String[] {word}, 127);
		assertNotNull(word, found);
		return dict.getFormatter().format(found.name, found.values);
	}

	@Test
	public void tabText() throws Exception {
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Animals";
		// Five lines, but "no tab here" has no tab and is left out, so four articles remain.
		File file = Samples.write(new File(tmp.getRoot(), "animals.txt"), "zebra\tZebra\nCat\tKatze\tchat\ndog\tHund\nno tab here\nant\tAmeise\n");
		DictionaryInfo dict = importFile(file, options);
		assertEquals("Animals", dict.getName());
		assertEquals(4, dict.getArticleCount());
		// Cat's two translations come out joined, with the comma escaped as &#44;, and the
		// lowercase lookup finds the capitalised word.
		assertTrue(article(dict, "cat").contains("Katze&#44; chat"));
		// The index is sorted whatever the order of the file, so the first and last words are found.
		assertTrue(article(dict, "zebra").contains("Zebra"));
		assertTrue(article(dict, "ant").contains("Ameise"));
		// A word not in the file gives null, not an empty result.
		assertNull(dict.lookup(new String[] {"bird"}, 127));
	}

	@Test
	public void starDict() throws Exception {
		File idx = Samples.starDict(new File(tmp.getRoot(), "sd"), "Colours", "m", "red", "the colour of blood", "blue", "the colour of the sky");
		DictionaryInfo dict = importFile(idx, new DictionaryOptions());
		assertEquals("Colours", dict.getName());
		assertTrue(article(dict, "blue").contains("the colour of the sky"));
	}

	@Test
	public void dslInItsEncoding() throws Exception {
		DictionaryOptions options = new DictionaryOptions();
		// The option must name the encoding the file is written in, UTF-16 here.
		options.encoding = "UTF-16";
		File dsl = Samples.write(new File(tmp.getRoot(), "words.dsl"),
			"#NAME \"Wörter\"\n#INDEX_LANGUAGE \"German\"\n#CONTENTS_LANGUAGE \"English\"\n\nHaus\n\t[m1][b]house[/b][/m]\n", Charset.forName("UTF-16"));
		DictionaryInfo dict = importFile(dsl, options);
		assertEquals("Wörter", dict.getName());
		// Lowercase haus finds the headword Haus.
		String html = article(dict, "haus");
		assertTrue(html, html.contains("<b>house</b>"));
	}

	@Test
	public void dictd() throws Exception {
		File index = Samples.dictd(new File(tmp.getRoot(), "dd"), "gcide", "apple", "A fruit.", "pear", "Another fruit.");
		DictionaryInfo dict = importFile(index, new DictionaryOptions());
		// The full stop comes out escaped as &#46;.
		assertTrue(article(dict, "pear").contains("Another fruit&#46;"));
	}

	@Test
	public void mediaWikiDump() throws Exception {
		File xml = Samples.write(new File(tmp.getRoot(), "wiki.xml"), Samples.mediaWiki(
			"Cat", "'''Cat''' is a [[mammal|small mammal]].\n== Etymology ==\nFrom {{lang|la|cattus}}.",
			"Empty", "{{stub}}"));
		DictionaryInfo dict = importFile(xml, new DictionaryOptions());
		assertEquals(1, dict.getArticleCount()); // the page without text is left out
		String html = article(dict, "cat");
		assertTrue(html, html.contains("<a href=\"word://mammal\">small mammal</a>"));
		assertTrue(html, html.contains("<b>Etymology</b>"));
		// The lang template appears as the language code, a colon and the text.
		assertTrue(html, html.contains("la: cattus"));
		assertFalse("the dump is closed", Samples.isOpen(xml));
	}

	/** A dictionary archive as the export job writes it imports as a whole. */
	@Test
	public void prebuiltDictionaryArchive() throws Exception {
		// A plain import first supplies a built dictionary folder to export.
		DictionaryInfo exported = importFile(Samples.write(new File(tmp.getRoot(), "pets.txt"), "cat\tKatze\n"), new DictionaryOptions());
		File zip = new File(tmp.getRoot(), "export/pets.zip");
		ArchiveTools.zipDirectory(exported.getDirectory(), zip, "pets", new ArchiveTools.ArchiveListener() {
			@Override public void start(OutputStream archiveStream) { }
			@Override public void finish() { }
			// Returning false lets the zip finish, unlike the cancel test in ArchiveToolsTest.
			@Override public boolean updateProgress(long diff) { return false; }
		}, f -> true);
		// The zip is imported with null options.
		DictionaryInfo imported = importFile(zip, null);
		// The id carries over from the exported dictionary.
		assertEquals(exported.getId(), imported.getId());
		assertTrue(article(imported, "cat").contains("Katze"));
		// No pets.extracted folder may remain in the data folder after the import.
		assertFalse(new File(data(), "pets.extracted").exists());
	}

	@Test
	public void unrecognizedFormat() throws Exception {
		RecordingLogger logger = new RecordingLogger();
		// .doc matches no importer, and the error is this exact text.
		DictionaryUtils.importFile(Samples.write(new File(tmp.getRoot(), "notes.doc"), "x"), new DictionaryOptions(), logger, true, data().getPath());
		assertFalse(logger.await());
		assertEquals("Unrecognized Dictionary Format", logger.error);
	}
}
