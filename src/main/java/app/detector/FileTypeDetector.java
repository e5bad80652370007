/*
 * Classifies a file by its lower-cased name suffix into an int code, gives each code a display
 * label, and tells whether the file is one an importer opens directly rather than an archive to
 * unpack first.
 */
package app.detector;

import app.archive.ArchiveTools;
import java.io.File;
import java.util.Locale;

/**
 * The dictionary format of a file, by its name. The codes choose the importer (DictionaryUtils).
 */
public class FileTypeDetector {
	public static final int UNKNOWN = 0;
	public static final int TAB = 2;
	public static final int ARCHIVE = 3;
	public static final int DICTD = 4;
	public static final int STARDICT = 5;
	public static final int DSL = 6;
	public static final int MEDIAWIKI = 7;
	public static final int HUNSPELL = 8;

	public static int detectType(File file) {
		// Lower-casing with a fixed English locale keeps the suffix tests the same in every device
		// locale, so WORDS.IDX matches like words.idx.
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		// Compound suffixes such as .idx.gz and .dsl.dz are tested before ArchiveTools.isArchive,
		// so they come back as their dictionary type whatever isArchive would say of them.
		if (name.endsWith(".idx") || name.endsWith(".idx.gz")) return STARDICT;
		if (name.endsWith(".index")) return DICTD;
		if (name.endsWith(".dsl") || name.endsWith(".dsl.dz")) return DSL;
		if (name.endsWith(".xml") || name.endsWith(".xml.bz2")) return MEDIAWIKI;
		if (name.endsWith(".aff")) return HUNSPELL;
		if (name.endsWith(".txt") || name.endsWith(".tab")) return TAB;
		if (ArchiveTools.isArchive(name)) return ARCHIVE;
		return UNKNOWN;
	}

	public static String describeType(int type) {
		switch (type) {
			case TAB: return "Tab Separated";
			case ARCHIVE: return "Archived";
			case DICTD: return "DICT";
			case STARDICT: return "StarDict";
			case DSL: return "DSL";
			case MEDIAWIKI: return "MediaWiki";
			case HUNSPELL: return "Hunspell";
			default: return "Unknown";
		}
	}

	/**
	 * Whether the file is the one an importer takes (of StarDict the .idx, of dictd the .index).
	 */
	public static boolean isDictionaryFile(File file) {
		int type = detectType(file);
		// Any known suffix counts, so every .txt or .tab file is taken as a tab-separated
		// dictionary.
		return type != UNKNOWN && type != ARCHIVE;
	}
}
