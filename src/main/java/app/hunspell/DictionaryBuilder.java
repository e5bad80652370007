/*
 * Builds and later loads a Hunspell dictionary folder. build copies the .aff, merges the entries
 * of all .dic files into one .dic with a fresh count line, writes the headword list and saves the
 * properties, deleting the whole folder on any failure. isReady parses the .aff and .dic into the
 * Lucene Dictionary on first use; PatternMatcher reads that package-private field directly, and
 * release drops it.
 */
package app.hunspell;

import app.archive.FileUtils;
import app.core.Platform;
import app.dictionary2.HunspellDictionary;
import app.util.EventLogger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import org.apache.lucene.analysis.hunspell.Dictionary;

/**
 * A Hunspell dictionary folder: the .aff and .dic files (words.aff, words.dic), their word list
 * (words.data, one "word\t" line each, which fuzzy and pattern searches scan) and
 * hunspell.properties. The stemmer loads the .aff and .dic with Lucene's Hunspell support.
 */
public class DictionaryBuilder {
	/**
	 * Used by position: index 0 is the word list, 1 the .aff copy and 2 the merged .dic.
	 */
	public static final String[] fileNames = { "words.data", "words.aff", "words.dic" };

	public final String dirPath;
	public String message = null;
	/**
	 * Null until isReady succeeds, and again after release; PatternMatcher hands it straight to
	 * the stem filter, so isReady must succeed first.
	 */
	Dictionary dictionary = null;

	public DictionaryBuilder(String dirPath) {
		this.dirPath = dirPath;
	}

	/**
	 * Builds the folder from an .aff file and its .dic files; the language and country come from
	 * the .aff name (en_US.aff). Returns the folder path, or null with message set.
	 */
	public String build(File aff, File[] dics, EventLogger log) {
		try {
			log.logMessage("Building " + aff.getName());
			File dir = new File(dirPath);
			FileUtils.copyFile(aff, new File(dir, fileNames[1]));
			// The .dic files are read and written in the charset the .aff names, while words.data
			// is always written as UTF-8.
			Charset charset = readCharset(aff);
			ArrayList<String> entries = new ArrayList<String>();
			for (File dic : dics) {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dic), charset));
				// The first line holds the (approximate) entry count.
				in.readLine();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Blank lines are dropped so that the count written below equals the entries
					// kept.
					if (line.trim().length() != 0) entries.add(line);
				}
				in.close();
			}
			Writer dicOut = new OutputStreamWriter(new FileOutputStream(new File(dir, fileNames[2])), charset);
			Writer wordsOut = new OutputStreamWriter(new FileOutputStream(new File(dir, fileNames[0])), StandardCharsets.UTF_8);
			// The new first line is the exact number of merged entries: two .dic files with 3 and
			// 5 entries give "8".
			dicOut.write(entries.size() + "\n");
			for (String entry : entries) {
				dicOut.write(entry + "\n");
				// A slash starts the affix flags, so "walk/DS" gives the word "walk"; an entry
				// without flags is trimmed instead.
				int slash = entry.indexOf('/');
				wordsOut.write((slash == -1 ? entry.trim() : entry.substring(0, slash)) + "\t\n");
			}
			dicOut.close();
			wordsOut.close();

			// The name without its extension is split on _ or -: "en_US.aff" gives language "en"
			// and country "US", while "de.aff" gives "de" and an empty country.
			String[] names = FileUtils.stripExtension(aff.getName()).split("[_-]");
			HunspellDictionary info = new HunspellDictionary(names[0].toLowerCase(Locale.ENGLISH),
				names.length > 1 ? names[1].toUpperCase(Locale.ENGLISH) : "", dirPath);
			info.articleCount = entries.size();
			if (!FileUtils.saveProperties(info.toProperties(), new File(dir, "hunspell.properties"), "Hunspell Dictionary")) {
				throw new IOException("Can't write hunspell.properties");
			}
			log.setLevel(100);
			return dir.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			message = Platform.describeThrowable(e);
			// A failure removes the whole folder at dirPath, including anything it held before the
			// build.
			FileUtils.deleteRecursively(new File(dirPath));
			return null;
		}
	}

	/**
	 * The charset named by the SET line of an .aff file; ISO-8859-1 when it names none.
	 */
	private static Charset readCharset(File aff) throws IOException {
		// Read as ISO-8859-1, which maps every byte to a character, so the ASCII SET line is found
		// whatever the file's real encoding.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(aff), StandardCharsets.ISO_8859_1));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// The first SET line wins, so "SET UTF-8" gives UTF-8; an unknown name makes
				// Charset.forName throw, which build turns into a failure.
				if (line.startsWith("SET ")) return Charset.forName(line.substring(4).trim());
			}
		} finally {
			in.close();
		}
		return StandardCharsets.ISO_8859_1;
	}

	/**
	 * Loads the .aff and .dic on first use; false when they can not be read.
	 */
	public boolean isReady() {
		if (dictionary == null) {
			try {
				InputStream aff = new FileInputStream(new File(dirPath, fileNames[1]));
				InputStream dic = new FileInputStream(new File(dirPath, fileNames[2]));
				try {
					// Any failure leaves dictionary null, so the next call to isReady tries again.
					dictionary = new Dictionary(aff, dic);
				} finally {
					aff.close();
					dic.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dictionary != null;
	}

	public void release() {
		dictionary = null;
	}
}
