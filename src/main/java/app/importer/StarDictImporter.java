/*
 * Imports a StarDict dictionary given its .idx or .idx.gz index. Metadata comes from the sibling
 * .ifo and article bytes from .dict or .dict.dz. readEntry walks the index one entry at a time,
 * adding each headword, lowercased, with its article to the writer. When synonyms are requested
 * and a .syn file exists, the index pass also records each entry's byte offset in a temporary
 * file. The .syn pass then maps each synonym's entry number through that file to the target
 * headword and adds a link entry. buffer, length, lastByte, offset and eof are scratch state
 * shared by importFile, readEntry and ensureBufferRoom.
 */
package app.importer;

import app.archive.FileUtils;

import app.core.Platform;

import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryOptions;


import app.formatter.StarDictFormatter;

import app.util.AppUtils;
import app.util.EventLogger;

import dictzip.DictZipReader;
import dictzip.RandomAccessFileSource;
import dictzip.SeekableSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StarDictImporter extends AbstractImporter {
	/**
	 * Holds a character code: a one-character sametypesequence from the .ifo, or 'h' for a longer
	 * one; 'x' selects XDXF-style synonym markup.
	 */
	public int sameTypeSequence = '0'; // XDXF is 'x'
	public String bookName;
	public String ifoDescription;

	public int entryCount;
	public DataInputStream dictInput;
	public SeekableSource dictReader;
	public byte[] buffer;
	/**
	 * Last byte read by the NUL-terminated string loops: 0 ends a string, -1 ends the stream.
	 */
	public int lastByte;
	public int length;
	/**
	 * Byte position, in the uncompressed index, of the entry that readEntry reads next.
	 */
	public int offset;
	public boolean eof;
	public DataOutputStream synOutput = null;
	/**
	 * the *.syn file. BufferedInputStream.
	 */
	public BufferedInputStream synInput = null;
	/**
	 * the temporary index of entry offsets. RandomAccessFile.
	 */
	public RandomAccessFile synIndexFile = null;

	public RandomAccessFile dictFile = null;
	public BufferedInputStream idxInput = null;
	public BufferedOutputStream idxOutput = null;
	public File synTempFile = null;
	public File idxTempFile = null;

	public StarDictImporter(String directory, String fileName, AbstractWriter cache, boolean withDatabase,
			EventLogger monitor) {
		super(directory, fileName, cache, withDatabase, monitor);
	}

	/**
	 * Counts letter and digit code points: "a-1" gives 2, and a word of punctuation only gives 0,
	 * which makes readEntry skip it.
	 */
	public static int countWordChars(String word) {
		int count = 0;
		int n = Character.codePointCount(word, 0, word.length());
		for (int i = 0; i < n; i++) {
			// i counts code points, so it is turned into a char index first.
			int codePoint = Character.codePointAt(word, word.offsetByCodePoints(0, i));
			if (Character.isLetterOrDigit(codePoint)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Used to turn each '/' in a synonym word into a literal "$$", e.g. "a/b" becomes "a$$b"; the
	 * replacement is quoted because '$' is special in Matcher replacements.
	 */
	public static final Pattern slashPattern = Pattern.compile("/",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);
	public static final String dollarReplacement = Matcher.quoteReplacement("$$");

	@SuppressWarnings("resource")
	public String importFile(File dictionaryFile, DictionaryOptions info, boolean downconvertSynonyms) {
		if (tryBegin()) {
			return null;
		}
		try {
			String fileName = dictionaryFile.getName();
			// Two extensions are stripped for .idx.gz and one otherwise, so "x.idx.gz" and "x.idx"
			// give the same base name, which is used to find the sibling files.
			String baseName = FileUtils.stripExtensions(fileName, fileName.endsWith(".idx.gz") ? 2 : 1);
			File ifoFile = new File(dictionaryFile.getParentFile(), baseName + ".ifo");
			if (ifoFile.exists()) {
				String ifoData = FileUtils.readTextFile(ifoFile);
				String BOOK_NAME = "bookname";
				String bookName = getIfoValue(ifoData, BOOK_NAME);
				if (bookName != null) {
					this.bookName = bookName;
				}
				String SAMETYPESEQUENCE = "sametypesequence";
				String sameTypeSequence = getIfoValue(ifoData, SAMETYPESEQUENCE);
				if (sameTypeSequence != null) {
					this.sameTypeSequence = sameTypeSequence.length() == 1
							? sameTypeSequence.charAt(0)
							: 'h';
				}
				String description = "";
				String DESCRIPTION = "description";
				String descriptionValue = getIfoValue(ifoData, DESCRIPTION);
				if (descriptionValue != null) {
					// Each field that is found adds a line, and <br> in the description becomes a
					// newline.
					description += descriptionValue.replaceAll("<br>", "\n") + "\n";
				}
				String DATE = "date";
				String date = getIfoValue(ifoData, DATE);
				if (date != null) {
					description += DATE + ": " + date + "\n";
				}
				String AUTHOR = "author";
				String author = getIfoValue(ifoData, AUTHOR);
				if (author != null) {
					description += AUTHOR + ": " + author + "\n";
				}
				String WEBSITE = "website";
				String website = getIfoValue(ifoData, WEBSITE);
				if (website != null) {
					description += WEBSITE + ": " + website + "\n";
				}
				String EMAIL = "email";
				String email = getIfoValue(ifoData, EMAIL);
				if (email != null) {
					description += EMAIL + ": " + email + "\n";
				}
				description = description.trim();
				// An empty result leaves ifoDescription null, so info.description is used.
				if (description.length() != 0) {
					this.ifoDescription = description;
				}
			}
			File dictDataFile = new File(dictionaryFile.getParentFile(), baseName + ".dict");
			if (dictDataFile.exists()) {
				// An uncompressed .dict is preferred; otherwise .dict.dz must exist, or the import
				// fails naming that path.
				dictReader = new RandomAccessFileSource(dictDataFile);
			} else {
				File dictZipFile = new File(dictionaryFile.getParentFile(), baseName + ".dict.dz");
				if (!dictZipFile.exists()) {
					return failWith("Can't find file: " + dictZipFile.getAbsolutePath());
				}
				dictReader = new DictZipReader(dictZipFile);
			}

			this.title = (this.bookName != null ? this.bookName : (info.label != null ? info.label : "No Name"));
			this.description = (ifoDescription != null ? ifoDescription : info.description);
			this.locale = info.locale;
			this.sortLocale = info.collatorLocale;
			entryCount = 0;
			boolean gzippedIndex = dictionaryFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".gz");
			InputStream in;
			in = new FileInputStream(dictionaryFile);
			in = new BufferedInputStream(in);
			if (gzippedIndex) {
				in = AppUtils.wrapGzipInput(in);
			}
			dictInput = new DataInputStream(in);
			{
				File synFile = new File(dictionaryFile.getParentFile(), baseName + ".syn");
				// The offset file must be open before the index pass, because readEntry writes to
				// it whenever synOutput is set.
				if (downconvertSynonyms && synFile.isFile()) {
					synTempFile = new File(dictionaryFile.getParentFile(), "synindex.tempfile");
					synOutput = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(synTempFile, false)));
				}
			}
			// Progress counts uncompressed index bytes, so for a gzipped index the total is
			// guessed as five times the file size: a 1 MB .idx.gz gives a total of 5 MB.
			setTotal(gzippedIndex ? dictionaryFile.length() * 5 : dictionaryFile.length());
			buffer = new byte[16384];
			offset = 0;
			eof = false;
			do {
				readEntry();
			} while (!eof);
			if (synOutput != null) {
				// Closed here so the buffered offsets are flushed before the file is reopened for
				// random reads.
				synOutput.close();
			}
			File synFile = new File(dictionaryFile.getParentFile(), baseName + ".syn");
			if (downconvertSynonyms && synFile.isFile()) {
				synInput = new BufferedInputStream(new FileInputStream(synFile));
				synIndexFile = new RandomAccessFile(synTempFile, "r");
				if (gzippedIndex) {
					// the index must be seekable, so unpack it to a temporary file
					idxTempFile = new File(dictionaryFile.getParentFile(), baseName + ".idx.tempfile");
					idxInput = new BufferedInputStream(AppUtils.wrapGzipInput(new FileInputStream(dictionaryFile)));
					idxOutput = new BufferedOutputStream(new FileOutputStream(idxTempFile));
					// Copies in 2048-byte chunks through the shared buffer, which is never smaller
					// than that.
					for (int n; (n = idxInput.read(buffer, 0, 2048)) != -1;) {
						idxOutput.write(buffer, 0, n);
					}
					idxInput.close();
					idxOutput.close();
					dictionaryFile = idxTempFile;
				}
				dictFile = new RandomAccessFile(dictionaryFile, "r");
				// Progress restarts for the synonym pass and is measured in .syn bytes.
				setTotal(synFile.length());
				setProgress(0);
				monitor.logMessage("Indexing " + synFile.getName());
				monitor.setLevel(0);
				while (true) {
					length = 0;
					while ((lastByte = synInput.read()) > 0) {
						ensureBufferRoom();
						buffer[length++] = (byte) lastByte;
					}
					// A .syn record is the word, its NUL terminator and a 4-byte entry number,
					// hence length + 5.
					int synBytes = length + 5;
					if (lastByte == -1) {
						break;
					}
					String word = new String(buffer, 0, length, "UTF-8");
					// Entry number k selects the k-th 4-byte offset in the temporary file, so
					// entry 3 seeks to byte 12; the long multiply keeps large numbers from
					// overflowing int. That offset positions the index at the target entry, whose
					// NUL-terminated headword is read next.
					synIndexFile.seek((long) readBigEndianInt(synInput) * 4L);
					dictFile.seek(synIndexFile.readInt());
					length = 0;
					while ((lastByte = dictFile.read()) > 0) {
						ensureBufferRoom();
						buffer[length++] = (byte) lastByte;
					}
					String synWord = new String(buffer, 0, length, "UTF-8");
					String quotedWord = slashPattern.matcher(word).replaceAll(dollarReplacement);
					// The synonym becomes its own entry whose article points at the target
					// headword, in XDXF markup when sameTypeSequence is 'x' and in braces
					// otherwise.
					cache.addEntry(quotedWord.toLowerCase(locale),
							sameTypeSequence == 'x'
									? "<k>" + quotedWord + "</k>\n<kref>" + synWord + "</kref>"
									: "{" + synWord + "}");
					advanceProgress(synBytes, false);
				}
			}
			// entryCount includes index entries that readEntry skipped for having no letters or
			// digits.
			articleCount = entryCount;
			outputFormat = new StarDictFormatter(sameTypeSequence).getName();
			return writeDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return failWith(Platform.describeThrowable(ex));
		} finally {
			// Each resource is closed in its own try, so one failing close does not leave the
			// others open; both temporary files are deleted afterwards.
			try {
				if (dictInput != null) {
					dictInput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (dictReader != null) {
					dictReader.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (synOutput != null) {
					synOutput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (synInput != null) {
					synInput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (synIndexFile != null) {
					synIndexFile.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (dictFile != null) {
					dictFile.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (idxInput != null) {
					idxInput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (idxOutput != null) {
					idxOutput.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (synTempFile != null) {
				AppUtils.deleteQuietly(synTempFile);
			}
			if (idxTempFile != null) {
				AppUtils.deleteQuietly(idxTempFile);
			}
		}
	}

	/**
	 * Called before each byte is stored, so buffer[length] is always in range; the buffer grows by
	 * 16384 bytes at a time.
	 */
	private void ensureBufferRoom() {
		if (length >= buffer.length) {
			buffer = Arrays.copyOf(buffer, buffer.length + 16384);
		}
	}

	/**
	 * Reads four bytes, most significant first. The OR is negative only if a read returned -1,
	 * meaning end of stream. Example: bytes 00 00 01 02 give 258.
	 */
	public static int readBigEndianInt(InputStream is) throws IOException {
		int ch1 = is.read();
		int ch2 = is.read();
		int ch3 = is.read();
		int ch4 = is.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4);
	}

	/**
	 * Returns the text after the first "key=" up to the next newline. Returns null if the key is
	 * absent or its value has no newline after it, as on a last line without one.
	 */
	public final String getIfoValue(String ifoFileData, String key) {
		key = key + "=";
		int start = ifoFileData.indexOf(key);
		if (start != -1) {
			start += key.length();
			int end = ifoFileData.indexOf("\n", start);
			if (end != -1) {
				return ifoFileData.substring(start, end);
			}
		}
		return null;
	}

	/**
	 * An index entry is a NUL-terminated UTF-8 word, then a 4-byte big-endian offset and a 4-byte
	 * length into the .dict data, 9 bytes past the word. The offset is written before reading, so
	 * the n-th int in the temporary file is where entry n starts; at end of stream one more int is
	 * written.
	 */
	public final void readEntry() throws IOException {
		if (synOutput != null) {
			synOutput.writeInt(offset);
		}
		length = 0;
		while ((lastByte = dictInput.read()) > 0) {
			ensureBufferRoom();
			buffer[length++] = (byte) lastByte;
		}
		if (lastByte == -1) {
			eof = true;
			return;
		}
		// The word is decoded here, before buffer is reused for the article bytes.
		String word = new String(buffer, 0, length, "UTF-8");
		int dataOffset = dictInput.readInt();
		int dataLength = dictInput.readInt();
		if (countWordChars(word) != 0) {
			if (dataLength < 0) {
				throw new IOException("Invalid data length: " + dataLength);
			}
			dictReader.seek(dataOffset);
			int n = 0;
			// Reads until dataLength bytes have arrived, growing the buffer when it is full; a
			// read returning 0 or less stops early and keeps what was read. Example: dataLength
			// 20000 with a 16384-byte buffer reads up to 16384, grows the buffer to 32768, then
			// asks for the remaining 3616.
			while (n < dataLength) {
				if (n >= buffer.length) {
					buffer = Arrays.copyOf(buffer, buffer.length + 16384);
				}
				int count = dictReader.read(buffer, n, Math.min(buffer.length, dataLength) - n);
				if (count <= 0) {
					break;
				}
				n += count;
			}

			String article = new String(buffer, 0, n, "UTF-8");
			cache.addEntry(word.toLowerCase(locale), article);
		}
		// Progress and offset advance by the entry's size in the index, e.g. "cat" takes 3 + 9 =
		// 12 bytes, whether or not the entry was added.
		advanceProgress(length + 9, false);
		entryCount++;
		offset += length + 9;
	}
}
