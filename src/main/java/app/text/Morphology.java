/*
 * Runs two Snowball stemmers over the word and returns both stems, setting the second to null when
 * the two agree. New stemmer objects are made for each call, since a SnowballProgram holds the
 * word it is stemming.
 */
package app.text;

import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * English word stems: the keys under which the extended index files a headword, and under which a
 * query finds it.
 */
public class Morphology {
	/**
	 * The Snowball English stem, and the Porter stem where it differs (else null); null for an
	 * empty word.
	 */
	public static String[] lookupStems(String word) {
		if (word.length() == 0) {
			return null;
		}
		String english = stem(new EnglishStemmer(), word);
		String porter = stem(new PorterStemmer(), word);
		// For "running" both give "run", so the result is {"run", null}.
		return new String[] { english, porter.equals(english) ? null : porter };
	}

	private static String stem(SnowballProgram stemmer, String word) {
		stemmer.setCurrent(word);
		stemmer.stem();
		return stemmer.getCurrent();
	}
}
