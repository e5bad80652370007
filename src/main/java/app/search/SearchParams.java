/*
 * ForaApp sets only query and keeps the defaults of the other two fields.
 */
package app.search;

/**
 * A type-ahead word list request.
 */
public class SearchParams {
	public String query;
	public boolean cancelOthers = true;
	/**
	 * Handed to the dictionaries as the StatusFlags of the match stages to run; 127 runs them all.
	 */
	public int maxResults = 127;
}
