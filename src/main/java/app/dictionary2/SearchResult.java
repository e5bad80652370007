/*
 * A plain mutable record whose public fields are all set in the constructor except highlighted,
 * which starts null and is set separately.
 */
package app.dictionary2;

/**
 * One rendered article of a lookup: its headword, the id of its element in the page, its HTML and
 * the dictionary it comes from.
 */
public class SearchResult {
	public String title;
	public String url;
	public String html;
	/**
	 * The plain text of a hidden (popup) result.
	 */
	public String highlighted = null;
	public long dictId;
	public String dictName;

	public SearchResult(String title, String url, String html, long dictId, String dictName) {
		this.title = title;
		this.url = url;
		this.html = html;
		this.dictId = dictId;
		this.dictName = dictName;
	}
}
