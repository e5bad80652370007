/*
 * Runs StarDictSplitter and XmlSplitter on small generated inputs and waits on a RecordingLogger
 * for each outcome. The StarDict case checks the part folders and their contents, then checks that
 * a truncated index and a missing data file each fail and leave no output folder. The XML case
 * checks that every part is XML holding one page, including when the root is named like the
 * record, and that a part size that is too small is refused.
 */
package app.archive;

import static org.junit.Assert.*;

import app.importer.Samples;
import app.util.RecordingLogger;
import app.xml.XmlHelper;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Splitting a StarDict dictionary and a MediaWiki dump into parts, and the failures they report. */
@RunWith(RobolectricTestRunner.class)
public class SplittersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void starDictIntoParts() throws Exception {
		// Three entries; 40 is the part size passed to split.
		File idx = Samples.starDict(new File(tmp.getRoot(), "Colours"), "Colours", "m",
			"blue", "the colour of the sky", "green", "the colour of grass", "red", "the colour of blood");
		RecordingLogger logger = new RecordingLogger();
		StarDictSplitter.split(idx, 40, logger);
		// The error is the assertion message, so a failed split shows its reason.
		assertTrue(logger.error, logger.await());
		File parts = new File(tmp.getRoot(), "Colours-splitted");
		String[] names = parts.list();
		Arrays.sort(names);
		// The expected layout puts the first two definitions, 21 + 19 = 40 bytes, in part 1 and
		// the third alone in part 2, in a folder named Colours-splitted beside the dictionary
		// folder.
		assertArrayEquals(new String[] {"Colours-p1", "Colours-p2"}, names);
		// Each part is a dictionary of its own, with a numbered book name.
		assertTrue(FileUtils.readTextFile(new File(parts, "Colours-p2/Colours.ifo")).contains("bookname=Colours-2\n"));
		assertEquals("the colour of blood", FileUtils.readTextFile(new File(parts, "Colours-p2/Colours.dict")));

		// An index that ends inside an entry fails the split.
		byte[] index = java.nio.file.Files.readAllBytes(idx.toPath());
		// Dropping the last 3 bytes cuts the final index entry short.
		java.nio.file.Files.write(idx.toPath(), Arrays.copyOf(index, index.length - 3));
		RecordingLogger truncated = new RecordingLogger();
		StarDictSplitter.split(idx, 40, truncated);
		assertFalse(truncated.await());
		// The failed split must leave no Colours-splitted folder, even though the successful run
		// before created one.
		assertFalse(parts.exists());

		new File(idx.getParentFile(), "Colours.dict").delete();
		RecordingLogger failed = new RecordingLogger();
		StarDictSplitter.split(idx, 40, failed);
		assertFalse(failed.await());
		// With the data file gone, the error names the missing file.
		assertTrue(failed.error, failed.error.startsWith("Can't find file:"));
		assertFalse(parts.exists());
	}

	/**
	 * Counts page start tags in each file, so every part must parse as XML to its end and hold
	 * exactly one page.
	 */
	private static void assertOnePagePerPart(File folder, int count) throws Exception {
		File[] parts = folder.listFiles();
		assertEquals(count, parts.length);
		for (File part : parts) {
			XmlPullParser parser = XmlHelper.newParser();
			parser.setInput(new FileReader(part));
			int pages = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("page")) pages++;
			}
			assertEquals(1, pages);
		}
	}

	@Test
	public void mediaWikiDumpIntoWellFormedParts() throws Exception {
		File dump = Samples.write(new File(tmp.getRoot(), "wiki.xml"), Samples.mediaWiki("One", "first", "Two", "second", "Three", "third"));
		RecordingLogger logger = new RecordingLogger();
		// Part size 100 gives one page per part here: three parts in a folder named after the
		// dump, wiki.
		XmlSplitter.splitXmlFile(dump, "page", 100, logger);
		assertTrue(logger.error, logger.await());
		assertOnePagePerPart(new File(tmp.getRoot(), "wiki"), 3);

		// A root whose name begins with the record's name stays the header of every part.
		File plural = Samples.write(new File(tmp.getRoot(), "pages.xml"), "<pages>\n<page>One</page>\n<page>Two</page>\n</pages>\n");
		RecordingLogger pluralLogger = new RecordingLogger();
		// Size 16 and two pages give two parts, each still wrapped in its pages root.
		XmlSplitter.splitXmlFile(plural, "page", 16, pluralLogger);
		assertTrue(pluralLogger.error, pluralLogger.await());
		assertOnePagePerPart(new File(tmp.getRoot(), "pages"), 2);

		RecordingLogger tooSmall = new RecordingLogger();
		// Size 5 is refused with this exact message.
		XmlSplitter.splitXmlFile(dump, "page", 5, tooSmall);
		assertFalse(tooSmall.await());
		assertEquals("Invalid part size", tooSmall.error);
	}
}
