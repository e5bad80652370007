/*
 * Delegates to commons-lang3: "kitten" and "sitting" give 3, and a null argument makes it throw
 * IllegalArgumentException.
 */
package app.text;

import org.apache.commons.lang3.StringUtils;

public class EditDistance {
	/**
	 * The Levenshtein distance: the fewest single-character insertions, deletions and
	 * substitutions that turn a into b.
	 */
	@SuppressWarnings("deprecation")
	public static int distance(CharSequence a, CharSequence b) {
		return StringUtils.getLevenshteinDistance(a, b);
	}
}
