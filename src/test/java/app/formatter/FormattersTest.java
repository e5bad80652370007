/*
 * Formats sample articles with the TextFormatter chosen by each format name and checks key
 * fragments of the resulting HTML, including the fallback to Plain for an unknown name. The cases
 * cover plain text, DICT and DICTD, the StarDict type letters, XDXF, DSL and MediaWiki markup.
 */
package app.formatter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each stored format's article as HTML, through the formatter that the format name picks. */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {
	private static String format(String formatName, String title, String... articles) {
		return TextFormatter.forName(formatName).format(title, articles);
	}

	private static void assertContains(String html, String... parts) {
		for (String part : parts) {
			assertTrue(html, html.contains(part));
		}
	}

	@Test
	public void plainDictAndDictd() {
		// Plain returns the article untouched, tags included.
		assertEquals("a <b>cat</b>", format("Plain", "cat", "a <b>cat</b>"));
		assertEquals("DICT articles show as plain text", "a <b>cat</b>", format("DICT", "cat", "a <b>cat</b>"));
		// DICTD takes the first line as the title, wrapped in a span, and the rest follows after a
		// line break.
		assertContains(format("DICTD", "cat", "cat\nsmall pet"), "<span class='article_title'>cat</span><br>small pet");
		assertEquals("unknown names fall back to Plain", "x", format("NoSuchFormat", "t", "x"));
	}

	@Test
	public void starDictTypes() {
		// StarDict-t text is escaped: brackets become &#91; and &#93;, and angle brackets become
		// &lt; and &gt;.
		assertContains(format("StarDict-t", "cat", "[kæt] <n>"), "&#91;kæt&#93; &lt;n&gt;");
		// In StarDict-h, an img tag turns into a multimedia element naming its source.
		assertContains(format("StarDict-h", "cat", "<img src=\"cat.png\"> a cat"), "<multimedia>cat.png</multimedia> a cat");
		assertContains(format("StarDict-x", "cat", "<k>cat</k> <dtrn>Katze</dtrn> <c c=\"red\">rot</c>"),
			"Katze", "<span style=\"color: red;\">rot</span>");
		// In StarDict-r, a snd: resource becomes a multimedia element with its dot escaped as
		// &#46;.
		assertContains(format("StarDict-r", "cat", "snd:meow.wav"), "<multimedia>meow&#46;wav</multimedia>");
		assertContains(format("StarDict-w", "cat", "A [[pet]]."), "<a href=\"word://pet\">pet</a>");
		// StarDict-0 articles are fields that each start with a type letter and end with NUL; the
		// letters are dropped and the fields joined by <br>.
		assertContains(format("StarDict-0", "cat", "mpet\0tkæt\0"), "pet<br>kæt");
	}

	@Test
	public void xdxfDslAndMediaWiki() {
		assertContains(format("XDXF", "cat", "<k>cat</k><kref>pet</kref>"), "pet");
		assertContains(format("DSL", "cat", "cat\n\t[m1][i]noun[/i] a [ref]pet[/ref][/m]"), "<i>noun</i>");
		// The title line ends with CRLF; list, definition and indent lines each get their own
		// markup.
		String page = format("MediaWiki", "cat", "Cat\r\n* a [[pet]]\n; Term\n: indented");
		assertContains(page, "&bull;  a <a href=\"word://pet\">pet</a>", "<b> Term</b>", "&nbsp;&nbsp;&nbsp;&nbsp; indented");
		// A page already wrapped in html passes through as HTML.
		assertContains(format("MediaWiki", "cat", "<html><b>ready</b></html>"), "<b>ready</b>");
		// A title line that ends with a plain line feed, and a page of one line
		assertContains(format("MediaWiki", "cat", "Cat\n* a [[pet]]", "Dog"), "word://pet");
	}
}
