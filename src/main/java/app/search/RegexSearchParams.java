/*
 * wildcards chooses how text is read, and the search covers only the one dictionary named by
 * dictId.
 */
package app.search;

/**
 * A wildcard or regular-expression search of one dictionary's headwords.
 */
public class RegexSearchParams {
	public String text;
	public boolean wildcards;
	public long dictId;
	/**
	 * More matches than this stop the search with "Too many results".
	 */
	public int maxResults = 1000;

	public RegexSearchParams(String text, boolean wildcards, long dictId) {
		this.text = text;
		this.wildcards = wildcards;
		this.dictId = dictId;
	}
}
