/*
 * With its defaults a request asks every dictionary of the profile in every stage, renders visibly
 * and leaves cancelOthers on; ForaApp sets only the query.
 */
package app.search;

/**
 * An article lookup request.
 */
public class FullSearchParams {
	public String query;
	public boolean cancelOthers = true;
	/**
	 * How many dictionaries may answer.
	 */
	public int limit = Integer.MAX_VALUE;
	/**
	 * The StatusFlags of the lookup stages to run; 127 runs them all.
	 */
	public int mode = 127;
	/**
	 * Results rendered hidden, for the popup.
	 */
	public boolean hidden = false;
	/**
	 * The dictionaries to ask, or null for every dictionary of the profile.
	 */
	public long[] dictIds = null;
	public boolean exactMatch;
	public boolean ignoreCase;
	public boolean fullText;

	public FullSearchParams(String query) {
		this.query = query;
	}
}
