/*
 * Turns one word into its Hunspell stems: the whole word becomes a single keyword token, Lucene's
 * stem filter expands it, and each resulting term becomes a Match. It reads the builder's
 * Dictionary directly, so the builder must have loaded it through isReady first.
 */
package app.hunspell;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.hunspell.HunspellStemFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * The stems that a loaded Hunspell dictionary gives for a word (Lucene's Hunspell stem filter
 * over the word as one token).
 */
public class PatternMatcher {
	public static class Match {
		private final String word;

		Match(String word) {
			this.word = word;
		}

		public String getWord() {
			return word;
		}
	}

	private final DictionaryBuilder builder;

	public PatternMatcher(DictionaryBuilder builder) {
		this.builder = builder;
	}

	public Iterable<Match> findMatches(char[] word, int length) throws IOException {
		// A fresh stream for each call, reset before reading and ended and closed after, as
		// Lucene's TokenStream contract requires; one word can give several stems or none.
		ArrayList<Match> matches = new ArrayList<Match>();
		TokenStream stems = new HunspellStemFilter(
			new KeywordTokenizer(new StringReader(new String(word, 0, length))), builder.dictionary);
		CharTermAttribute term = stems.addAttribute(CharTermAttribute.class);
		stems.reset();
		while (stems.incrementToken()) {
			matches.add(new Match(term.toString()));
		}
		stems.end();
		stems.close();
		return matches;
	}
}
