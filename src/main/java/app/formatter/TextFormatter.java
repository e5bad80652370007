/*
 * Base type for turning an article's title and text entries into one HTML string, plus shared
 * helpers that subclasses call. Subclasses implement format and getName, and forName matches a
 * dictionary's format name against each formatter's getName. Entries are joined with <br>; plain
 * text is escaped through Localizer.escape, while text that already holds tags is kept as is.
 * formatterCache is static state shared by every caller of forName.
 */
package app.formatter;

import app.archive.Localizer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextFormatter allows you to format text to a readable format for the user.
 *
 */
public abstract class TextFormatter {

    /**
     * Holds StarDict formatters keyed by their full name; forName adds entries and nothing removes
     * them.
     */
    public static final HashMap<String, TextFormatter> formatterCache = new HashMap<>(4);
    /**
     * Matches an opening or closing tag that starts with a letter, such as <b>, </div> or <a
     * href=x>; "a < b" does not match.
     */
    public static final Pattern tagPattern = Pattern.compile(
            "</?[a-z][a-z0-9]*[^<>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Groups 1, 2 and 3 are the opening tag, the link text and </a>; the lazy middle stops at the
     * first closing tag.
     */
    public static final Pattern anchorPattern = Pattern.compile("(<a[^>]*>)(.*?)(</a>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

    public abstract String format(String title, String[] text);

    public abstract String getName();

    /**
     * A single entry comes back unchanged and an empty array gives an empty string; ["a","b","c"]
     * gives a<br>b<br>c.
     */
    public static String joinWithBreaks(String[] resultBuf) {
        if (resultBuf.length == 1) {
            return resultBuf[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resultBuf.length; i++) {
            final String s = resultBuf[i];
            sb.append(s);
            if (i != resultBuf.length - 1) {
                sb.append("<br>");
            }
        }
        return sb.toString();
    }

    public static String[] escapeAll(String[] resultBuf) {
        String[] escaped = new String[resultBuf.length];
        for (int i = 0; i < resultBuf.length; i++) {
            escaped[i] = Localizer.escape(resultBuf[i]);
        }
        return escaped;
    }

    /**
     * Letters, digits, braces and spaces are kept, a newline becomes <br> and a tab two &nbsp;;
     * every other character becomes a named or numeric entity, so '.' becomes &#46; and '\r'
     * becomes &#13;.
     */
    public static String escapeHtml(String text) {
        // creating html view:
        StringBuilder sb = new StringBuilder(2 * text.length());
        for (int ii = 0; ii < text.length(); ++ii) {
            final char chr = text.charAt(ii);
            if (chr == '{' || Character.isLetterOrDigit(chr) || chr == '}') {
                sb.append(chr);
            } else if (Character.isWhitespace(chr)) {
                switch (chr) {
                case ' ':
                    sb.append(' ');
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                case '\t':
                    sb.append("&nbsp;&nbsp;");
                    break;
                default:
                    sb.append("&#").append((int) chr).append(';');
                }
            } else {
                switch (chr) {
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#039;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\\':
                    sb.append("&#092;");
                    break;
                default:
                    sb.append("&#").append((int) chr).append(';');
                    break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Pulls the letters, digits and apostrophes touching a link on either side into its text, so
     * "un<a href=x>do</a>ne" becomes "<a href=x>undone</a>".
     */
    public static String expandAnchorText(String data) {
        try {
            StringBuilder result = new StringBuilder();
            int index = 0;
            Matcher m = anchorPattern.matcher(data);
            while (m.find(index)) {
                int start = m.start();
                int end = m.end();
                // extend the link over the word characters adjoining it on both sides

                int beforeCount = 1;
                while (start - beforeCount >= 0 && (Character.isLetterOrDigit(data.charAt(start - beforeCount))
                        || data.charAt(start - beforeCount) == '\'')) {
                    beforeCount++;
                }
                // The loop stops one step past the last matching character; for "un" before the
                // link it ends at 3 and drops to 2.
                beforeCount--;

                int afterCount = 0;
                while (end + afterCount < data.length() && (Character.isLetterOrDigit(data.charAt(end + afterCount))
                        || data.charAt(end + afterCount) == '\'')) {
                    afterCount++;
                }
                // Copies the unchanged text between the previous link and the widened start.
                result.append(data, index, start - beforeCount);
                result.append(m.group(1)).append(data, start - beforeCount, start).append(m.group(2))
                        .append(data, end, end + afterCount).append(m.group(3));
                // The next search starts after the absorbed trailing characters.
                index = end + afterCount;
            }
            result.append(data.substring(index));
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    public static String spanEnd() {
        return "</span>";
    }

    public static String titleSpanStart() {
        return "<span class='article_title'>";
    }

    /**
     * One entry with a tag is enough to leave every entry unescaped; an empty array yields an
     * empty string.
     */
    public static String joinPlain(String[] resultBuf) {
        boolean withTags = false;
        for (String s : resultBuf) {
            Matcher m = tagPattern.matcher(s);
            // Once set, withTags stays true, since the else branch only runs while it is still
            // false.
            if (withTags || m.find()) {
                withTags = true;
            } else {
                withTags = false;
            }
        }

        // Text that already contains HTML tags is joined as is,
        // plain text is escaped first
        if (withTags) {
            return joinWithBreaks(resultBuf);
        } else {
            return joinWithBreaks(escapeAll(resultBuf));
        }
    }

    /**
     * Wraps the title in a span with class article_title.
     */
    public static String wrapTitle(final String title) {
        return titleSpanStart() + title + spanEnd();
    }

    /**
     * Returns the formatter for the given name.
     *
     * @param name Name of the formatter. Should be one from names, used in dictionaries.
     *
     * @return TextFormatter implementation.
     */
    public static TextFormatter forName(String name) {
        // Each check builds a fresh instance just to read its name; only StarDict formatters are
        // cached. A null name makes the first equals call throw NullPointerException.
        TextFormatter plain = new PlainFormatter();
        if (name.equals(plain.getName())) {
            return plain;
        }
        // DictFormat articles are handled by the plain formatter
        if (name.equals(new DictFormat().getName())) {
            return plain;
        }
        TextFormatter formatter = new DictdFormat();
        if (name.equals(formatter.getName())) {
            return formatter;
        }
        // Every name with this prefix ends here, before the XDXF, DSL and MediaWiki checks; the
        // string constructor reads the type from the tenth character.
        if (name.startsWith("StarDict")) {
            formatter = formatterCache.get(name);
            if (formatter == null) {
                formatter = new StarDictFormatter(name);
                formatterCache.put(name, formatter);
            }
            return formatter;
        }
        formatter = new XdxfConverter();
        if (name.equals(formatter.getName())) {
            return formatter;
        }
        formatter = new DslConverter();
        if (name.equals(formatter.getName())) {
            return formatter;
        }
        formatter = new MediaWikiFormatter();
        if (name.equals(formatter.getName())) {
            return formatter;
        }
        // unknown names fall back to the plain formatter
        return plain;
    }
}
