/*
 * A plain request record; ForaApp sets query, caseSensitive and maxResults and leaves the ordering
 * switches at their defaults.
 */
package app.search;

/**
 * A full-text search request.
 */
public class FullTextParams {
	public String query;
	/**
	 * The dictionaries to search, or null for the whole profile.
	 */
	public long[] dictIds = null;
	/**
	 * Words must stand in the order typed.
	 */
	public boolean preferOrder = true;
	/**
	 * Search the whole phrase only, without stemmed forms.
	 */
	public boolean caseSensitive = false;
	/**
	 * Entries kept for each group of words.
	 */
	public int maxResults = 100;
	/**
	 * Search again in any order when the ordered search finds nothing.
	 */
	public boolean retryUnordered = true;
	public boolean notifyUnordered = false;
}
