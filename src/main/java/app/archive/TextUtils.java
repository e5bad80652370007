/*
 * Provides token and layout helpers: splitting a query into words and phrases, joining lines,
 * padding or cropping to a fixed width, and trimming or replacing characters that are not letters
 * or digits.
 */
package app.archive;

import java.util.ArrayList;

public class TextUtils {
	
	public static String[] tokenize(String s) {
		return tokenizeWithPhrases(s, false);
	}
	
	/**
	 * With phrases, appends each adjacent word pair and then the whole input, e.g. "big red car"
	 * gives big, red, car, "big red", "red car", "big red car". len is taken before any pair is
	 * added, so only the original words are paired.
	 */
	public static String[] tokenizeWithPhrases(String s, boolean includePhrases) {
		
		ArrayList<String> list = StringTools.splitToStringList(s);
		
		if (includePhrases) {
			String str = null;
			
			int len = list.size();								
			
			for (int i = 0;i < len-1;i++) {
				str = list.get(i) + " " + list.get(i + 1);
				list.add(str);				
			}
			
			// Skips the whole input when the last pair already equals it, as with "a b"; a
			// one-word input gets itself added a second time.
			if (len <= 1 || !list.get(list.size()-1).equals(s)) {
				list.add(s);
			}
		}
		
		return list.toArray(new String[0]);		
	}
	
	public static String joinLines(String[] lines) {
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0;i < lines.length;i++) {
			sb.append(lines[i]);
			if (i != lines.length-1) {
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Pads with spaces up to width, or shortens with "...": crop keeps the tail and otherwise the
	 * head is kept, e.g. "abcdefgh" at width 6 gives "...fgh" or "abc...". Shortening needs a
	 * width of at least 3.
	 */
	public static String fitWidth(String text, int width, boolean crop) {
		
		StringBuilder sb = new StringBuilder(text);
		
		if (sb.length() == width) {
			return sb.toString();
		}
		
		if (sb.length() < width) {
			while (sb.length() < width) {
				sb.append(" "); 
			}
		} else {
			
			if (crop) {
					sb = new StringBuilder("...");
					sb.append(text.substring(text.length()-width+3, text.length()));
					sb = new StringBuilder(sb.toString());
			} else {			
				sb = new StringBuilder(text.substring(0, width-3));
				sb.append("...");
				sb = new StringBuilder(sb.toString());
			}				
		}
		
		return sb.toString();
	}
	
	/**
	 * Keeps only ASCII 0-9, A-Z and a-z; every other char, accented letters included, becomes the
	 * replacement.
	 */
	public static String replaceNonAlphanumeric(String s, char replacement) {
		
		int[] arr = {
			'0', '9',	
			'A', 'Z',
			'a', 'z',
		};
		
		char[] chars = s.toCharArray();
		StringBuilder sb = new StringBuilder(chars.length);
		boolean inRange = false;
		
		for (char c : chars) {
			
			inRange = false;
			
			for (int i = 0;i < arr.length;i+=2) {				
				if (!inRange) {
					if (arr[i] > c) {
						continue;
					}
					if (c > arr[i+1]) {
						continue;
					}					
				}
				// Once a range matches, the remaining ranges are not checked.
				inRange = true;
			}
			
			if (!inRange) {
				c = replacement;
			}
			
			sb.append(c);			
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Unlike replaceNonAlphanumeric, uses Unicode letters and digits; returns "" when there are
	 * none, and returns null or empty input as is.
	 */
	public static String trimNonAlphanumeric(String s) {
		
		if (s == null || s.length() == 0) {
			return s;
		} else {
			
			char[] chars = s.toCharArray();
			int st = -1;
			int en = -1;
			
			for (int i = 0;i < chars.length;i++) {
				if (Character.isLetterOrDigit(chars[i])) {
					st = i;
					break;
				}
			}
			
			for (int i = chars.length-1;i >= 0;i--) {
				if (Character.isLetterOrDigit(chars[i])) {
					en = i;
					break;
				}
			}
			
			if (st == -1 || en == -1) {
				return "";
			} else {				
				return s.substring(st, en+1);
			}
		}
	}
	
	public static String trimWhitespace(String s) {
		
		if (s == null || s.length() == 0) {
			return s;
		} else {
			
			char[] chars = s.toCharArray();
			int st = -1;
			int en = -1;
			
			for (int i = 0;i < chars.length;i++) {
				// Control characters are trimmed along with whitespace, and an all-blank string
				// gives "".
				if (!Character.isISOControl(chars[i]) && !Character.isWhitespace(chars[i])) {
					st = i;
					break;
				}
			}
			
			for (int i = chars.length-1;i >= 0;i--) {
				if (!Character.isISOControl(chars[i]) && !Character.isWhitespace(chars[i])) {
					en = i;
					break;
				}
			}
			
			if (st == -1 || en == -1) {
				return "";
			} else {				
				return s.substring(st, en+1);
			}
		}
	}
	
}
