/*
 * Common base for an installed dictionary: subclasses supply the name, formatter, files, lookup
 * and matching, while this class holds the engine-assigned id that drives equality, hashing and
 * findById. load picks the subclass from the properties file the folder holds, and delete releases
 * the dictionary through reload before removing its folder.
 */
package app.dictionary2;

import app.archive.FileUtils;
import app.dictionary.FdbDictionary;
import app.dictionary.NamedValues;
import app.dictionary.RankedItem;
import app.formatter.TextFormatter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * An installed dictionary as the engine sees it: a folder with fdblite.properties (a
 * DictionaryInfo over an FdbDictionary) or with hunspell.properties (a HunspellDictionary).
 */
public abstract class DictionaryBase {
	/**
	 * -1 until an id is assigned; equals and hashCode use only this and the class, so two
	 * unassigned instances of one class compare equal.
	 */
	public long id = -1;

	public long getId() {
		return id;
	}

	public abstract String getName();

	public String getDisplayName() {
		return getName();
	}

	public String getDisplayName(boolean showInfo) {
		return getDisplayName();
	}

	public abstract String getDescription();

	public abstract String getTypeName();

	public abstract TextFormatter getFormatter();

	public abstract int getArticleCount();

	/**
	 * The dictionary folder.
	 */
	public abstract File getDirectory();

	/**
	 * The file of headword lines that fuzzy and pattern searches scan.
	 */
	public abstract File getDictionaryFile();

	public abstract String getLanguageDescription();

	public boolean hasLanguageInfo() {
		return true;
	}

	public abstract boolean isLoaded();

	/**
	 * The headword and articles of the first of the words that matches, in the match stages that
	 * mode (StatusFlags bits) selects, or null.
	 */
	public abstract NamedValues lookup(String[] words, int mode);

	public abstract void collectMatches(ArrayList<RankedItem> out, String query, int mode, int limit);

	/**
	 * Whether type-ahead searches each language form of the query here.
	 */
	public boolean expandsTerms() {
		return true;
	}

	public FdbDictionary getFdbDictionary() {
		return null;
	}

	public boolean needsIndexRebuild() {
		return false;
	}

	public boolean needsDictionaryRebuild() {
		return false;
	}

	/**
	 * Releases what the dictionary holds open.
	 */
	public void reload() {
	}

	public void delete() {
		// reload runs first so that what the dictionary holds open is released before its files
		// are removed.
		reload();
		FileUtils.deleteRecursively(getDirectory());
	}

	@Override
	public boolean equals(Object obj) {
		// Comparing getClass rather than using instanceof keeps a DictionaryInfo and a
		// HunspellDictionary with the same id unequal.
		return (obj != null) && (obj.getClass() == getClass()) && (((DictionaryBase) obj).id == id);
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	/**
	 * Loads the dictionary in the folder; throws when the folder holds none.
	 */
	public static DictionaryBase load(String dirPath) throws IOException {
		// fdblite.properties wins when both files exist; the Hunspell branch is tried only without
		// it.
		if (new File(dirPath, "fdblite.properties").isFile()) {
			DictionaryInfo info = new DictionaryInfo(new FdbDictionary(dirPath, true));
			// The properties must load and every file in FdbDictionary.dictFiles must exist;
			// otherwise control falls through to the IOException even though the properties file
			// was found.
			if (info.loadFromFile() && FdbDictionary.filesExist(dirPath, FdbDictionary.dictFiles)) {
				return info;
			}
		} else if (new File(dirPath, "hunspell.properties").isFile()) {
			HunspellDictionary hunspell = new HunspellDictionary(dirPath);
			if (hunspell.loadProperties()) {
				return hunspell;
			}
		}
		throw new IOException("No dictionary in " + dirPath);
	}

	/**
	 * Linear scan where the first dictionary with the id wins and null means none; a null element
	 * in the array would throw.
	 */
	public static DictionaryBase findById(DictionaryBase[] dicts, long id) {
		for (DictionaryBase dict : dicts) {
			if (dict.getId() == id) {
				return dict;
			}
		}
		return null;
	}

	/**
	 * Orders dictionaries by name.
	 */
	public static Comparator<DictionaryBase> comparator(final boolean ignoreCase, final boolean descending) {
		return new Comparator<DictionaryBase>() {
			@Override
			public int compare(DictionaryBase a, DictionaryBase b) {
				// With ignoreCase, "apple" sorts before "Banana"; plain compareTo puts "Banana"
				// first, since upper-case letters come before lower-case ones.
				int order = ignoreCase ? a.getName().compareToIgnoreCase(b.getName()) : a.getName().compareTo(b.getName());
				return descending ? -order : order;
			}
		};
	}
}
