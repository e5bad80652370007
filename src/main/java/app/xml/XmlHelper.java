/*
 * Creates pull parsers from the platform factory and writes the current start tag's attributes
 * back out as text, escaped with DslConverter's HTML escaping.
 */
package app.xml;

import app.formatter.DslConverter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The XML pull parser (the platform's org.xmlpull.v1) and the escaping its users need.
 */
public class XmlHelper {

	public static XmlPullParser newParser() throws XmlPullParserException {
		// A new factory and parser on every call, so no parser is shared between callers.
		return XmlPullParserFactory.newInstance().newPullParser();
	}

	/**
	 * Text or an attribute value made safe inside HTML.
	 */
	public static String escapeText(String text) {
		return DslConverter.escapeHtml(text);
	}

	/**
	 * The attributes of the current start tag, each as {@code  name="value"}, to write the tag out again.
	 */
	public static String formatAttributes(XmlPullParser parser) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// Each pair starts with a space so the result can follow the tag name directly; a tag
			// without attributes gives an empty string.
			sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
				.append(escapeText(parser.getAttributeValue(i))).append('"');
		}
		return sb.toString();
	}
}
