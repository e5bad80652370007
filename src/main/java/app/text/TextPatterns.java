/*
 * A letter, / or ! after < makes a tag, so "a < b" does not match, while "&amp;" and "&#233;" do.
 */
package app.text;

import java.util.regex.Pattern;

public class TextPatterns {
	/**
	 * Text that holds an HTML tag or entity, which is turned into plain text before a lookup.
	 */
	public static final Pattern CONVERTIBLE = Pattern.compile("<[a-zA-Z/!][^>]*>|&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
}
