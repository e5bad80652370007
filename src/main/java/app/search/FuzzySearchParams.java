/*
 * Five caps, one per match list: the exact list defaults to 32 entries and each other list to 16.
 */
package app.search;

/**
 * A fuzzy search of one dictionary's headwords; the caps bound each list of the result.
 */
public class FuzzySearchParams {
	public String word;
	public long dictId;
	public int exactCap = 32;
	public int phraseCap = 16;
	public int prefixCap = 16;
	public int containCap = 16;
	public int endCap = 16;

	public FuzzySearchParams(String word, long dictId) {
		this.word = word;
		this.dictId = dictId;
	}
}
