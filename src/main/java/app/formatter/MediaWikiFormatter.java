/*
 * Turns each MediaWiki entry into HTML, using what XmlImporter.extractHtml returns or else
 * rendering the entry with WikiMarkupRenderer.renderPage, then joins the entries with <br>; the
 * title is ignored.
 */
package app.formatter;

import app.archive.WikiMarkupRenderer;
import app.importer.XmlImporter;

/**
 * MediaWikiFormatter converter for MediaWiki dictionaries.
 *
 */
public class MediaWikiFormatter extends TextFormatter {

    @Override public String format(String title, String[] text) {

        String[] result = new String[text.length];

        for (int i = 0; i < text.length; i++) {
            String item = text[i];
            String str = XmlImporter.extractHtml(item);

            // A null result falls back to rendering the raw entry as markup.
            if (str == null) {
                str = WikiMarkupRenderer.renderPage(item);
            }

            if (i != text.length - 1) {
                str += "<br>";
            }

            result[i] = str;
        }

        // Each entry but the last already ends with its break.
        return String.join("", result);
    }

    @Override public String getName() {
        return "MediaWiki";
    }
}
