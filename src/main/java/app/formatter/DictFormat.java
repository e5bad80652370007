/*
 * Passes entries through escapeAll, then joinWithBreaks, and reports its name as DICT.
 */
package app.formatter;

public class DictFormat extends TextFormatter {

    @Override
    public String format(String name,String[] entries) {
		return joinWithBreaks(escapeAll(entries));
    }

    @Override
    public String getName() {
		return "DICT";
    }
}
