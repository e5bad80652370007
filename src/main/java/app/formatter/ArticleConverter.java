/*
 * Converts XML dictionary-article markup into HTML by pulling one parser event at a time. Each
 * event is read by a fresh EventHandler that appends HTML to a shared builder and stores the event
 * type in a shared IntHolder, which createResult checks to stop at the end of the document. State
 * that spans events lives in the converter's fields: def nesting depth, sense counters, example
 * attribution, the pending media location, consecutive br tags and the word separator. If anything
 * throws, the raw input text is returned unchanged.
 */
package app.formatter;

import app.sync.IntHolder;
import app.task.NullTask;
import app.task.StringTask;
import java.io.IOException;
import java.io.StringReader;
import app.xml.XmlHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArticleConverter extends StringTask {

	private final String text;
	/**
	 * Number of def elements currently open: raised on each def start tag and lowered on its end
	 * tag.
	 */
	private int defDepth = 0;
	/**
	 * Number of the last depth-2 def. It is reset by any start tag seen while no def is open, so
	 * numbering restarts for each top-level def.
	 */
	private int numIndex = 0;
	/**
	 * Letter counter for depth-3 defs. It is reset by any start tag seen at depth 1, so the next
	 * numbered sense starts again at 'a'.
	 */
	private int letterIndex = 0;
	/**
	 * Set from the attributes of the most recent ex start tag and written as an attribution when
	 * that ex closes.
	 */
	private String author = null;
	private String source = null;
	/**
	 * lctn attribute of the rref being read, or null. Its end tag reads it and then clears it.
	 */
	private String mediaLocation = null;
	/**
	 * Counts br start tags in a row. Any other start tag resets it, but text and end tags do not.
	 */
	private int brCount = 0;
	/**
	 * Words already written in the current wordgroup, used to decide when to add a comma.
	 */
	private int wordIndex = 0;

	public ArticleConverter(String text) {
		this.text = text;
	}

	/**
	 * Replaces the five XML-special characters with entities so the value can sit inside a
	 * double-quoted attribute; for example a"b becomes a&quot;b.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	@Override
	public Object createResult() {
		try {
			StringBuilder builder = new StringBuilder();
			// Starts at -1, which is not a parser event type; the loop overwrites it after every
			// handler run.
			IntHolder holder = new IntHolder(-1);
			XmlPullParser parser = XmlHelper.newParser();
			parser.setInput(new StringReader(this.text));

			// one parser event per handler run, until the end of the document (1)
			do {
				(new ArticleConverter.EventHandler(holder, parser, builder)).call();
			} while(holder.getValue() != 1);

			return builder.toString();
		} catch (Exception e) {
			// On a parse or I/O failure the unconverted text is returned, so callers always get a
			// string back.
			e.printStackTrace();
			return text;
		}
	}

	private class EventHandler extends NullTask {

		private final IntHolder holder;
		private final XmlPullParser parser;
		private final StringBuilder result;

		public EventHandler(IntHolder holder, XmlPullParser parser, StringBuilder result) {
			this.holder = holder;
			this.parser = parser;
			this.result = result;
		}

		@Override
		public void process() throws IOException, XmlPullParserException {
			// The event type is stored before any branching, so the loop in createResult sees
			// END_DOCUMENT (1) after the last event.
			holder.setValue(parser.next());
			String name;
			// 2: start tag, 3: end tag, 4: text
			if (holder.getValue() == 2) {
				name = parser.getName();
				// These resets run before def handling raises defDepth, so they see the depth that
				// was open before this tag.
				if (defDepth == 0) {
					numIndex = 0;
				}

				if (defDepth == 1) {
					letterIndex = 0;
				}

				if ("br".equalsIgnoreCase(name)) {
					++brCount;
				} else {
					brCount = 0;
				}

				// The ar start tag only opens a div, at the end of this branch; every other tag
				// returns from inside this block.
				if (!"ar".equalsIgnoreCase(name)) {
					if ("k".equalsIgnoreCase(name)) {
						result.append("<div>");
						result.append(TextFormatter.titleSpanStart());
					} else if ("opt".equalsIgnoreCase(name)) {
						result.append("<span style=\"color: gray;\">");
					} else if ("def".equalsIgnoreCase(name)) {
						// defDepth is raised before the checks below, so the outermost def gets no
						// marker, depth 2 gets a red number and depth 3 gets a brown letter.
						++defDepth;
						result.append("<div class='article_translation' style=\"margin: 3px;\">");
						if (defDepth == 2) {
							++numIndex;
							result.append("<span style=\"font-weight: bold; color: red;\">");
							result.append(numIndex);
							result.append(". </span>");
						}

						if (defDepth == 3) {
							++letterIndex;
							result.append("&nbsp;&nbsp;<span style=\"font-weight: bold; color: brown;\">");
							// 96 plus the counter gives lowercase letters: 1 becomes 'a', 2
							// becomes 'b'.
							result.append((char) (96 + letterIndex));
							result.append(". </span>");
						}

						// Attribute values come from the input, so they are escaped before being
						// written into HTML text.
						String comment = parser.getAttributeValue(null, "cmt");
						if (comment != null) {
							result.append(" <span style=\"color: gray;\">(").append(XmlHelper.escapeText(comment)).append(
									")</span> ");
						}

						String frequency = parser.getAttributeValue(null, "freq");
						if (frequency != null) {
							result.append(" <span style=\"color: gray;\">(Freq. ").append(XmlHelper.escapeText(frequency)).append(
									")</span> ");
						}
					} else if ("deftext".equalsIgnoreCase(name)) {
						result.append("<span>");
					} else if ("gr".equalsIgnoreCase(name)) {
						result.append("<span style=\"color: blue;\">");
					} else if ("tr".equalsIgnoreCase(name)) {
						result.append("<span class='article_transcription'>");
					} else if ("ex".equalsIgnoreCase(name)) {
						result.append("<div class='article_example'>");
						author = parser.getAttributeValue(null, "author");
						source = parser.getAttributeValue(null, "source");
					} else if ("ex_orig".equalsIgnoreCase(name)) {
						result.append("&nbsp;&nbsp;\u2022 <span class='article_example_original'>");
					} else if ("ex_tran".equalsIgnoreCase(name)) {
						result.append(" <span class='article_example_translation'>");
					} else if ("mrkd".equalsIgnoreCase(name)) {
						result.append("<span style=\"background-color: lightgray;\">");
					} else if ("pos".equalsIgnoreCase(name)) {
						result.append("<span style=\"color: blue;\">");
					} else if ("c".equalsIgnoreCase(name)) {
						// The c element's own c attribute is used as a CSS color; it defaults to
						// black and is escaped because it goes inside a style attribute.
						String color = parser.getAttributeValue(null, "c");
						if (color == null) {
							color = "black";
						}

						result.append("<span style=\"color: ").append(escapeAttribute(color)).append(";\">");
					} else if ("dtrn".equalsIgnoreCase(name)) {
						result.append("<span class='article_translation_direct'>");
					} else if ("co".equalsIgnoreCase(name)) {
						result.append("<span class='article_comment'>");
					} else if ("abr".equalsIgnoreCase(name)) {
						result.append("<span>");
					} else if ("kref".equalsIgnoreCase(name)) {
						result.append("{");
					} else if ("iref".equalsIgnoreCase(name)) {
						String href = parser.getAttributeValue(null, "href");
						result.append(" <a href=\"");
						if (href != null) {
							result.append(escapeAttribute(href));
						} else {
							result.append(href);
						}
						result.append("\">");
					} else if ("rref".equalsIgnoreCase(name)) {
						// Without lctn, the content is wrapped in a multimedia element. With lctn,
						// the content goes in a span and the location is written when the tag
						// closes.
						String location = parser.getAttributeValue(null, "lctn");
						mediaLocation = location;
						if (location == null) {
							result.append("<multimedia>");
						} else {
							result.append("<span>");
						}
					} else if ("img".equalsIgnoreCase(name)) {
						result.append("<multimedia>");
						String src = parser.getAttributeValue(null, "src");
						if (src != null) {
							result.append(XmlHelper.escapeText(src));
						} else {
							result.append(src);
						}
					} else if ("blockquote".equalsIgnoreCase(name)) {
						result.append("<span>");
					} else if (!"categ".equalsIgnoreCase(name)) {
						if ("br".equalsIgnoreCase(name)) {
							result.append("<div>");
							// Each br opens a div that its end tag closes. The second br in a row
							// also adds a <br> as a blank line.
							if (brCount == 2) {
								result.append("<br>");
							}
						} else if ("wordgroup".equalsIgnoreCase(name)) {
							// A wordgroup becomes a parenthesised list with each word in braces;
							// the words a and b become " ({a}, {b}) ".
							result.append(" (");
							wordIndex = 0;
						} else if ("word".equalsIgnoreCase(name)) {
							if (wordIndex++ != 0) {
								result.append(", ");
							}

							result.append("{");
						} else if ("type".equalsIgnoreCase(name)) {
							result.append("<span style=\"color: blue;\">");
						} else if ("gloss".equalsIgnoreCase(name)) {
							result.append("<span>");
						} else {
							// Tags not listed above are copied as they are, with their attributes.
							result.append("<");
							result.append(name);
							result.append(XmlHelper.formatAttributes(parser));
							result.append(">");
						}
					} else {
						result.append("<div>");
					}

					return;
				}

				result.append("<div>");
				return;
			}

			if (holder.getValue() == 3) {
				name = parser.getName();
				// Closing groups that return early emit their own closing markup. ar, k, ex, categ
				// and br fall through to the shared </div> at the end.
				if (!"ar".equalsIgnoreCase(name)) {
					if (!"k".equalsIgnoreCase(name)) {
						if ("opt".equalsIgnoreCase(name)) {
							result.append("</span>");
							return;
						} else if ("def".equalsIgnoreCase(name)) {
							result.append("</div>");
							--defDepth;
							return;
						} else if (!"deftext".equalsIgnoreCase(name) && !"gr".equalsIgnoreCase(name) && !"tr".equalsIgnoreCase(
								name)) {
							if ("ex".equalsIgnoreCase(name)) {
								// Writes "[author, source]" in green, leaving out whichever part
								// is null; the comma only appears when both are present.
								if (author != null || source != null) {
									result.append(" [<span style=\"color: green;\">");
									if (author != null) {
										result.append(XmlHelper.escapeText(author));
									}

									if (author != null && source != null) {
										result.append(", ");
									}

									if (source != null) {
										result.append(XmlHelper.escapeText(source));
									}

									result.append("</span>]");
								}
							} else if (!"ex_orig".equalsIgnoreCase(name) && !"ex_tran".equalsIgnoreCase(
									name) && !"mrkd".equalsIgnoreCase(name) && !"pos".equalsIgnoreCase(name) && !"c".equalsIgnoreCase(
									name) && !"dtrn".equalsIgnoreCase(name) && !"co".equalsIgnoreCase(name) && !"abr".equalsIgnoreCase(
									name)) {
								if ("kref".equalsIgnoreCase(name)) {
									result.append("}");
									return;
								} else if ("iref".equalsIgnoreCase(name)) {
									result.append("</a> ");
									return;
								} else if ("rref".equalsIgnoreCase(name)) {
									// Mirrors the rref start tag: it closes the multimedia
									// element, or it writes the stored location inside its own
									// multimedia element and closes the span.
									if (mediaLocation == null) {
										result.append("</multimedia>");
									} else {
										result.append("&nbsp;");
										result.append("<multimedia>");
										result.append(XmlHelper.escapeText(mediaLocation));
										result.append("</multimedia>");
										result.append("</span>");
									}

									mediaLocation = null;
									return;
								} else if ("img".equalsIgnoreCase(name)) {
									result.append("</multimedia>");
									return;
								} else if ("blockquote".equalsIgnoreCase(name)) {
									result.append("</span>");
									return;
								} else if (!"categ".equalsIgnoreCase(name) && !"br".equalsIgnoreCase(name)) {
									if ("wordgroup".equalsIgnoreCase(name)) {
										result.append(") ");
									} else if ("word".equalsIgnoreCase(name)) {
										result.append("}");
									} else if ("type".equalsIgnoreCase(name)) {
										result.append("</span>: ");
									} else if (!"gloss".equalsIgnoreCase(name)) {
										// Closes a tag that was copied as it was on its start tag.
										result.append("</");
										result.append(name);
										result.append(">");
									} else {
										result.append("</span>");
									}
									return;
								}
							} else {
								result.append("</span>");
								return;
							}
						} else {
							result.append("</span>");
							return;
						}
					} else {
						result.append(TextFormatter.spanEnd());
					}
				}

				result.append("</div>");
				return;
			}

			if (holder.getValue() == 4) {
				// Character data is escaped so text like < in the article cannot become markup.
				result.append(XmlHelper.escapeText(parser.getText()));
			}
		}
	}

}
