package zip;

import static org.junit.Assert.*;

import app.util.RecordingLogger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexedZipFileTest {
	/**
	 * Gives each test its own empty directory, so the zip and its index never carry over between
	 * tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Written to a file, as zip tools do, so each local header holds its entry's CRC. */
	private static void writeZip(File zip, String... namesAndTexts) throws IOException {
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
			// Arguments alternate name then text, so an odd count fails at namesAndTexts[i + 1].
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putArchiveEntry(new ZipArchiveEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				out.closeArchiveEntry();
			}
		}
	}

	private File resourceZip() throws IOException {
		// 30 sounds plus one picture make 31 entries, each taking a name slot and a text slot: 2 ×
		// 31 = 62.
		String[] entries = new String[62];
		for (int i = 0; i < 30; i++) {
			entries[2 * i] = "sound" + i + ".wav";
			entries[2 * i + 1] = "audio data " + i;
		}
		entries[60] = "pic/cat.png";
		entries[61] = "cat picture";
		File zip = new File(tmp.getRoot(), "res.zip");
		writeZip(zip, entries);
		return zip;
	}

	private static String read(InputStream in) throws IOException {
		// Checked before the stream is wrapped, so an absent entry fails here and not as a
		// null-pointer error.
		assertNotNull(in);
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), "UTF-8");
		}
	}

	private static void assertEntries(File zip) throws IOException {
		// Each name's position in this array is the number later passed to openEntry, and a name
		// not in the zip yields null.
		IndexedZipFile file = new IndexedZipFile(zip, new String[] {"pic/cat.png", "missing.wav", "sound17.wav"}, null);
		assertEquals("cat picture", read(file.openEntry(0)));
		assertNull(file.openEntry(1));
		assertEquals("audio data 17", read(file.openEntry(2)));
		file.close();
	}

	@Test
	public void entriesByNameWithoutAndWithIndex() throws Exception {
		File zip = resourceZip();
		// Run before and after indexing, so lookups without and with the index must agree.
		assertEntries(zip);

		RecordingLogger logger = new RecordingLogger();
		IndexedZipFile.indexInBackground(zip, logger);
		assertTrue(logger.error, logger.await());
		File index = new File(zip.getPath() + ".rndx");
		// 31 records plus one header make 32 blocks of 32 bytes, so 1024.
		assertEquals(32 * 32, index.length()); // the header and 31 records
		assertEntries(zip);
	}

	@Test
	public void staleIndexIsDeletedAndReported() throws Exception {
		File zip = resourceZip();
		RecordingLogger logger = new RecordingLogger();
		IndexedZipFile.indexInBackground(zip, logger);
		assertTrue(logger.await());
		File index = new File(zip.getPath() + ".rndx");
		// Rewriting the zip after indexing leaves the index describing old contents.
		writeZip(zip, "pic/cat.png", "another cat");
		// A one-slot array lets the lambda record the file, since captured locals must be
		// effectively final.
		final File[] stale = new File[1];
		IndexedZipFile file = new IndexedZipFile(zip, new String[] {"pic/cat.png"}, f -> stale[0] = f);
		assertEquals(zip, stale[0]);
		assertFalse(index.exists());
		assertEquals("another cat", read(file.openEntry(0)));
		file.close();
	}
}
