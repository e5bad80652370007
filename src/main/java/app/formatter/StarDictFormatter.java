/*
 * Formats StarDict article data as HTML, choosing the treatment by a one-character type code kept
 * in _type. TextFormatter.forName builds one instance per "StarDict-" name and caches it, so the
 * lazily created XdxfConverter delegate is reused across calls for that name. Type '0' articles
 * hold several typed parts; each part is formatted by a fresh StarDictFormatter for its own code,
 * and the outputs are joined with <br>.
 */
package app.formatter;

import app.archive.Localizer;
import app.archive.WikiMarkupRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StarDictFormatter formatter for StarDict dictionaries.
 *
 */
public class StarDictFormatter extends TextFormatter {

    /**
     * Group 1 is the tag name and group 2 the src value in either quote style, so <img
     * src="a.png"> gives a.png.
     */
    public final static Pattern mediaPattern = Pattern.compile(
            "<(img|snd|vdo|att)[^>]*?src=[\"'](.+?)[\"'][^>]*?>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Group 1 is the text of one CDATA section; the lazy match stops at the first ]]>.
     */
    public final static Pattern cdataPattern = Pattern.compile(
            "<!\\[CDATA\\[(.+?)\\]\\]>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    public int _type;
    /**
     * Created on first use by the 'n' and 'x' branches, then kept.
     */
    public XdxfConverter _delegate;

    /**
     * Reads the character right after the nine-character "StarDict-" prefix, so "StarDict-h" gives
     * type 'h'; a name shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    public StarDictFormatter(String proposedFmt) {
        _type = proposedFmt.substring(9).charAt(0);
    }

    public StarDictFormatter(int fmt) {
        _type = fmt;
    }

    @Override public String format(String title, String[] text) {
        StringBuilder sb;
        switch (_type) {
        case 'm':
        case 'l':
            return joinPlain(text);
        case 't':
        case 'y':
            return joinWithBreaks(escapeAll(text));
        case 'n':
            if (_delegate == null) {
                _delegate = new XdxfConverter();
            }
            return _delegate.format(title, wrapEach(text));
        case 'k':
            sb = new StringBuilder();
            for (int i = 0, size = text.length; i < size; i++) {
                String s = text[i];
                List<String> list = new ArrayList<>(4);
                Matcher m = cdataPattern.matcher(s);
                // The matcher scans the original entry, so reassigning s does not affect it; with
                // title "cat", "<![CDATA[cat]]><![CDATA[small feline]]>" keeps only "small
                // feline".
                while (m.find()) {
                    s = m.group(1);
                    if (!title.equals(s)) {
                        list.add(s);
                    }
                }
                // Kept sections go through Localizer.escape and are separated by <br>; an entry
                // with none still gets the separator below.
                for (int j = 0, jsize = list.size(); j < jsize; j++) {
                    sb.append(Localizer.escape(list.get(j)));
                    if (j != jsize - 1) {
                        sb.append("<br>");
                    }
                }
                // there are more than one chunk of data
                if (i != size - 1) {
                    sb.append("<br>");
                }
            }
            return sb.toString();
        case 'x':
            if (_delegate == null) {
                _delegate = new XdxfConverter();
            }
            return _delegate.format(title, wrapEach(text));
        case 'h':
        case 'g':
            sb = new StringBuilder();
            for (int idx = 0; idx < text.length; idx++) {
                String chunk = text[idx];
                Matcher mm = mediaPattern.matcher(chunk);
                StringBuilder sb2 = new StringBuilder();
                int index = 0;
                // Copies the text between matches and swaps each media tag for its trimmed src, so
                // <img src=" a.png "> becomes <multimedia>a.png</multimedia>.
                while (mm.find()) {
                    sb2.append(chunk, index, mm.start());
                    sb2.append("<multimedia>").append(mm.group(2).trim())
                            .append("</multimedia>");
                    index = mm.end();
                }
                sb.append(sb2.append(chunk.substring(index)));
                if (idx != text.length - 1) {
                    sb.append("<br>");
                }
            }
            return expandAnchorText(sb.toString());

        case 'w':
            String[] result = new String[text.length];
            for (int i = 0; i < text.length; i++) {
                String str = WikiMarkupRenderer.renderArticle(title, text[i], false);

                if (i != text.length - 1) {
                    str += "<br>";
                }
                result[i] = str;
            }
            // Each entry but the last already ends with its break.
            return String.join("", result);
        case 'r':
            // resource list: one "type:name" entry per line
            sb = new StringBuilder();
            sb.append("<div>");
            for (int i = 0; i < text.length; i++) {
                String[] lines = text[i].split("\\n");
                for (int j = 0; j < lines.length; j++) {
                    sb.append("<").append("multimedia").append(">");
                    String line = lines[j];
                    // Keeps the text after the first colon, so "img:pic.png" yields pic.png; a
                    // line with no colon is kept whole because indexOf returns -1.
                    sb.append(Localizer.escape(line.substring(line.indexOf(":") + 1)));
                    sb.append("</").append("multimedia").append(">");
                    if (j != lines.length - 1) {
                        sb.append("<br>");
                    }
                }
                if (i != text.length - 1) {
                    sb.append("<br>");
                }
            }
            return sb.append("</div>").toString();
        case '0':
            // each part starts with its type character and ends with '\0'
            StringBuilder sb3 = new StringBuilder();
            sb3.append("<div>");
            for (int i = 0; i < text.length; i++) {
                String item = text[i];
                int idx = 0;
                // For "mhello\0tbye\0" the first pass formats "hello" as type 'm' and sets idx to
                // 7, and the second formats "bye" as type 't' and sets idx to 12, the length,
                // which ends the loop.
                do {
                    int cnt = idx + 1;
                    char tt = item.charAt(idx);
                    int dataStart = cnt;
                    // A part with no closing '\0', or an empty item, makes charAt throw
                    // StringIndexOutOfBoundsException.
                    while (item.charAt(cnt) != '\0') {
                        cnt++;
                    }
                    idx = cnt + 1;
                    StarDictFormatter sdf = new StarDictFormatter(tt);
                    sb3.append(sdf.format(title, new String[] { item.substring(dataStart, cnt) }));
                    if (idx < item.length()) {
                        sb3.append("<br>");
                    }
                } while (idx < item.length());
                if (i != text.length - 1) {
                    sb3.append("<br>");
                }
            }
            return sb3.append("</div>").toString();
        default:
            return joinWithBreaks(text);
        }
    }

    @Override public String getName() {
        return "StarDict-" + (char) _type;
    }

    /**
     * Wraps every entry in <ar> and </ar> before it goes to XdxfConverter; the input array is left
     * as it was.
     */
    public final String[] wrapEach(String[] text) {
        String[] result = new String[text.length];
        for (int i = 0; i < text.length; i++) {
            result[i] = "<ar>" + text[i] + "</ar>";
        }
        return result;
    }
}
