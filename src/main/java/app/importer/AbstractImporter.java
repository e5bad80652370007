/*
 * Base class for the importers: it holds the output writer, the dictionary metadata saved with it,
 * and byte-based progress that it turns into a percentage on the event logger. A subclass fills
 * the writer, sets articleCount and outputFormat, then calls writeDatabase. writeDatabase finishes
 * the progress, has the writer write itself and stores the metadata as an XML properties file. On
 * failure, failWith records the message in error, finishes the writer and yields null as the
 * import result.
 */
package app.importer;

import app.core.Platform;

import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryInfo;

import app.util.EventLogger;
import app.util.NoOpLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public abstract class AbstractImporter {
	public String directory;
	public String fileName;
	public AbstractWriter cache;
	public boolean withDatabase;
	public EventLogger monitor;
	public Locale locale = Locale.ENGLISH;
	public Locale sortLocale = Locale.ENGLISH;
	public String outputFormat = "Plain";
	public String title = "";
	public String description = "";
	public String error = null;
	public int articleCount = 0;
	public long progress = 0;
	public long total = 0;
	public int tickCount = 0;

	public AbstractImporter(String directory, String name, AbstractWriter cache, boolean withDatabase,
			EventLogger monitor) {
		this.directory = directory;
		this.fileName = name;
		this.cache = cache;
		this.withDatabase = withDatabase;
		this.monitor = monitor;
	}

	public boolean tryBegin() {
		if (cache.isFinished()) {
			return false;
		}
		cache.finish();
		return true;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * Progress is reported only on forced calls and on every 32nd call (tickCount 0, 32, 64...),
	 * and cancellation is checked only then. Example: progress 500 and total 2000 give 25 percent;
	 * a total of 0 divides by 1 instead.
	 */
	public void advanceProgress(int delta, boolean force) {
		progress += delta;

		// don't spend CPU time on this every time:
		if (force || tickCount++ % 32 == 0) {
			int percent = (int) (progress * 100 / Math.max(1, total));
			monitor.setLevel(percent);
			checkCancelled();
		}
	}

	/**
	 * Throws an unchecked exception whose toString is just "Cancelled", which unwinds the caller's
	 * import loop once the logger reports it is done.
	 */
	public void checkCancelled() {
		if (monitor.isDone()) {
			throw new RuntimeException("Cancelled") {
				@Override
				public String toString() {
					return getMessage();
				}
			};
		}
	}

	public void sortArticles() {
		monitor.logMessage("Sorting articles");
		monitor.setLevel(100);
		checkCancelled();
	}

	/**
	 * Returns null so callers can write return failWith(...) as their import result.
	 */
	public String failWith(String message) {
		error = message;
		cache.finish();
		return null;
	}

	/**
	 * Builds the digits least significant first, inserting each one at the front. Example: 65
	 * gives digit 1 ('B'), leaving 1, which gives 'B' again, so "BB"; 0 gives "A". Expects a
	 * non-negative offset.
	 */
	public static String formatBase64(long offset) {
		StringBuilder builder = new StringBuilder();
		do {
			long digit = offset % 64;
			offset = (offset - digit) / 64;
			builder.insert(0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((int) digit));
		} while (offset != 0);
		return builder.toString();
	}

	public String getError() {
		return error;
	}

	/**
	 * Forces a final 100 percent report before writing. The writer gets a logger that forwards
	 * only isDone and setLevel to this importer's monitor, so it can report progress and see
	 * cancellation.
	 */
	public String writeDatabase() throws IOException {
		progress = total;
		advanceProgress(0, true);
		sortArticles();

		NoOpLogger monitor2 = new NoOpLogger() {
			@Override
			public boolean isDone() {
				return AbstractImporter.this.monitor.isDone();
			}

			@Override
			public void setLevel(int level) {
				AbstractImporter.this.monitor.setLevel(level);
			}
		};

		cache.write(monitor2);

		// The result is the path of directory/fileName; the metadata file, named by cache.variant,
		// goes inside it and is not written when variant is null.
		File directory = new File(this.directory, fileName);
		if (cache.variant != null) {
			DictionaryInfo info = new DictionaryInfo(title, description, locale, sortLocale, outputFormat,
					articleCount);
			Properties properties = info.toProperties();
			File infoFile = new File(directory, cache.variant);
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(infoFile);
				properties.storeToXML(stream, "Local Database Information: " + title);
				stream.close();
				return directory.getAbsolutePath();
			} catch (Exception ex) {
				ex.printStackTrace();
				return failWith(Platform.describeThrowable(ex));
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return directory.getAbsolutePath();
	}

	/**
	 * Reads a number in base-64 encoding (6 bits per digit).
	 */
	public static long parseBase64(String input) {
		// Inverse of formatBase64: "BB" gives 1*64 + 1 = 65; the compound += narrows the double
		// product back to long.
		char[] chars = input.toCharArray();
		long result = 0;
		for (int i = 0; i < chars.length; i++) {
			int code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(chars[i]);
			result += code * Math.pow(64, chars.length - 1 - i);
		}
		return result;
	}

	/**
	 * Only newline and tab become a space, so the length is kept and carriage returns stay.
	 */
	public static String sanitizeWhitespace(String text) {
		char[] chars = text.toCharArray();
		char[] newChars = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '\n' || c == '\t') {
				c = ' ';
			}
			newChars[i] = c;
		}
		return new String(newChars);
	}

	/**
	 * Decodes from start up to, but not including, end: ("xBBy", 1, 3) reads "BB" and gives 65.
	 */
	public static long parseBase64Range(String input, int start, int end) {
		int count = end - start;
		long result = 0;
		for (int i = 0; i < count; i++) {
			int code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.indexOf(input.charAt(start + i));
			result += code * Math.pow(64, count - 1 - i);
		}
		return result;
	}
}
