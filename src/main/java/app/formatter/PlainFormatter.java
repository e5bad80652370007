/*
 * Formats articles for the "Plain" name by passing the text to joinPlain; the title is ignored.
 */
package app.formatter;

/**
 * PlainFormatter implementation of TextFormatter class.
 *
 */
public class PlainFormatter extends TextFormatter {

    @Override public String format(String title, String[] text) {
        return joinPlain(text);
    }

    @Override public String getName() {
        return "Plain";
    }

}
