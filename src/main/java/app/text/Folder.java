/*
 * Delegates to commons-lang3, which decomposes each character and drops its combining marks.
 */
package app.text;

import org.apache.commons.lang3.StringUtils;

public class Folder {
	/**
	 * The text with its diacritics removed ("café" gives "cafe"); the indexes are written and
	 * read with it, so it must stay the same function.
	 */
	public static String fold(String text) {
		return StringUtils.stripAccents(text);
	}
}
