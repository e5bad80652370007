/*
 * Provides string helpers for search: turning wildcard patterns into anchored case-insensitive
 * regexes, splitting text into words at any character that is not a letter or digit, plain
 * substring search, and date and locale formatting. splitToStringList and containsSeparator build
 * on isSeparator, and compileMatcher builds on wildcardToRegex.
 */
package app.archive;

import com.miroro.fora.ForaApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringTools {
	
	public static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		
	/**
	 * Characters that containsWildcard treats as signs of a pattern; wildcardToRegex itself gives
	 * meaning only to * and ?.
	 */
	public static final char[] wildcardChars = "?*+.[|]\\^$".toCharArray();

    /**
     * Quotes each literal run and maps * to a lazy .*? and ? to exactly one character, e.g. "a*b?"
     * becomes \Qa\E.*?\Qb\E.{1}.
     */
    public static String wildcardToRegex(String wildcard) {
        final char[] chars = wildcard.toCharArray();
        StringBuilder regex = new StringBuilder(chars.length * 4);
        
        StringBuilder segment = new StringBuilder(chars.length);

        for (char c : chars) {
            switch (c) {
            case '*':
            	if (segment.length() != 0) {
        			regex.append(Pattern.quote(segment.toString()));
        			segment = new StringBuilder(chars.length);
        		}
            	regex.append(".*?");
                break;
            case '?':
            	if (segment.length() != 0) {
        			regex.append(Pattern.quote(segment.toString()));
        			segment = new StringBuilder(chars.length);
        		}
            	regex.append(".{1}");
                break;
            default:
            	segment.append(c);            	
                break;                
            }
        }
        
        if (segment.length() != 0) {
			regex.append(Pattern.quote(segment.toString()));
		}

        return regex.toString();
    }
	
    public static String removeSeparators(String s) {
    	StringBuilder sb = new StringBuilder(s.length());
    	for (char c : s.toCharArray()) {
    		if (!isSeparator(c)) {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
	/**
	 * Calendar.MONTH is zero-based, so it indexes monthNames directly; the day is not zero-padded,
	 * and the default time zone applies.
	 */
	public static String formatDate(Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		return instance.get(Calendar.DAY_OF_MONTH) + "-" + monthNames[instance.get(Calendar.MONTH)] + "-" + instance.get(Calendar.YEAR);
	}
	
	public static String convertText(String txt) {
		return ForaApp.transformText(txt);
	}
	
	/**
	 * Names the language, plus the country in parentheses when one is set, both in the locale's
	 * own language.
	 */
	public static String localeDisplayName(Locale locale) {
		return locale.getDisplayLanguage(locale)+((locale.getCountry().length() == 0) ? "" : " ("+locale.getDisplayCountry(locale)+")");
	}
	
	/**
	 * Gives codes in the form "en" or "en_US".
	 */
	public static String localeCode(Locale locale) {
		return locale.getLanguage()+((locale.getCountry().length() == 0) ? "" : "_"+locale.getCountry());
	}

	public static boolean containsSeparator(String s) {
		for (int i = 0;i < s.length();i++) {
			if (StringTools.isSeparator(s.charAt(i))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any character that is not a letter or digit, including spaces and punctuation, separates
	 * words.
	 */
	public static boolean isSeparator(char c) {
		return !Character.isLetterOrDigit(c);
	}
	
	public static boolean containsWildcard(String s) {
		for (char c : wildcardChars) {
			if (s.contains(String.valueOf(c))) return true;
		}
		return false;
	}
	
	public static ArrayList<String> splitToStringList(String s) {
		ArrayList<CharSequence> words = splitToWords(s);
		ArrayList<String> list = new ArrayList<String>(words.size());
		for (CharSequence cc : words) {
			list.add(cc.toString());
		}
		return list;
	}
	
	/**
	 * Skips a separator run, then takes the word run that follows; an empty run, which occurs only
	 * after trailing separators, is not added, so " ab, c" gives "ab" and "c".
	 */
	public static ArrayList<CharSequence> splitToWords(String s) {
		
		ArrayList<CharSequence> list = new ArrayList<CharSequence>(4);
		
		int start = 0;
		int len = s.length();
		int i;
		int i0;
		
		CharSequence cs;
		
		while (start < len) {
			
			i = start;			
			
			while (len > i && isSeparator(s.charAt(i))) {
				i++;
			}
			
			i0 = i;
				
			while (len > i0 && !isSeparator(s.charAt(i0))) {
				i0++;
			}
			
			if ((i0 <= len) && (cs = s.subSequence(i, i0)).length() >= 1) {				
				list.add(cs);				
			}
				
			start = i0;
						
		}		
		
		return list;
	}
	
	public static Pattern compileMatcher(String key, boolean useWildcards, boolean useMultipleLines) {
		
		// Anchors the key so it must match the whole text, or a whole line in multiline mode;
		// without wildcards the key is used as a raw regex.
		return Pattern.compile("^"+(useWildcards ? wildcardToRegex(key) : key)+"$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | (useMultipleLines ? Pattern.MULTILINE : 0));
	}
	
	/**
	 * Returns the first index where targetSeq occurs in sourceSeq, or -1; an empty target matches
	 * at 0.
	 */
	public static int searchSequence(CharSequence sourceSeq, CharSequence targetSeq) {
	    int strLength = sourceSeq.length();
	    int pattLength = targetSeq.length();
	    
	    if (strLength < pattLength) {
	    	return -1;
	    }
	    
	    int openWindowMax = strLength - pattLength;	    
	    int found = -1;
	    
	    for (int i = 0; i <= openWindowMax; i++) {    	
	    	found = i;
	        for (int i2 = 0; i2 < pattLength; i2++) {
	            if (sourceSeq.charAt(i + i2) != targetSeq.charAt(i2)) {
		            found = -1; break;
	            }
	        }
	        if (found != -1) {
	            return found;
	        }
	    }
	    
	    return found;
	}
	
}
