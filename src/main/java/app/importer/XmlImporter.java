/*
 * Imports a MediaWiki-style XML dump, optionally bzip2-compressed, with a pull parser. importFile
 * passes the events one at a time to handleXmlEvent. It collects the contents of title and text
 * elements into buffers and, at each page end tag, adds one entry keyed by the lowercased title.
 * Progress is measured in raw file bytes, read through the counting stream that wraps the file
 * before any decompression.
 */
package app.importer;

import app.archive.WikiMarkupRenderer;

import app.core.Platform;

import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryOptions;

import app.formatter.MediaWikiFormatter;

import app.util.AppUtils;
import app.util.CountingInputStream;
import app.util.EventLogger;

import app.xml.XmlHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlImporter extends AbstractImporter {
	/**
	 * Counting-stream position at the previous progress report, so each report adds only the bytes
	 * read since then.
	 */
	public long lastReported = 0;
	public int pageCount = 0;
	public boolean inTitle = false;
	public boolean inText = false;
	public int state;
	public StringBuilder titleBuffer;
	public StringBuilder textBuffer;

	public XmlImporter(String directory, String fileName, AbstractWriter cache, boolean withDatabase,
			EventLogger monitor) {
		super(directory, fileName, cache, withDatabase, monitor);
	}

	public static final Pattern htmlPattern = Pattern.compile("^<html>(.*?)</html>$",
			Pattern.DOTALL + Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);

	/**
	 * Returns the content of a string that is wholly one html element, matched case-insensitively
	 * and across lines, or null otherwise.
	 */
	public static String extractHtml(String text) {
		Matcher m = htmlPattern.matcher(text);
		return m.matches() ? m.group(1) : null;
	}

	/**
	 * Handles the current event, then moves state on with next(), so each call consumes one event.
	 */
	public final void handleXmlEvent(boolean renderHTML, XmlPullParser xpp, CountingInputStream cs)
			throws IOException, XmlPullParserException {
		String tag;
		switch (state) {
		case 2: // start tag
			tag = xpp.getName();
			if ("title".equalsIgnoreCase(tag)) {
				inTitle = true;
				// Each start tag resets its buffer, so a page uses the last title and text seen
				// before its end tag.
				titleBuffer = new StringBuilder();
			}
			if ("text".equalsIgnoreCase(tag)) {
				inText = true;
				textBuffer = new StringBuilder();
			}
			break;
		case 3: // end tag
			tag = xpp.getName();
			if ("title".equalsIgnoreCase(tag)) {
				inTitle = false;
			}
			if ("text".equalsIgnoreCase(tag)) {
				inText = false;
			}
			if ("page".equalsIgnoreCase(tag)) {
				try {
					String title = titleBuffer.toString();
					String text = textBuffer.toString();
					String article;
					// With renderHTML the wiki markup is rendered and wrapped as HTML, and a null
					// render skips the page without counting it. Otherwise the article is the
					// title, a CRLF, then the raw text.
					if (renderHTML) {
						String body = WikiMarkupRenderer.renderArticle(title, text, true);
						article = (body == null ? null : ("<html>" + body + "</html>"));
					} else {
						article = title + "\r\n" + text;
					}
					if (article != null) {
						// The title is lowercased with the JVM default locale.
						cache.addEntry(title.toLowerCase(), article);
						// Progress is reported on the 1st, 101st, 201st... added page, as the
						// bytes read since the last report; forcing the update also checks
						// cancellation.
						if (pageCount++ % 100 == 0) {
							long d = cs.getCount() - lastReported;
							lastReported = cs.getCount();
							advanceProgress((int) d, true);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure is rethrown unchecked, and importFile turns it into failWith.
					throw new RuntimeException(ex);
				}
			}
			break;
		case 4: // text
			String text = xpp.getText();
			if (inTitle) {
				titleBuffer.append(text);
			}
			if (inText) {
				textBuffer.append(text);
			}
			break;
		}
		state = xpp.next();
	}

	public String importFile(File toImport, DictionaryOptions info, boolean renderHTML) {
		if (tryBegin()) {
			return null;
		}
		CountingInputStream cs = null;
		try {
			this.title = info.label;
			this.description = info.description;
			this.locale = info.locale;
			this.sortLocale = info.collatorLocale;
			cs = new CountingInputStream(new FileInputStream(toImport));
			setTotal(Math.max(1, toImport.length()));
			advanceProgress(0, true);
			// The buffers start empty, so a page end that comes before any title or text yields
			// empty strings instead of a null dereference.
			titleBuffer = new StringBuilder();
			textBuffer = new StringBuilder();
			XmlPullParser xpp = XmlHelper.newParser();
			InputStream input = cs;
			if (toImport.getName().toLowerCase().endsWith(".bz2")) {
				input = AppUtils.wrapBzip2Input(input);
			}
			xpp.setInput(input, "UTF-8");
			state = xpp.getEventType();
			while (true) {
				// 1: end of document
				if (state == 1) {
					break;
				}
				handleXmlEvent(renderHTML, xpp, cs);
			}
			articleCount = pageCount;
			outputFormat = new MediaWikiFormatter().getName();
			return writeDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return failWith(Platform.describeThrowable(ex));
		} finally {
			// The dump is closed on every path.
			if (cs != null) try { cs.close(); } catch (Exception e) { }
		}
	}
}
