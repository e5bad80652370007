/*
 * Builds small zip, tar.gz, tar.bz2, tar.xz, gz and xz files around one tab-separated line and
 * checks that ArchiveTools.extractArchive puts the line back at the expected path. Tarballs are
 * built like tar -C output, with ./ entries, and zips with a directory entry before the file.
 * Further cases cancel zipDirectory through its listener and check that nothing stays open, and
 * feed in an entry pointing outside the folder, a corrupt tarball and an unknown extension.
 */
package app.archive;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/** Extracting each archive kind that dictionary import takes. */
public class ArchiveToolsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One tab-separated line; each archive holds it as its only file, and extraction must
	 * reproduce it byte for byte.
	 */
	private static final byte[] TEXT = "cat\tKatze\n".getBytes(StandardCharsets.UTF_8);

	/** A tarball as "tar -C dir -c ." writes it: "./" first, then the folder and the file. */
	private static void tar(OutputStream out, String fileName) throws IOException {
		// Closing the tar stream also closes the compressor wrapped around out, which writes the
		// compressor's trailer.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			tar.putArchiveEntry(new TarArchiveEntry("./"));
			tar.closeArchiveEntry();
			tar.putArchiveEntry(new TarArchiveEntry("./dict/"));
			tar.closeArchiveEntry();
			TarArchiveEntry entry = new TarArchiveEntry(fileName);
			// Tar needs an entry's size before its data; TEXT is then written in full to match it.
			entry.setSize(TEXT.length);
			tar.putArchiveEntry(entry);
			tar.write(TEXT);
			tar.closeArchiveEntry();
		}
	}

	private static void zip(File file, String fileName) throws IOException {
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(file)) {
			zip.putArchiveEntry(new ZipArchiveEntry("dict/"));
			zip.closeArchiveEntry();
			zip.putArchiveEntry(new ZipArchiveEntry(fileName));
			zip.write(TEXT);
			zip.closeArchiveEntry();
		}
	}

	private File extract(File archive) {
		// Each archive gets its own folder, a.zip.out for a.zip, so one archive's results can't
		// satisfy another's assertions.
		File out = new File(tmp.getRoot(), archive.getName() + ".out");
		out.mkdirs();
		ArchiveTools.extractArchive(archive, out, null);
		return out;
	}

	private void assertExtracted(File archive, String path) throws IOException {
		File file = new File(extract(archive), path);
		// The archive name is the failure message, so a failure shows which kind failed.
		assertTrue(archive.getName(), file.isFile());
		assertArrayEquals(TEXT, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void everyArchiveKind() throws IOException {
		File zip = new File(tmp.getRoot(), "a.zip");
		zip(zip, "dict/words.txt");
		assertExtracted(zip, "dict/words.txt");

		File tgz = new File(tmp.getRoot(), "a.tar.gz");
		// The ./ prefix in the tar must be gone from the extracted path.
		tar(new GZIPOutputStream(new FileOutputStream(tgz)), "./dict/words.txt");
		assertExtracted(tgz, "dict/words.txt");

		File tbz = new File(tmp.getRoot(), "a.tar.bz2");
		tar(new BZip2CompressorOutputStream(new FileOutputStream(tbz)), "./dict/words.txt");
		assertExtracted(tbz, "dict/words.txt");

		File txz = new File(tmp.getRoot(), "a.txz");
		tar(new XZOutputStream(new FileOutputStream(txz), new LZMA2Options()), "./dict/words.txt");
		assertExtracted(txz, "dict/words.txt");

		// A lone compressed file extracts under its name minus the compression extension:
		// words.txt.gz gives words.txt.
		File gz = new File(tmp.getRoot(), "words.txt.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(TEXT);
		}
		assertExtracted(gz, "words.txt");

		File xz = new File(tmp.getRoot(), "words.txt.xz");
		try (OutputStream out = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options())) {
			out.write(TEXT);
		}
		assertExtracted(xz, "words.txt");
	}

	@Test
	public void cancelledZipClosesItsFiles() throws IOException {
		File dir = tmp.newFolder("dict");
		File words = Files.write(new File(dir, "words.txt").toPath(), TEXT).toFile();
		// The export folder does not exist yet, so zipDirectory has to create it.
		File zip = new File(tmp.getRoot(), "export/dict.zip");
		try {
			ArchiveTools.zipDirectory(dir, zip, "dict", new ArchiveTools.ArchiveListener() {
				@Override public void start(OutputStream archiveStream) { }
				@Override public void finish() { }
				// Returning true from updateProgress cancels the run, which surfaces as a
				// RuntimeException with the message Cancelled; ImportersTest passes false and the
				// run completes.
				@Override public boolean updateProgress(long diff) { return true; }
			}, f -> true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Cancelled", e.getMessage());
		}
		// After the cancel, Samples.isOpen must report false for both the source file and the
		// unfinished archive.
		assertFalse(app.importer.Samples.isOpen(words));
		assertFalse(app.importer.Samples.isOpen(zip));
	}

	@Test
	public void entryEscapingTheFolderCorruptArchiveAndUnknownKind() throws IOException {
		File evil = new File(tmp.getRoot(), "evil.zip");
		// An entry named ../escaped.txt would land beside the output folder, in the temp root; it
		// must not appear there.
		zip(evil, "../escaped.txt");
		File out = extract(evil);
		assertFalse(new File(out.getParentFile(), "escaped.txt").exists());

		File corrupt = new File(tmp.getRoot(), "broken.tar.gz");
		Files.write(corrupt.toPath(), "not a tarball".getBytes(StandardCharsets.UTF_8));
		// A corrupt tarball raises nothing here and leaves the output folder empty.
		assertEquals(0, extract(corrupt).list().length);

		try {
			// .rar is not a supported kind, and extractArchive throws instead of reporting through
			// a logger.
			extract(Files.write(new File(tmp.getRoot(), "words.rar").toPath(), TEXT).toFile());
			fail();
		} catch (ArchiveTools.UnsupportedFormatException e) {
			assertEquals("Compressed file \"words.rar\" is not supported", e.getMessage());
		}
	}
}
