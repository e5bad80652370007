/*
 * Turns the XML built by DslConverter into HTML by running one ParseStep per parser event until
 * event value 1, END_DOCUMENT, is seen. The inUrl flag and urlText buffer carry url-tag state
 * between steps and are reached through the static accessors.
 */
package app.formatter;

import app.sync.IntHolder;
import app.task.StringTask;
import java.io.StringReader;
import app.xml.XmlHelper;
import org.xmlpull.v1.XmlPullParser;

public class ParseTask extends StringTask {
	private final String source;
	public ParseTask(String source) {
		this.source = source;
	}
	public boolean inUrl = false;
	public StringBuilder urlText = null;

	public static boolean isInUrl(ParseTask task) {
		return task.inUrl;
	}

	public static boolean setInUrl(ParseTask task, boolean inUrl) {
		task.inUrl = inUrl;
		return inUrl;
	}

	public static StringBuilder getUrlText(ParseTask task) {
		return task.urlText;
	}

	public static StringBuilder setUrlText(ParseTask task, StringBuilder urlText) {
		task.urlText = urlText;
		return urlText;
	}

	@Override
	public Object createResult() {
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			IntHolder count = new IntHolder(-1);
			XmlPullParser p = XmlHelper.newParser();
			p.setInput(new StringReader(source));
			// step through the events until the end of the document
			do {
				new ParseStep(this, count, p, sb).call();
			} while (count.getValue()!=1);
			// Empty output, or any exception such as one from malformed XML, leaves the result
			// null, which makes convert fall back.
			if (sb.length()!=0) {
				result = sb.toString();
			}
		} catch(Exception ignored) {
		}
		return result;
	}
}
