/*
 * Compresses a file into dictzip form, a gzip file whose extra field lists each chunk's compressed
 * size, and turns a .dz or .gz file back into plain data, each on a background thread that reports
 * through an EventLogger. Compression deflates chunks of at most MAX_CHUNK_SIZE bytes with a full
 * flush in deflateBlock. It spools the deflated bytes and the chunk sizes to two temp files,
 * because the header that needs the sizes comes first; a merge then writes header, size table,
 * data and trailer. Each run registers a random id in a static list shared by all instances, and
 * removing the id cancels the run at its next check.
 */
package dictzip;

import app.util.AppUtils;
import app.util.EventLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * DZ/GZ file compressor/decompressor
 */
public class DictZipCodec {

	/**
	 * Guards activeTasks; every read and change of the list holds it, since compress and
	 * decompress run on their own threads.
	 */
	private static final Object lock = new Object();
	/**
	 * Ids of running tasks, shared by all instances. A task counts as cancelled once its id is no
	 * longer here, which is why unregisterTask also serves as the cancel call.
	 */
	private static ArrayList<Long> activeTasks = new ArrayList<Long>(4);

	/**
	 * Passed as the read length, so each chunk covers at most this many input bytes; it is also
	 * written into the header as a 16-bit value.
	 */
	private static final int MAX_CHUNK_SIZE = 58315; // uncompressed chunk
														// length
	// MAX_CHUNK_SIZE * 32765 chunks
	private static final long FILE_SIZE_LIMIT = 1910690975L;
	/**
	 * Names of the uncompressed data files; dzFileNames lists the same names in the same order
	 * with .dz added, the name compress gives its output.
	 */
	public static final String[] dataFileNames = new String[] { "dict.data",
			"ext.data", "text.data", "words.data", "prefixes.data",
			"suffixes.data" };
	public static final String[] dzFileNames = new String[] { "dict.data.dz",
			"ext.data.dz", "text.data.dz", "words.data.dz", "prefixes.data.dz",
			"suffixes.data.dz" };

	/**
	 * Reads in compress take at most MAX_CHUNK_SIZE bytes of this buffer; the merge step reuses
	 * all 65536 bytes to copy the deflate temp file.
	 */
	private final byte[] inputBuffer = new byte[65536];
	private final byte[] outputBuffer = new byte[65536];
	private File file;
	/**
	 * Number of chunks deflated so far; it sizes the extra field and the size table in the header.
	 */
	private int chunkCount;
	private DataOutputStream chunkSizeOut;
	private BufferedOutputStream dataOut;
	private boolean deleteSourceOnSuccess;
	private long inputBytes;
	/**
	 * Never below 1, so the progress percentage never divides by zero; an empty file simply
	 * reports 0.
	 */
	private long totalInputLength;

	/**
	 * Supports only file length limited to <= ~1.7GB.
	 * 
	 * @param file
	 * @param deleteSourceOnSuccess
	 */
	public DictZipCodec(File file, boolean deleteSourceOnSuccess) {
		this.file = file;
		this.deleteSourceOnSuccess = deleteSourceOnSuccess;
	}


	/**
	 * Compress the file to dictzip (GZ / DZ)
	 */
	public void compress(final EventLogger log) {
		// The work runs on a new named thread and compress returns at once; the outcome reaches
		// the caller only through the logger.
		AppUtils.startNamedThread(new Runnable() {
			@Override
			public void run() {

				final long taskId = AppUtils.newRandom().nextLong();
				// Registered before any work starts, so the cancel check in deflateBlock finds it.
				DictZipCodec.registerTask(taskId);

				// Hands the logger a callback that removes the task; once it is removed, the next
				// check in deflateBlock throws Cancelled.
				log.runLater(taskId, new Runnable() {
					@Override
					public void run() {
						DictZipCodec.unregisterTask(taskId);
					}
				});

				log.logMessage("Initializing");
				log.setLevel(0);

				chunkSizeOut = null;
				dataOut = null;
				final CRC32 crc = new CRC32();
				crc.reset();

				String msg = null;

				File extraTmpFile = null;
				File dzFile = null;
				File deflateTmpFile = null;
				BufferedInputStream inStream = null;
				BufferedOutputStream outStream = null;
				DataInputStream chunkSizeIn = null;
				BufferedInputStream dataIn = null;
				Deflater deflater = null;

				try {

					// 58315 × 32765 = 1910690975 bytes; the chunk count is written as a 16-bit
					// field, so larger inputs are refused before any file is made.
					if (file.length() > (FILE_SIZE_LIMIT)) {
						throw new RuntimeException("Too big file (max ~= 1.7GB)");
					}

					// Two temp files in the source folder: one collects the 4-byte compressed size
					// of each chunk, the other the deflated bytes. The header must come before the
					// data but depends on the chunk count, so the two are merged afterwards.
					extraTmpFile = new File(file.getParentFile(), "extra.tmp");
					deflateTmpFile = new File(file.getParentFile(),
							"deflate.tmp");
					inStream = new BufferedInputStream(new FileInputStream(
							file), 65536);
					chunkSizeOut = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									extraTmpFile), 65536));
					dataOut = new BufferedOutputStream(new FileOutputStream(
							deflateTmpFile, false), 65536);

					chunkCount = 0;
					inputBytes = 0;
					totalInputLength = Math.max(1, file.length());

					// nowrap true gives raw deflate with no zlib header or checksum, which is what
					// the gzip body needs.
					deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

					log.logMessage("Compressing");
					log.setLevel(0);
					int len;
					// A 1,000,000-byte file gives 17 full chunks of 58315 bytes and a last one of
					// 8645; a read that returns a short count before the end just makes a smaller
					// chunk.
					while ((len = inStream.read(inputBuffer, 0, MAX_CHUNK_SIZE)) != -1) {
						deflateBlock(crc, deflater, len, log, taskId);
					}

					// finish emits the closing deflate block; its bytes go to the data file after
					// the last chunk but get no entry in the size table.
					deflater.finish();
					// Empty deflate buffer
					while (!deflater.finished()) {
						final int compLen = deflater.deflate(outputBuffer, 0,
								outputBuffer.length);
						dataOut.write(outputBuffer, 0, compLen);
					}
					// Cleanup
					deflater.end();
					// Closed here, not only in finally, so the temp files are flushed before they
					// are read back.
					inStream.close();
					chunkSizeOut.close();
					dataOut.close();

					log.logMessage("Merging");
					
					// Merging written files
					log.setLevel(100);
					// dict.data becomes dict.data.dz beside the source.
					dzFile = new File(file.getParentFile(), file.getName() + ".dz");
					chunkSizeIn = new DataInputStream(new BufferedInputStream(new FileInputStream(
							extraTmpFile), 65536));
					dataIn = new BufferedInputStream(new FileInputStream(deflateTmpFile), 65536);
					outStream = new BufferedOutputStream(new FileOutputStream(dzFile, false), 65536);

					// Header
					writeShortLE(outStream, GZIPInputStream.GZIP_MAGIC); // file
																			// signature
					outStream.write(Deflater.DEFLATED); // compression method
					// Only FEXTRA is set: no name, comment or header CRC follows, so the extra
					// field comes right after the six fixed bytes below.
					outStream.write(4); // flags: FEXTRA
					writeIntLE(outStream, 0); // modification time
					outStream.write(2); // extra flags
					outStream.write(3); // OS type: UNIX

					// Version, chunk length and chunk count take 6 bytes, plus 2 per size entry: 3
					// chunks give 12.
					final int extraDataSize = 6 + chunkCount * 2;

					// The field length adds the 2-byte subfield id and the 2-byte subfield length:
					// 3 chunks give 16.
					writeShortLE(outStream, extraDataSize + 4); // extra header (size and id)
																// size
					outStream.write('R'); // extra header (id)
					outStream.write('A'); // extra header (id)
					writeShortLE(outStream, extraDataSize); // extra-extra - size
															// of this struct
					writeShortLE(outStream, 1); // extra-extra - version
					writeShortLE(outStream, MAX_CHUNK_SIZE); // extra-extra -
																// max chunk size
					writeShortLE(outStream, chunkCount); // extra-extra - chunk count

					// The sizes were stored as 4-byte ints and are narrowed to 16 bits here, in
					// chunk order; DictZipReader sums them to find each chunk.
					for (int i = 0; i < chunkCount; i++) {
						writeShortLE(outStream, chunkSizeIn.readInt());
					}

					// Complete
					while ((len = dataIn.read(inputBuffer, 0, inputBuffer.length)) != -1) {
						outStream.write(inputBuffer, 0, len);
					}
					// Trailer: the CRC-32 of all uncompressed bytes, then the input length;
					// writeIntLE keeps the low 32 bits of each.
					writeIntLE(outStream, crc.getValue());
					writeIntLE(outStream, file.length());
					// Flushes the last bytes here, so that a failure is reported.
					outStream.close();

				} catch (Exception e) {
					e.printStackTrace();
					msg = e.getMessage();
				} 

				finally {

					// Everything is closed again whatever happened, and each close error is
					// ignored so the later cleanup steps still run.
					if (deflater != null) {
						deflater.end();
					}
					if (inStream != null) {
						try {
							inStream.close();
						} catch (Exception e) {
						}
					}
					if (chunkSizeOut != null) {
						try {
							chunkSizeOut.close();
						} catch (Exception e) {
						}
					}
					if (dataOut != null) {
						try {
							dataOut.close();
						} catch (Exception e) {
						}
					}

					if (chunkSizeIn != null) {
						try {
							chunkSizeIn.close();
						} catch (Exception e) {
						}
					}
					if (dataIn != null) {
						try {
							dataIn.close();
						} catch (Exception e) {
						}
					}
					if (outStream != null) {
						try {
							outStream.close();
						} catch (Exception e) {
						}
					}
					
					// The temp files are removed on success and on failure alike.
					if (extraTmpFile != null) {
						AppUtils.deleteQuietly(extraTmpFile);
					}
					if (deflateTmpFile != null) {
						AppUtils.deleteQuietly(deflateTmpFile);
					}

					// A half-written .dz is removed on failure; dzFile is still null if the
					// failure came before merging.
					if (msg != null && dzFile != null) {
						AppUtils.deleteQuietly(dzFile);
					}

				}

				// The source is removed only after a run that set no message.
				if (msg == null && deleteSourceOnSuccess) {
					AppUtils.deleteQuietly(file);
				}
				
				if (msg == null) {
					log.logStatus(taskId, null);
				} else {
					log.logAt(taskId, msg);
				}

				// Removes the task whether or not the logger callback ran; removing an absent id
				// leaves the list unchanged.
				DictZipCodec.unregisterTask(taskId);
			}
			
		}, "DictZip Compressor");
	}

	/**
	 * Performs compression of the read buffer within chunk length
	 * 
	 * @param crc
	 * @param deflater
	 * @param len
	 * @throws IOException
	 */
	private void deflateBlock(CRC32 crc, Deflater deflater, int len, EventLogger log, long taskId) throws IOException {

		// The CRC covers the uncompressed bytes in file order, as the gzip trailer needs.
		crc.update(inputBuffer, 0, len);
		deflater.setInput(inputBuffer, 0, len); // only once here
		// FULL_FLUSH ends the chunk on a byte boundary and drops the history, so each chunk's
		// bytes inflate on their own after an Inflater reset.
		int compLen = deflater.deflate(outputBuffer, 0, outputBuffer.length, Deflater.FULL_FLUSH);
		dataOut.write(outputBuffer, 0, compLen);
		// Written as a 4-byte int here; compress narrows it to 16 bits when merging.
		chunkSizeOut.writeInt(compLen);
		chunkCount++;
		inputBytes += len;
		// Every 10 chunks, progress is reported and cancellation checked. After 10 chunks of a
		// 1,166,300-byte file: 583150 × 100 / 1166300 = 50.
		if (chunkCount % 10 == 0) {
			final int inProgressProcessed = (int) (inputBytes * 100 / totalInputLength);
			log.setLevel(inProgressProcessed);
			if (isUnregistered(taskId)) {
				throw new RuntimeException("Cancelled");
			}
		}
	}

	/**
	 * Decompress DZ or GZ file
	 * 
	 * @param log
	 */
	public void decompress(final EventLogger log) {
		AppUtils.startNamedThread(new Runnable() {
			@Override
			public void run() {

				// Same registration and cancel callback as in compress.
				final long taskId = AppUtils.newRandom().nextLong();
				DictZipCodec.registerTask(taskId);

				log.runLater(taskId, new Runnable() {
					@Override
					public void run() {
						DictZipCodec.unregisterTask(taskId);
					}
				});

				log.logMessage("Initializing");
				log.setLevel(0);

				String msg = null;

				// Locale.ENGLISH keeps the case mapping independent of the device locale.
				String lowercaseFilename = file.getName().toLowerCase(Locale.ENGLISH);
				if (!lowercaseFilename.endsWith(".dz")
						&& !lowercaseFilename.endsWith(".gz")) {
					// Reported as every other failure is, so that the caller does not wait for ever.
					log.logAt(taskId, "Not an DZ or GZ file");
					DictZipCodec.unregisterTask(taskId);
					return;
				}

				String name = file.getName();
				// Drops the last extension: words.data.dz gives words.data, and archive.GZ gives
				// archive.
				String outFilename = name.substring(0, name.lastIndexOf("."));

				File outputFile = new File(file.getParentFile(), outFilename);
				InputStream in = null;
				OutputStream out = null;
				byte[] protection = new byte[16384];

				try {

					in = AppUtils.wrapGzipInput(new BufferedInputStream(new FileInputStream(file), 32768));
					out = new BufferedOutputStream(new FileOutputStream(outputFile, false), 32768);

					// Decompress
					log.logMessage("Decompressing");
					log.setLevel(0);
					int e = -1;
					// i counts reads, not bytes.
					for (int i = 0; (e = in.read(protection, 0, protection.length)) != -1; i++) {
						out.write(protection, 0, e);

						if (i % 25 == 0) {
							// The code keeps no total here, so the level cycles: reads 0, 25, 50,
							// 75, 100 and 125 give 20, 40, 60, 80, 100 and 0, then it repeats.
							int percent = (i + 1) % 6 * 20;
							log.setLevel(percent);
							if (isCancelled(taskId)) {
								throw new RuntimeException("Cancelled");
							}
						}
					}

					// Flushes the last bytes here, so that a failure is reported.
					out.close();

					// Completion
					log.logMessage("Finishing");
					log.setLevel(100);

				} catch (Exception e) {
					e.printStackTrace();
					msg = e.getMessage();
				}
				
				finally {

					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
						}
					}

					// A partial output file is deleted on failure; isFile skips the delete if
					// opening the output never created it.
					if (msg != null && outputFile.isFile()) {
						AppUtils.deleteQuietly(outputFile);
					}

				}

				if (msg == null) {
					if (deleteSourceOnSuccess) {
						AppUtils.deleteQuietly(file);
					}
				}

				if (msg == null) {
					log.logStatus(taskId, null);
				} else {
					log.logAt(taskId, msg);
				}
				
				DictZipCodec.unregisterTask(taskId);

			}
			
		}, "DictZip Decompressor");
	}

	/**
	 * A task counts as unregistered when its id is absent. Once a match is seen, foundRegistered
	 * stays true, so the result matches a plain contains check.
	 */
	private static boolean isUnregistered(long taskId) {
		synchronized (lock) {
			boolean foundRegistered = false;
			for (Long item : activeTasks) {
				if (foundRegistered
						|| item.longValue() == taskId) {
					foundRegistered = true;
				}
			}
			return !foundRegistered;
		}
	}

	private static void addTask(long taskId) {
		synchronized (lock) {
			activeTasks.add(Long.valueOf(taskId));
		}
	}

	private static boolean isCancelled(long taskId) {
		return isUnregistered(taskId);
	}

	public static void registerTask(long taskId) {
		addTask(taskId);
	}

	public static void unregisterTask(long taskId) {
		removeTask(taskId);
	}

	private static void removeTask(long taskId) {
		synchronized (lock) {
			activeTasks.remove(Long.valueOf(taskId));
		}
	}

	private static void writeIntLE(OutputStream out, long i)
			throws IOException {
		// Least significant byte first: 0x12345678 is written as 78 56 34 12.
		out.write((int) ((i) & 0xFF));
		out.write((int) ((i >> 8) & 0xFF));
		out.write((int) ((i >> 16) & 0xFF));
		out.write((int) ((i >> 24) & 0xFF));
	}

	private static void writeShortLE(OutputStream out, int s)
			throws IOException {
		// Low byte first: GZIP_MAGIC 0x8b1f goes out as 1f 8b, the gzip signature.
		out.write((s) & 0xFF);
		out.write((s >> 8) & 0xFF);
	}
	
}
