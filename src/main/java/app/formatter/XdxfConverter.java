/*
 * Converts each input line on its own through ArticleConverter's XML-to-HTML conversion, then
 * joins the results using TextFormatter's break-joining helper.
 */
package app.formatter;

public class XdxfConverter extends TextFormatter {

	@Override
	public String format(String htmlHead, String[] lines) {
		int length = lines.length;
		String[] processed = new String[length];

        for(int i = 0; i < length; i++) {
            processed[i] = convertText(lines[i]);
		}

		return TextFormatter.joinWithBreaks(processed);
	}

	@Override
	public String getName() {
		return "XDXF";
	}

	public static String convertText(String text) {
		return (new ArticleConverter(text)).callForString();
	}

}
