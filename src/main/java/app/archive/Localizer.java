/*
 * Thin pass-throughs for page text: localize hands back its argument as it is, while the two
 * escapes delegate to TextFormatter and DslConverter, so each keeps that formatter's own handling.
 */
package app.archive;

import app.formatter.DslConverter;
import app.formatter.TextFormatter;

/**
 * UI strings and text placed in pages. The app ships no translations, so a string is shown as
 * written.
 */
public class Localizer {

	public static String localize(String text) {
		return text;
	}

	/**
	 * Plain article text as HTML, line breaks as {@code <br>}.
	 */
	public static String escape(String text) {
		return TextFormatter.escapeHtml(text);
	}

	/**
	 * Text as HTML that keeps its line breaks, as inside a textarea.
	 */
	public static String escapeHtml(String text) {
		return DslConverter.escapeHtml(text);
	}
}
