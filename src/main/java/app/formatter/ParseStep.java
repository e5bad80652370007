/*
 * Handles one XML pull-parser event per call and writes its HTML into a buffer shared with the
 * owning ParseTask. The event type goes into the shared IntHolder so ParseTask can keep creating
 * steps until the document ends. Known start and end tags become spans, anchors, braces or
 * formatting tags. Unknown tags are dropped while their text is kept, and text is escaped with its
 * line breaks turned into <br>. Inside a url tag, text goes raw into the task's url buffer instead
 * and is emitted as a link when the tag closes.
 */
package app.formatter;

import app.sync.IntHolder;
import app.task.NullTask;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseStep extends NullTask {
	/**
	 * Tags copied through under their name as written.
	 */
	private static final HashSet<String> formattingTags = new HashSet<String>(
		Arrays.asList("div", "b", "i", "u", "sub", "sup"));
	private final ParseTask task;
	private final IntHolder count;
	private final XmlPullParser p;
	private final StringBuilder sb;

	public ParseStep(ParseTask task, IntHolder count,
			XmlPullParser p, StringBuilder sb) {
		this.task = task;
		this.count = count;
		this.p = p;
		this.sb = sb;
	}

	@Override
	public void process() throws IOException, XmlPullParserException {
		// The codes 2, 3 and 4 are the XmlPullParser constants START_TAG, END_TAG and TEXT.
		for (int i=0; i<1; i++) {
			count.setValue(p.next());
			if (count.getValue()==2) { // start tag
				String name = p.getName();
				if ("k".equalsIgnoreCase(name)) {
					sb.append(TextFormatter.titleSpanStart());
				} else if ("c".equalsIgnoreCase(name)) {
					// Reads the c attribute that convert built from [c color]; a bare [c] has none
					// and is colored black.
					String color = p.getAttributeValue(null, "c");
					sb.append("<span style=\"color: ")
					.append(color!=null ? DslConverter.escapeHtml(color) : "black")
					.append(";\">");
				} else if ("s".equalsIgnoreCase(name)) {
					sb.append("<").append("multimedia").append(">");
				} else if ("ref".equalsIgnoreCase(name)) {
					sb.append("{");
				} else if ("url".equalsIgnoreCase(name)) {
					ParseTask.setInUrl(task, true);
					ParseTask.setUrlText(task, new StringBuilder());
				} else if ("trn".equalsIgnoreCase(name)) {
					sb.append("<span class='article_translation'>");
				} else if ("t".equalsIgnoreCase(name)) {
					sb.append("<span class='article_transcription'>");
				} else if ("ex".equalsIgnoreCase(name)) {
					sb.append("<span class='article_example'>");
				} else if ("com".equalsIgnoreCase(name)) {
					sb.append("<span class='article_comment'>");
				} else if ("p".equalsIgnoreCase(name)) {
					sb.append("<span style=\"color: blue;\">");
				} else if (formattingTags.contains(name.toLowerCase())) {
					sb.append("<").append(name).append(">");
				}
			} else if (count.getValue()==3) { // end tag
				String name = p.getName();
				if ("k".equalsIgnoreCase(name)) {
					sb.append(TextFormatter.spanEnd());
				} else if ("c".equalsIgnoreCase(name)) {
					sb.append("</span>");
				} else if ("s".equalsIgnoreCase(name)) {
					sb.append("</").append("multimedia").append(">");
				} else if ("ref".equalsIgnoreCase(name)) {
					sb.append("}");
				} else if ("url".equalsIgnoreCase(name)) {
					ParseTask.setInUrl(task, false);
					if (ParseTask.getUrlText(task)!=null) {
						String str = DslConverter.escapeHtml(ParseTask.getUrlText(task).toString());
						sb.append("<a href=\"").append(str).append("\">").append(str).append("</a>");
						ParseTask.setUrlText(task, null);
					}
				} else if ("trn".equalsIgnoreCase(name) ||
					"t".equalsIgnoreCase(name) ||
					"ex".equalsIgnoreCase(name) ||
					"com".equalsIgnoreCase(name) ||
					"p".equalsIgnoreCase(name)) {
					sb.append("</span>");
				} else if (formattingTags.contains(name.toLowerCase())) {
					sb.append("</").append(name).append(">");
				}
			} else if (count.getValue()==4) { // text
				String text = p.getText();
				StringBuilder t = ParseTask.isInUrl(task) ?
					ParseTask.getUrlText(task) : sb;
				t.append(
						ParseTask.isInUrl(task) ? text : DslConverter.escapeAndBreak(text));
			}
		}
	}
}
