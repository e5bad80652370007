/*
 * Opens chosen entries of a ZIP archive either through a sorted side index (name.zip.rndx) or by
 * scanning the central directory. The constructor encodes the requested names and opens the
 * archive. It opens an existing index only if the stamp stored at index offset 28 equals
 * readStamp; otherwise the index is deleted. openEntry either binary-searches the index, or on its
 * first call fills offsets and sizes through readCentralDirectory and fixLocalOffsets, and returns
 * a stream from openData. Every scan and every entry stream moves the one shared zipAccess file
 * position, so each read seeks first.
 */
package zip;

import app.core.Platform;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.FixedBigInteger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Implements a ZIP archive reader with on-disk central directory index for fast entry access.
 */
public class IndexedZipFile {

    public static final Object activeLock = new Object();
    /**
     * Ids of running background indexers. The add and remove methods here lock activeLock.
     */
    public static ArrayList<Long> activeIndexers = new ArrayList<Long>(4);

    public static void registerActiveIndexer(final long id) { addActiveIndexer(id); }
    public static void unregisterActiveIndexer(final long id) { removeActiveIndexer(id); }
    public static void indexWith(final IndexedZipFile file, final EventLogger logger) { file.buildIndex(logger); }
    public static RandomAccessFile getZipAccess(final IndexedZipFile file) { return file.zipAccess; }

    public static void addActiveIndexer(final long id) {
        synchronized (activeLock) {
            activeIndexers.add(Long.valueOf(id));
        }
    }

    /**
     * buf holds one central-directory name at a time, and readCentralDirectory grows it when a
     * name is longer.
     */
    public int bufSize = 2048;
    public static final byte[] CENTRAL_SIG = ZipLong.longToBytes(0x02014b50L);
    public static final byte[] END_SIG = ZipLong.longToBytes(0x06054b50L);
    public static final byte[] LOCAL_SIG = ZipLong.longToBytes(0x04034b50L);
    public byte[] buf;
    public boolean indexed;
    /**
     * Both arrays run parallel to names, and -1 in offsets marks a name not found yet.
     */
    public long[] offsets, sizes;
    public File zipFile;
    public ArrayList<byte[]> names;
    public RandomAccessFile indexAccess, zipAccess;

    public static void removeActiveIndexer(final long id) {
        synchronized (activeLock) {
            activeIndexers.remove(Long.valueOf(id));
        }
    }

    /**
     * Compares only the first length bytes of actual, so buf can be longer than the name.
     * Differing lengths never match.
     */
    public static boolean bytesEqual(final byte[] actual, final int length, final byte[] expected) {
        if (expected.length != length)
            return false;
        for (int i = 0; i < length; i++)
            if (actual[i] != expected[i])
                return false;
        return true;
    }

    public static long[] newOffsetArray(int size) {
        long[] data = new long[size];
        Arrays.fill(data, -1L);
        return data;
    }

	public static class Entry {
		public FixedBigInteger name;
		public long offset, size;

		public Entry(final FixedBigInteger name, final long offset, final long size) {
			this.name = name;
			this.offset = offset;
			this.size = size;
		}
	}

	/**
	 * Told when an existing index no longer matches the archive, just before the index is deleted.
	 */
	public static interface StaleIndexListener {
		public void onStaleIndex(File file);
	}

	/**
	 * Reads a byte range of the archive. With the end marker set, one extra zero byte follows the
	 * range, because the Inflater in nowrap mode needs one dummy byte after the deflate data.
	 */
	public class ZipEntryStream extends InputStream {
		public long offset, remaining;
		public boolean pendingZero = false;

		public ZipEntryStream(final long offset, final long size) {
			this.remaining = size;
			this.offset = offset;
		}

		public void setEndMarker() {
			this.pendingZero = true;
		}

		@Override
		public int read() throws IOException {
			// remaining keeps dropping below zero after the end, but pendingZero ensures the zero
			// byte is returned only once.
			if (remaining-- <= 0) {
				if (pendingZero) {
					pendingZero = false;
					return 0;
				}
				else return -1;
			} else {
				getZipAccess(IndexedZipFile.this).seek(offset ++);
				return getZipAccess(IndexedZipFile.this).read();
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (remaining <= 0) {
				if (pendingZero) {
					pendingZero = false;
					b[off] = 0;
					return 1;
				}
				return -1;
			}
			if (len <= 0) return 0;
			// len is capped at remaining so the read never passes the range end, and only the n
			// bytes actually read are counted.
			if (len > remaining) len = (int)remaining;
			getZipAccess(IndexedZipFile.this).seek(offset);
			int n = getZipAccess(IndexedZipFile.this).read(b, off, len);
			if (n > 0) {
				offset += n;
				remaining -= n;
			}
			return n;
		}
	}

	public IndexedZipFile(File zipFilePath, String[] fileNames, StaleIndexListener staleListener) throws IOException {
		buf = new byte[bufSize];
		zipFile = zipFilePath;
		names = new ArrayList<byte[]>(fileNames.length);
		for (final String name : fileNames) {
			Object bytes = name;
			try {
                // IBM437 is the ZIP default name encoding. If that charset is unavailable, UTF-8
                // is used.
                bytes = name.getBytes("IBM437");
            } catch (Exception e1) {
                bytes = name.getBytes(StandardCharsets.UTF_8);
            }
			names.add((byte[]) bytes);
		}
		offsets = newOffsetArray(fileNames.length);
		sizes = newOffsetArray(fileNames.length);
		indexed = false;
		zipAccess = new RandomAccessFile(zipFile, "r");
		File indexFilePath = getIndexFile();
		if (indexFilePath.isFile()) {
			indexAccess = new RandomAccessFile(indexFilePath, "r");
			byte[] header = new byte[32];
			indexAccess.read(header, 0, 32);
			// The index header holds the archive stamp that buildIndex copied. A mismatch means
			// the archive changed, so the index is dropped and indexAccess stays null, which sends
			// openEntry to the directory scan.
			long index = ZipLong.readUInt32At(header, 28);
			if (readStamp() != index) {
				if (staleListener != null)
					staleListener.onStaleIndex(zipFile);
				indexAccess.close();
			    AppUtils.deleteQuietly(indexFilePath);
				indexAccess = null;
			}
		}
	}


	public static void indexInBackground(final File zipFile, final EventLogger messager) {
	    final File target = new File(zipFile.getAbsolutePath());
	    AppUtils.startNamedThread(
	            new Runnable() {
	                @Override
	                public void run() {
	                    // The random id is registered for the thread's lifetime. The messager is
	                    // also handed a handler that unregisters it, and progress and errors are
	                    // reported under that id.
	                    final long sentinel = AppUtils.newRandom().nextLong();
	                    registerActiveIndexer(sentinel);
	                    final Runnable detachHandler = new Runnable() {
	                        @Override
	                        public void run() {
	                            unregisterActiveIndexer(sentinel);
	                        }
	                    };
	                    messager.runLater(sentinel, detachHandler);
	                    String error = null;
	                    IndexedZipFile archive = null;
	                    try {
	                        // An empty name list is enough here, because buildIndex reads every
	                        // central entry into its own list.
	                        archive = new IndexedZipFile(target, new String[0], null);
	                        indexWith(archive, messager);
	                    } catch (final Exception e) {
	                        error = e.getMessage();
	                        e.printStackTrace();
	                    } finally {
	                        if (archive != null)
	                            try {
	                                archive.close();
	                            } catch (final Exception e) {
	                            }
	                    }
	                    if (error == null)
	                        messager.logStatus(sentinel, null);
	                    else
	                        messager.logAt(sentinel, error);

	                    unregisterActiveIndexer(sentinel);
	                }
	            }, "Zip Indexer");
	}

	public void close() throws IOException {
		zipAccess.close();
		if (indexAccess != null)
			try {
				indexAccess.close();
			} catch (final Exception ex) {
			}
	}

	/**
	 * Builds {@code foo.zip.rndx} index file for {@code foo.zip}.
	 *
	 * <p>The file starts with a 32-byte header, that stores these fields:
	 * <ul>
	 * <li>Four bytes with ASCII value of {@code "RNDX"}, </li>
	 * <li>Twenty-four zero bytes, </li>
	 * <li>The CRC32 field of the archive's first local file header as a four
	 * byte integer at offset 28 from the start of the file. It is used to verify
	 * if the index file is up-to-date for the zip archive.</li>
	 * </ul>
	 * The header is followed by the entry records, sorted by name: 16 name bytes, the data offset
	 * and the compressed size, which is kept inverted (negative) for a stored entry.
	 */
	public final void buildIndex(final EventLogger logger) {
	    String error = null;
		final File indexFilePath = getIndexFile();
		DataOutputStream indexOutput = null;
		RandomAccessFile indexWriter = null;
		try {
		    final String sep = File.separator;
		    logger.logMessage("Indexing " + sep + zipFile.getParentFile().getName() + sep + zipFile.getName());
            logger.setLevel(0);

			final ArrayList<Entry> list = new ArrayList<Entry>(65536);
			// With a list, readCentralDirectory collects every entry. fixLocalOffsets then turns
			// each local header offset into the offset of the entry's data.
			readCentralDirectory(list);
			fixLocalOffsets(list);
			final Entry[] entries = list.toArray(new Entry[0]);
			final int size = list.size();
			// Sorting by name lets openEntry binary-search the records.
			Arrays.sort(entries, new Comparator<Entry>() {
				@Override
				public int compare(Entry a, Entry b) {
					return a.name.compareTo(b.name);
				}
			});
			final byte[] header = new byte[32];
			Arrays.fill(header, (byte) 0);
			indexOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFilePath, false), 16384));
			indexWriter = null;
			// The header is written as zeros first and rewritten with the tag and stamp only after
			// all records are written.
			indexOutput.write(header);
			int counter = 0;
			for (final Entry entry : entries) {
				final byte[] nameBytes = entry.name.toByteArray();
				// openEntry reads 16 name bytes then two longs, so each record is 32 bytes, the
				// same size as the header.
				indexOutput.write(nameBytes, 0, nameBytes.length);
				indexOutput.writeLong(entry.offset);
				indexOutput.writeLong(entry.size);
	            // Progress is reported every 1000 entries; for example, counter 2000 of 4000 gives
	            // 2001*100/4000 = 50. A done logger cancels by throwing, which deletes the file.
	            if (counter % 1000 == 0) {
	                logger.setLevel(((counter + 1) * 100) / size);
	                if (logger.isDone()) throw new RuntimeException("Cancelled");
	            }
				++counter;
			}
			indexOutput.close();
			header[0] = 'R';
			header[1] = 'N';
			header[2] = 'D';
			header[3] = 'X';
			final byte[] buffer = (new ZipLong(readStamp())).toBytes();
			System.arraycopy(buffer, 0, header, 28, 4);
			indexWriter = new RandomAccessFile(indexFilePath, "rw");
			indexWriter.seek(0);
			indexWriter.write(header, 0, 32);
			indexWriter.close();
    		logger.logMessage("Completed indexing " + indexFilePath.getAbsolutePath());
            logger.setLevel(100);
		} catch (final Exception e) {
		    error = Platform.describeThrowable(e);
            e.printStackTrace(); // If failed to write, the index file will be deleted.
		} finally {
            try {
                if (indexOutput != null) try { indexOutput.close();  } catch (Exception e) { }
                if (indexWriter != null) try { indexWriter.close();  } catch (Exception e) { }
                // The streams are closed first, then a failed index is deleted, and the message is
                // rethrown even if that cleanup throws.
                if (error != null) AppUtils.deleteQuietly(indexFilePath);
            } finally {
                if (error != null) throw new RuntimeException(error);
            }
		}
	}

	/**
	 * Reads the four bytes at archive offset 14, the CRC-32 field of the first local header when
	 * the archive starts with one.
	 */
	public final long readStamp() throws IOException {
		zipAccess.seek(0);
		byte[] buffer = new byte[42];
		zipAccess.read(buffer, 0, 42);
		return ZipLong.readUInt32At(buffer, 14);
	}

	public final File getIndexFile() {
		return new File(zipFile.getParent(), zipFile.getName() + ".rndx");
	}

	public InputStream openEntry(int index) throws IOException {
		if (indexAccess != null) {
			byte[] entryName = names.get(index);
			FixedBigInteger specimen = FixedBigInteger.ofSlice(entryName, 0, entryName.length);
			// Record 0 is the header, so the search covers records 1 to length/32 - 1. For
			// example, a 160-byte index gives lo 1 and hi 4.
			int lo = 1, hi = (int) (indexAccess.length() / 32 - 1);
			while (lo <= hi) {
				int th = (lo + hi) >> 1;
				indexAccess.seek(th * 32L);
				byte[] data = new byte[16];
				indexAccess.read(data, 0, 16);
				int cmp = (new FixedBigInteger(data)).compareTo(specimen);
				if (cmp < 0)
					lo = th + 1;
				else if (cmp > 0)
					hi = th - 1;
				else {
					// The 16 name bytes were just read, so the file position is at this record's
					// offset and size.
					long offset = indexAccess.readLong();
					long size = indexAccess.readLong();
					return openData(offset, size);
				}
			}
		} else {
			// The scan runs only once. Names it does not find keep offset -1 and yield null.
			if (!indexed) {
				readCentralDirectory(null);
				fixLocalOffsets(null);
				indexed = true;
			}
			if (offsets[index] != -1) {
				return openData(offsets[index], sizes[index]);
			}
		}
		// null means the name is missing from the index or from the archive. With an index open,
		// no scan is tried.
		return null;
	}

	/**
	 * The data of an entry: a stored entry's size is kept inverted (negative), and its data is
	 * read as it is; other data is inflated as raw deflate with no zlib header, and the inflater
	 * is ended when the stream is closed.
	 */
	private InputStream openData(long offset, long size) {
		if (size < 0) return new ZipEntryStream(offset, ~size);
		ZipEntryStream stream = new ZipEntryStream(offset, size);
		// The end marker supplies the dummy byte that a raw-deflate Inflater needs after the data.
		stream.setEndMarker();
		return new InflaterInputStream(stream, new Inflater(true)) {
			@Override
			public void close() throws IOException {
				super.close();
				inf.end();
			}
		};
	}

	/**
	 * Relies on seekEndOfCentralDirectory leaving zipAccess at the first central header, then
	 * reads headers until the signature no longer matches. With null, it fills offsets and sizes
	 * for the requested names. With a list, it adds every entry.
	 */
	public final void readCentralDirectory(ArrayList<Entry> index) throws IOException {
		seekEndOfCentralDirectory();
		int index2 = 0;
		byte[] intBuffer = new byte[42], sig = new byte[4], buffer;
		zipAccess.read(sig, 0, 4);
		long header = ZipLong.readUInt32(sig),
				signature = ZipLong.readUInt32(CENTRAL_SIG);
		// No central header, yet a local header at the start, means the directory is missing. With
		// neither, the method returns without entries.
		if (header != signature && startsWithLocalHeader())
			throw new IOException("central directory is"
					+ " empty, can't expand" + " corrupt archive.");
		while (header == signature) {
			zipAccess.read(intBuffer, 0, 42);
			// Field offsets are 4 less than in the central header because the signature was
			// already consumed: method 6, compressed size 16, name length 24, extra 26, comment 28, local
			// header offset 38.
			long compressedSize = ZipLong.readUInt32At(intBuffer, 16);
			// Method 0 (stored) at offset 6: the size is kept inverted, see openData.
			if (ZipShort.readUShortAt(intBuffer, 6) == 0) compressedSize = ~compressedSize;
			int nameLength = ZipShort.readUShortAt(intBuffer, 24),
					extraLength = ZipShort.readUShortAt(intBuffer, 26),
					commentLength = ZipShort.readUShortAt(intBuffer, 28);
			// For example, a 3000-byte name with bufSize 2048 grows buf to 6000.
			if (nameLength > bufSize)
				buf = new byte[bufSize = nameLength * 2];
			zipAccess.read(buf, 0, nameLength);
			long offsetValue = ZipLong.readUInt32At(intBuffer, 38);
			if (index == null) {
				index2 = -1;
				// Only the first matching name gets the offset. A name listed twice leaves its
				// second slot at -1, so the early stop below never fires.
				for (int i = 0; i < names.size(); ++i) {
					buffer = names.get(i);
					if (bytesEqual(buf, nameLength, buffer)) {
						index2 = i;
						break;
					}
				}
				if (index2 != -1) {
					offsets[index2] = offsetValue;
					sizes[index2] = compressedSize;
					int count = 0;
					for (long estimation : offsets) {
						if (estimation != -1)
							++count;
					}
					// Once every name has an offset, the scan ends without reading further
					// headers.
					if (names.size() == count)
						break;
				}
			} else {
				FixedBigInteger name = FixedBigInteger.ofSlice(buf, 0, nameLength);
				index.add(new Entry(name, offsetValue, compressedSize));
			}
			// Skipping the extra field and the comment leaves the file at the next header's
			// signature.
			zipAccess.skipBytes(extraLength + commentLength);
			zipAccess.read(sig, 0, 4);
			header = ZipLong.readUInt32(sig);
		}
	}

	public final void seekEndOfCentralDirectory() throws IOException {
		// The end record is 22 bytes plus a comment of up to 65535 bytes, so the search steps back
		// one byte at a time from length - 22 to at most length - 65557.
		long ptr = zipAccess.length() - 22, minizier = Math.max(0, zipAccess.length() - 65535 - 22);
		boolean found = false;
		if (ptr >= 0) {
			found = true;
			zipAccess.seek(ptr);
			byte[] sig = END_SIG;
			while (true) {
				int current = zipAccess.read();
				if (ptr < minizier) {
					found = false;
					break;
				}
				if (current == -1) {
					found = false;
					break;
				}
				if (current == sig[0] && zipAccess.read() == sig[1]
						&& zipAccess.read() == sig[2]
						&& zipAccess.read() == sig[3]) {
					break;
				}
				// A partial signature match has moved the position forward, so each step seeks
				// back to ptr again.
				zipAccess.seek(--ptr);
			}
		}
		if (!found) throw new RuntimeException("archive is not a ZIP archive");
		// ptr is the start of the end record, whose offset 16 holds the start offset of the
		// central directory.
		zipAccess.seek(ptr + 16);
		byte[] buffer = new byte[4];
		zipAccess.read(buffer, 0, 4);
		zipAccess.seek(ZipLong.readUInt32(buffer));
	}

	public final void fixLocalOffsets(ArrayList<Entry> index) throws IOException {
		if (index == null) {
			// Entries still at -1 were not found and are left as they are.
			for (int i = 0; i < offsets.length; ++i) {
				long read = offsets[i];
				if (read != -1)
					offsets[i] = localDataOffset(read);
			}
		} else {
			for (Entry entry : index)
				entry.offset = localDataOffset(entry.offset);
		}
	}

	public final long localDataOffset(long offset) throws IOException {
		// Name and extra lengths are taken from the local header, because they can differ from the
		// central header's.
		zipAccess.seek(offset + 26);
		byte[] buffer = new byte[2];
		zipAccess.read(buffer, 0, 2);
		int nameLength = ZipShort.readUShort(buffer);
		zipAccess.read(buffer, 0, 2);
		int extraLength = ZipShort.readUShort(buffer);
		int remainingN = nameLength, n;
		while (remainingN > 0) {
			n = zipAccess.skipBytes(remainingN);
			if (n <= 0) throw new RuntimeException(
					"failed to skip file name in" + " local file header");
			remainingN -= n;
		}
		zipAccess.skipBytes(extraLength);
		// Data starts after the 30-byte fixed header, the name and the extra field. For example, a
		// header at 100 with an 8-byte name and no extra gives 138.
		offset += 26 + 2 + 2;
		offset += nameLength + extraLength;
		return offset;
	}

	public final boolean startsWithLocalHeader() throws IOException {
		zipAccess.seek(0);
		byte[] tmp = new byte[4];
		zipAccess.read(tmp, 0, 4);
		for (int i = 0; i < 4; ++i) {
			if (tmp[i] != LOCAL_SIG[i])
				return false;
		}
		return true;
	}

}
