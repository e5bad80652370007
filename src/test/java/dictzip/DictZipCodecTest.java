package dictzip;

import static org.junit.Assert.*;

import app.util.RecordingLogger;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks the dictzip codec and its random-access reader on real files in a temporary folder. It
 * covers compressing to a .dz file that plain gzip can read, seeking across chunk borders, and
 * decompressing back. It also covers the errors for a failed write, a corrupt chunk and a file
 * that is not gzip. The codec reports through a RecordingLogger, whose await gives success and
 * whose error holds the message.
 */
public class DictZipCodecTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Compresses dict.data to dict.data.dz, reads across chunk borders, decompresses it back. */
	@Test
	public void compressReadAtRandomAndDecompress() throws Exception {
		byte[] data = new byte[200000]; // four dictzip chunks of 58315 bytes
		Random random = new Random(7);
		// Uses five letters from a fixed seed, so the data compresses and every run sees the same
		// bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + random.nextInt(5));
		File plain = tmp.newFile("dict.data");
		Files.write(plain.toPath(), data);

		RecordingLogger compressed = new RecordingLogger();
		new DictZipCodec(plain, true).compress(compressed);
		assertTrue(compressed.error, compressed.await());
		File dz = new File(plain.getPath() + ".dz");
		assertFalse("the source is deleted on success", plain.exists());
		byte[] header = Files.readAllBytes(dz.toPath());
		// dictzip keeps its version as a little-endian pair in the extra field. The pair comes
		// after the 10-byte gzip header, the extra length, and the RA subfield's id and length.
		assertEquals("dictzip version", 1, header[16] | header[17] << 8);
		// a dictzip file is a gzip file
		try (GZIPInputStream gz = new GZIPInputStream(Files.newInputStream(dz.toPath()))) {
			assertArrayEquals(data, gz.readAllBytes());
		}

		DictZipReader reader = new DictZipReader(dz);
		// A read at 58310 spans the first chunk border at 58315, and a read at 199990 ends exactly
		// at the end of the data.
		for (int at : new int[] {150000, 58310, 0, 199990}) {
			byte[] got = new byte[10];
			reader.seek(at);
			assertEquals(10, reader.read(got, 0, 10));
			assertArrayEquals("at " + at, Arrays.copyOfRange(data, at, at + 10), got);
		}
		reader.seek(199995); // the last chunk ends 5 bytes on
		try {
			reader.read(new byte[10], 0, 10);
			fail("read past the end");
		} catch (java.io.EOFException e) { }
		reader.close();

		RecordingLogger decompressed = new RecordingLogger();
		new DictZipCodec(dz, false).decompress(decompressed);
		assertTrue(decompressed.error, decompressed.await());
		assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
		assertTrue(dz.exists());
	}

	/** A last flush that fails (a full disk: /dev/full) and a corrupt chunk are errors, and the source stays. */
	@Test
	public void failedLastFlushAndCorruptChunk() throws Exception {
		File plain = tmp.newFile("dict.data");
		Files.write(plain.toPath(), "a small article".getBytes("UTF-8"));
		File dz = new File(plain.getPath() + ".dz");
		// On Linux, writing to /dev/full fails with no space, so writing the .dz fails.
		Files.createSymbolicLink(dz.toPath(), new File("/dev/full").toPath());
		RecordingLogger logger = new RecordingLogger();
		new DictZipCodec(plain, true).compress(logger);
		assertFalse(logger.await());
		assertTrue(plain.exists());

		logger = new RecordingLogger();
		new DictZipCodec(plain, false).compress(logger);
		assertTrue(logger.await());
		File copy = tmp.newFile("copy.data.dz");
		Files.copy(dz.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Decompressing copy.data.dz writes to copy.data, which here is again /dev/full.
		Files.createSymbolicLink(new File(tmp.getRoot(), "copy.data").toPath(), new File("/dev/full").toPath());
		logger = new RecordingLogger();
		new DictZipCodec(copy, true).decompress(logger);
		assertFalse(logger.await());
		// A failed decompress leaves its source in place.
		assertTrue(copy.exists());

		// The reader is opened on the intact file. Its first chunk is then changed on disk, and
		// reading from position 0 must hit the change.
		DictZipReader reader = new DictZipReader(dz);
		byte[] bytes = Files.readAllBytes(dz.toPath());
		// 0xFF sets the first block's final bit and both type bits, which gives the reserved type
		// 3.
		bytes[reader.chunkOffsets[0]] = (byte) 0xFF; // a deflate block of the reserved type
		Files.write(dz.toPath(), bytes);
		try {
			reader.read(new byte[5], 0, 5);
			fail("read a corrupt chunk");
		} catch (java.io.IOException e) { }
		reader.close();
	}

	@Test
	public void decompressRefusesOtherFilesAndReaderRefusesNonGzip() throws Exception {
		File text = tmp.newFile("dict.data");
		Files.write(text.toPath(), "plain text".getBytes("UTF-8"));
		RecordingLogger logger = new RecordingLogger();
		new DictZipCodec(text, false).decompress(logger);
		assertFalse(logger.await());
		// The error is compared as an exact string, so its wording is part of what is checked.
		assertEquals("Not an DZ or GZ file", logger.error);

		try {
			new DictZipReader(text);
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Not in GZIP format", e.getMessage());
		}
	}
}
