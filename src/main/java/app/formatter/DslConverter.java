package app.formatter;

import app.importer.GlossaryConverter;
import app.task.StringTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DslConverter extends TextFormatter {
	public final static HashSet<String> skipTags = new HashSet<String>(8);
	static {
		skipTags.add("trs");
		skipTags.add("xtrs");
		skipTags.add("lang");
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other char as is, so
	 * a<b&"c becomes a&lt;b&amp;&quot;c.
	 */
	public static String escapeHtml(String source) {
		int len = source.length();
		StringBuilder result = new StringBuilder(len*2);
		for (int i=0; i<len; i++) {
			char ch = source.charAt(i);
			String replacement;
			switch(ch) {
			case '<':
				replacement = "&lt;";
				break;
			case '>':
				replacement = "&gt;";
				break;
			case '&':
				replacement = "&amp;";
				break;
			case '"':
				replacement = "&quot;";
				break;
			case '\'':
				replacement = "&apos;";
				break;
			default:
				result.append(ch);
				continue;
			}
			result.append(replacement);
		}
		return result.toString();
	}
	/**
	 * Matches a <<target>> link together with any word characters glued to either side, so in
	 * "<<cat>>s" the groups are "", "cat" and "s". The link body may not hold angle brackets.
	 */
	public static final Pattern wordLinkPattern = Pattern.compile(
		"([\\w]*)<<([^<>]+?)>>([\\w]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	/**
	 * Eight spaces are appended after the text in several passes so that look-ahead reads such as
	 * ca[i+5] stay inside the array. The scanning loops stop before this padding.
	 */
	public static final String padding = repeat(8, ' ');
	/**
	 * Returns HTML for one entry, or null if any pass throws or the XML parse yields nothing.
	 * format treats null as the signal to use the fallback converter.
	 */
	public static String convert(String word, String text) {
		try {
			// put word links to the places to be replaced in the
			//   postprocessing phase
			Map<String, String> links = new HashMap<String, String>(32);
			Map<String, String> texts = new HashMap<String, String>(32);
			Matcher lm = wordLinkPattern.matcher(text);
			int lastIdx = 0;
			StringBuilder sb = new StringBuilder();
			while (lm.find()) {
				String left = lm.group(1);
				String uri = lm.group(2);
				String right = lm.group(3);
				// The id is letters only, so the escaping and bracket passes below leave it intact
				// until the links are put back after parsing.
				String uid = randomId();
				sb.append(text, lastIdx, lm.start()).append(uid);
				lastIdx = lm.end();
				// links keeps the shown text with its glued letters and texts keeps the target, so
				// "<<cat>>s" stores "cats" and "cat".
				links.put(uid, left+uri+right);
				texts.put(uid, uri);
			}
			sb.append(text.substring(lastIdx));

			// build a string
			StringBuilder sb2 = new StringBuilder();
			String[] textLines = sb.toString().split("\n");
			for (String s : textLines) {
				// Empty lines, including those produced by consecutive newlines, are dropped.
				if (s==null || s.length()==0) {
					continue;
				}
				// Lines that are not continuations are wrapped in [k], which ParseStep renders as
				// a title span.
				if (!GlossaryConverter.isContinuation(s)) {
					sb2.append("[k]").append(s).append("[/k]");
				} else {
					sb2.append(s);
				}
				sb2.append("\n");
			}
			sb2.append(padding);
			text = sb2.toString();

			// escape markup characters, keeping doubled angle brackets
			int len = text.length();
			StringBuilder esc = new StringBuilder(len*2);
			for (int i=0; i<len; i++) {
				char ch = text.charAt(i);
				if (ch=='&') {
					esc.append("&amp;");
				} else if (ch=='<') {
					// A doubled bracket is copied as a pair and its second char skipped, so
					// reference markers survive for the brace conversion below while lone brackets
					// become entities.
					if (i+1<len && text.charAt(i+1)=='<') {
						esc.append("<<");
						i++;
					} else {
						esc.append("&lt;");
					}
				} else if (ch=='>') {
					if (i+1<len && text.charAt(i+1)=='>') {
						esc.append(">>");
						i++;
					} else {
						esc.append("&gt;");
					}
				} else {
					esc.append(ch);
				}
			}

			// turn the color of [c color] tags into an attribute
			char[] ea = esc.toString().toCharArray();
			// Scanning stops before the padding so the look-ahead up to i+3 cannot leave the
			// array.
			int elen = ea.length - padding.length();
			StringBuilder sb4 = new StringBuilder();
			for (int i=0; i<elen; i++) {
				// [c red]x[/c] becomes [c c='red']x[/c]. Here close is 6, the index of ']', so the
				// color is the close-3 chars from i+3, and end is the offset of [/c]; i then jumps
				// to the last char of [/c] before the loop's increment. A bare [c] does not match
				// and later becomes <c> with no attribute.
				if (ea[i]=='[' && ea[i+1]=='c' && ea[i+2]==' ') {
					int close = 0;
					while ((i+close)<elen && ea[i+close]!=']') {
						close++;
					}
					int end = close+1;
					while ((i+end)<elen) {
						if (ea[i+end]=='[' && ea[i+end+1]=='/' && ea[i+end+2]=='c' && ea[i+end+3]==']') {
							break;
						}
						end++;
					}
					sb4.append("[c c='").append(new String(ea, i+3, close-3)).append("']");
					sb4.append(new String(ea, i+close+1, end-close-1)).append("[/c]");
					i += end+3;
				} else {
					sb4.append(ea[i]);
				}
			}
			// The padding is appended again because the loop above copied only the text before it.
			text = sb4.append(padding).toString();

			char[] ca = text.toCharArray();
			int xblen = ca.length - padding.length();
			ArrayList<Integer> words = new ArrayList<Integer>();

			// convert [] to <>
			for (int i=0; i<xblen; i++) {
				// A backslash is blanked and the next char skipped, so an escaped bracket, @ or
				// marker stays literal text.
				if (ca[i]=='\\') {
					ca[i] = 0x200b; // zero width character
					i++;
					continue;
				}
				// Positions of @ are collected for the bold pass below.
				if (ca[i]=='@') {
					words.add(Integer.valueOf(i));
				}
				if (ca[i]=='[') {
					ca[i] = '<';
					// A '!' after the bracket is replaced by 'x', so [!trs] becomes <xtrs>, a name
					// ParseStep emits no markup for.
					if (ca[i+1]=='!') {
						ca[i+1] = 'x';
					}
					if (ca[i+1]=='/' && ca[i+2]=='!') {
						ca[i+2] = 'x';
					}
					// drop the attributes of [ref] and [lang] tags
					if (ca[i+1]=='r' && ca[i+2]=='e' && ca[i+3]=='f' && ca[i+4]==' ') {
						for (int j=4; (i+j)<xblen; j++) {
							if (ca[i+j]==']') {
								break;
							}
							ca[i+j] = 0x200b;
						}
					}
					// [lang ...] is reduced to <lang> the same way.
					if (ca[i+1]=='l' && ca[i+2]=='a' && ca[i+3]=='n' && ca[i+4]=='g' && ca[i+5]==' ') {
						for (int j=5; (i+j)<xblen; j++) {
							if (ca[i+j]==']') {
								break;
							}
							ca[i+j] = 0x200b;
						}
					}
					// remove [*] and ['] opening tags
					if ((ca[i+1]=='*' || ca[i+1]=='\'') && ca[i+2]==']') {
						for (int j=i; j<i+3; j++) {
							ca[j] = 0x200b;
						}
					}
					// remove [/*] and [/'] closing tags
					if (ca[i+1]=='/' && (ca[i+2]=='*' || ca[i+2]=='\'') && ca[i+3]==']') {
						for (int j=i; j<i+4; j++) {
							ca[j] = 0x200b;
						}
					}
				}
				// remove {{...}} blocks
				if (ca[i]=='{' && ca[i+1]=='{') {
					int j=-1;
					boolean end;
					do {
						j++;
						end = ca[i+j]=='}' && ca[i+j+1]=='}';
						if ((i+j+1)==xblen) {
							break;
						}
					} while (!end);
					if (end) {
						for (int k=0; k<(j+2); k++) {
							ca[i+k] = 0x200b;
						}
					}
				}
				// remove the first reference marker
				if (ca[i]=='<' && ca[i+1]=='<') {
					ca[i] = 0x200b; // zero width character
					ca[i+1] = '{';
				}
				// remove the second reference marker
				if (ca[i]=='>' && ca[i+1]=='>') {
					ca[i+1] = 0x200b; // zero width character
					ca[i] = '}';
				}
				// Closing brackets become >, which together with the [ rewrite turns every bracket
				// tag into an XML tag.
				if (ca[i]==']') {
					ca[i] = '>';
				}
			}

			// convert @
			if (words.size()!=0) {
				StringBuilder sb3 = new StringBuilder();
				for (int j=0; j<xblen; j++) {
					if (!words.contains(j)) {
						sb3.append(ca[j]);
						continue;
					}
					// words begin from '@'
					int k;
					for (k=0; (j+k)<xblen; k++) {
						if (ca[j+k]=='\n') {
							break;
						}
					}
					k--;
					String w = new String(ca, j+1, k).trim();
					if (w.length()!=0) {
						sb3.append("<b>").append(w).append("</b>");
					}
					j+=k;
				}
				text = sb3.toString();
			} else {
				text = new String(ca);
			}
			// remove hidden characters
			text = zeroWidthPattern.matcher(text).replaceAll("");

			// indent the lines of <mN>...</m> blocks
			Matcher mmm = multimediaPattern.matcher(text);
			lastIdx = 0;
			sb = new StringBuilder();
			while (mmm.find()) {
				sb.append(text, lastIdx, mmm.start());
				int level = Integer.parseInt(mmm.group(1));
				String mul = mmm.group(2);
				String[] lines = mul.split("(\r\n|\r|\n)");
				for (int k=0; k<lines.length; k++) {
					String s = lines[k].trim();
					if (s.length()==0) {
						continue;
					}
					for (int m=0; m<level; m++) {
						sb.append((char)160).append((char)160);
					}
					sb.append(s);
					if (k!=(lines.length-1)) {
						sb.append("\n");
					}
				}
				lastIdx = mmm.end();
			}
			text = sb.append(text.substring(lastIdx)).toString();
			text = text.trim();

			// format indented blocks
			Matcher im = indentPattern.matcher(text);
			lastIdx = 0;
			sb = new StringBuilder();
			while (im.find()) {
				sb.append(text, lastIdx, im.start());
				int level = Integer.parseInt(im.group(1));
				for (int k=0; k<level; k++) {
					sb.append((char)160).append((char)160);
				}
				lastIdx = im.end();
			}
			text = sb.append(text.substring(lastIdx)).toString();
			text = text.trim();

			// string to html-document
			text = "<div>" + mTagPattern.matcher(text).replaceAll("") + "</div>";
			text = parse(text);

			if (text==null) {
				return null;
			}

			// replace word links
			for (final String uid : links.keySet()) {
				text = new StringTask() {
					@Override
					public Object createResult() {
						String input = (String)getInput(0);
						String key = (String)getInput(1);
						StringBuilder sb = new StringBuilder();
						int last = 0;
						int idx;
						while ((idx=input.indexOf(key, last))!=-1) {
							sb.append(input, last, idx);
							String text = texts.get(key);
							String link = links.get(key);
							int end = idx + key.length();
							int spaceCount = 0;
							last = end;
							while (last<input.length() && Character.isWhitespace(input.charAt(last))) {
								spaceCount++;
								last++;
							}
							sb.append("<a href=\"word://").append(escapeHtml(text)).append("\">").append(
								escapeHtml(link)).append("</a>");
							// a link followed by spaces and a point or comma drops the spaces
							if (spaceCount!=0 && last<input.length()
									&& (input.charAt(last)=='.' || input.charAt(last)==',')) {
								sb.append(input.charAt(last));
								last++;
							} else {
								// Otherwise last goes back to end, so the skipped whitespace is
								// copied along with the following text.
								last = end;
							}
						}
						sb.append(input.substring(last));
						return sb.toString();
					}
				}.callForString(text, uid);
			}
			// replace "^~" with the word in swapped case and "~" with the word
			return replaceRegex(replaceRegex(text, "\\^~", swapFirstCase(word)), "~", word);

		} catch(Exception ignored) {
		}
		// Reached when a pass throws; the null sends format to the fallback.
		return null;
	}
	/**
	 * Only a single-digit level is recognised, and the non-greedy body stops at the first </m>.
	 */
	public static final Pattern multimediaPattern = Pattern.compile(
		"<m([0-9])>(.+?)</m>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	public static final Pattern indentPattern = Pattern.compile(
		"<m([0-9])>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	public static final Pattern mTagPattern = Pattern.compile(
		"</?m>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

	/**
	 * Shared instance that format uses whenever convert returns null for any entry.
	 */
	public static final MarkupRules fallbackConverter =
		new MarkupRules();
	@Override
	public String getName() {
		return "DSL";
	}
	/**
	 * Regex-only converter: each line is styled and wrapped, then every bracket tag is replaced in
	 * table order. There is no XML parsing, so unbalanced markup still yields output.
	 */
	public static class MarkupRules extends TextFormatter {
		/**
		 * StringTokenizer skips empty tokens, so blank lines vanish. Only non-continuation lines
		 * get the style patterns and a title span, while continuation lines are trimmed; every
		 * line ends with <br>, and the tag table then runs over the whole text.
		 */
		public String formatLines(String data) {
			StringBuilder sb = new StringBuilder(data.length()*2);
			StringTokenizer st = new StringTokenizer(data, "\n");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s==null || s.length()==0) {
					continue;
				}
				boolean cont = GlossaryConverter.isContinuation(s);
				String beg = "", end = "";
				if (!cont) {
					for (int i=0; i<styleReplacements.length; i++) {
						s = stylePatterns[i].matcher(s).replaceAll(styleReplacements[i][1]);
					}
					beg = titleSpanStart();
					end = spanEnd();
				} else {
					s = s.trim();
				}
				sb.append(beg).append(s).append(end).append("<br>");
			}
			String text = sb.toString();
			for (int i=0; i<tagReplacements.length; i++) {
				text = tagPatterns[i].matcher(text).replaceAll(tagReplacements[i][1]);
			}
			return text;
		}
		/**
		 * A replacement that wraps the first group in braces, so [ref]cat[/ref] and <<cat>> both
		 * become {cat}.
		 */
		public static String groupRef() {
			return "{$1}";
		}
		/**
		 * Applied top to bottom over the whole text with DOTALL, so a pair may span lines; for
		 * example [ex]a[/ex] becomes a gray span. An escaped \[ or \] is removed together with its
		 * backslash.
		 */
		public final static String[][] tagReplacements = {
			{"\\[b\\]",            "<b>"},
			{"\\[/b\\]",           "</b>"},
			{"\\[i\\]",            "<i>"},
			{"\\[/i\\]",           "</i>"},
			{"\\[u\\]",            "<u>"},
			{"\\[/u\\]",           "</u>"},
			{"\\[sub\\]",          " <sub>"},
			{"\\[/sub\\]",         "</sub>"},
			{"\\[sup\\]",          " <sup>"},
			{"\\[/sup\\]",         "</sup>"},
			{"\\[/?\\*\\]",        ""},
			{"\\[/?!trs\\]",       ""},
			{"\\[/?trn\\]",        ""},
			{"\\[s\\](.*?)\\[/s\\]",      "<multimedia>$1</multimedia>"},
			{"\\[m[0-9]\\]",       ""},
			{"\\[/m\\]",           ""},
			{"\\[c\\](.*?)\\[/c\\]",      "$1"},
			{"\\[c (\\w+?)\\](.*?)\\[/c\\]","<span style=\"color:$1;\">$2</span>"},
			{"\\[lang.+?\\](.*?)\\[/lang\\]","$1"},
			{"\\[url\\](.*?)\\[/url\\]",  "<a href=\"$1\">$1</a>"},
			{"\\[ref.*?\\](.*?)\\[/ref\\]",groupRef()},
			{"\\[p\\](.*?)\\[/p\\]",      "<span style=\"color:blue;\">$1</span>"},
			{"\\[com\\](.*?)\\[/com\\]",  "<span style=\"color:blue;\">$1</span>"},
			{"\\[ex\\](.*?)\\[/ex\\]",    "<span style=\"color:gray;\">$1</span>"},
			{"<<(.*?)>>",               groupRef()},
			{"\\['\\](.*?)\\[/'\\]",   "<span style=\"color:blue;\">$1</span>"},
			{"\\\\\\[",             ""},
			{"\\\\\\]",             ""},
			{"\\[t\\](.*?)\\[/t\\]",      "$1"},
			{"\\{\\{(.*?)\\}\\}",       ""}};
		/**
		 * Applied per title line before the tag table. A ['] pair becomes blue, and \(...\)
		 * becomes gray with its trailing spaces squeezed to one.
		 */
		public final static String[][] styleReplacements = {
			{"\\['\\](.*?)\\[/'\\]",   "<span style=\"color:blue;\">$1</span>"},
			{"\\\\\\((.*?)\\\\\\)[ ]*",          "<span style=\"color:gray;\">$1</span> "}};

		/**
		 * Compiled once in the static block from column 0 of the tables, so index i pairs with the
		 * replacement in column 1 of row i.
		 */
		public static Pattern[] tagPatterns = new Pattern[tagReplacements.length];
		public static Pattern[] stylePatterns = new Pattern[styleReplacements.length];

		static {
			for (int i=0; i<tagReplacements.length; i++) {
				tagPatterns[i] = Pattern.compile(tagReplacements[i][0],
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			}
			for (int i=0; i<styleReplacements.length; i++) {
				stylePatterns[i] = Pattern.compile(styleReplacements[i][0],
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			}
		}

		@Override
		public String format(String word, String[] data) {
			int len = data.length;
			String[] formatted = new String[len];
			for (int i=0; i<len; i++) {
				formatted[i] = formatLines(data[i]);
			}
			return TextFormatter.joinWithBreaks(formatted);
		}

		@Override
		public String getName() {
			return "DSL";
		}
	}

	/**
	 * One entry that convert cannot handle sends the whole array to the fallback, discarding
	 * entries already converted, so all entries come out in one style.
	 */
	@Override
	public String format(String word, String[] data) {
		int len = data.length;
		String[] formatted = new String[len];
		for (int i=0; i<len; i++) {
			String f = convert(word, data[i]);
			if (f!=null) {
				formatted[i] = f;
			} else {
				return fallbackConverter.format(word, data);
			}
		}
		return joinWithBreaks(formatted);
	}

	public static final Pattern newlinePattern = Pattern.compile("(\r\n|\r|\n)",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	/**
	 * Escaping runs first so the inserted <br> tags stay markup; \r\n counts as one break because
	 * it is the first alternative.
	 */
	public static String escapeAndBreak(String text) {
		return newlinePattern.matcher(escapeHtml(text)).replaceAll("<br>");
	}

	public static final Pattern zeroWidthPattern =
		Pattern.compile("[\u200b]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

	public static String repeat(int len, char ch) {
		StringBuilder sb = new StringBuilder(len);
		for (int i=0; i<len; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}
	/**
	 * Builds 16 letters: next values 0 to 25 map to capitals and 26 to 51 to small letters, so 27
	 * gives b.
	 */
	public static String randomId() {
		StringBuilder uid = new StringBuilder(16);
		Random random = new Random();
		for (int i=0; i<16; i++) {
			int next = random.nextInt(52);
			int value;
			if (next<26) {
				value = 'A' + next;
			} else {
				value = 'a' + (next - 26);
			}
			uid.append((char)value);
		}
		return uid.toString();
	}
	/**
	 * ParseTask builds the result, which is null when the parser throws or nothing is produced.
	 */
	public static String parse(String source) {
		return new ParseTask(source).callForString();
	}
	/**
	 * regex is used as a pattern; if it is malformed or the replacement fails, origin is returned
	 * unchanged.
	 */
	public static String	replaceRegex(String origin, String regex, String replacement) {
		return new StringTask() {
			@Override
			public Object createResult() {
				try {
					// The replacement is literal text, a headword that may hold '$' or '\\'.
					return origin.replaceAll(regex, java.util.regex.Matcher.quoteReplacement(replacement));
				} catch(Exception ignored) {
					return origin;
				}
			}
		}.callForString();
	}
	/**
	 * Flips the case of the first char only, so cat gives Cat and Cat gives cat. Both tests read
	 * the saved original, so a char lowered by the first is not raised again by the second. Null,
	 * empty text and a caseless first char come back unchanged. convert replaces ^~ with this
	 * before plain ~, since the reverse order would leave a bare ^.
	 */
	public static String swapFirstCase(String text) {
		if (text==null || text.length()==0) {
			return text;
		}
		char[] ca = text.toCharArray();
		char first = ca[0];
		if (Character.isUpperCase(first)) {
			ca[0] = Character.toLowerCase(first);
		}
		if (Character.isLowerCase(first)) {
			ca[0] = Character.toUpperCase(first);
		}
		return new String(ca);
	}
}
