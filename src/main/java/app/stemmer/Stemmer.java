package app.stemmer;

import app.archive.StringTools;
import app.dictionary2.HunspellDictionary;
import app.dictionary2.LookupServer;
import app.hunspell.DictionaryBuilder;
import app.hunspell.PatternMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Base class for generating different forms of words based on various linguistic rules. 
 *
 */
public abstract class Stemmer {
	
	/**
	 * Returns a candidate form of the word.
	 * The candidates are ordered from the likeliest to least likely.
	 * However, after some filtering and weighting the order of results is likely to change.
	 * @param w - word to stem
	 * @return - array of likely candidate conditions for this word.
	 */
	public abstract Candidate[] stem(LookupServer server, String w);
	/**
	 * Language of this stemmer.  Each new stemmer is dedicated to a single language.
	 */
	public abstract String getLanguage();

	// ------------------------------ SUBTYPE AND FACTORIES -----------------------------------
	/**
	 * Creates a stemmer for the given dictionary language
	 * @param language
	 * @return specific compatible stemmer. 
	 */
	public static Stemmer forLanguage(final String language) {
		// Merges Hunspell matches, Snowball forms, EndingStemmer candidates and phrase
		// combinations for one language. The result is sorted by weight and keeps one candidate
		// per word.
		return new Stemmer() {
			
			@Override
			public String getLanguage() {
				return language;
			}
			
			@Override
			public Candidate[] stem(LookupServer server, String word) {
				ArrayList<Candidate> list = new ArrayList<Candidate>();
				HunspellDictionary[] dicts = server.getHunspellDictionaries();
				
				// filter HunspellDicts to only be of the right language
				ArrayList<HunspellDictionary> specific = new ArrayList<HunspellDictionary>(dicts.length);
				for (HunspellDictionary h : dicts) {
					// Dictionary language is compared ignoring case.
					if (language.equalsIgnoreCase(h.language)) {
						specific.add(h);
					}
				}

				for (HunspellDictionary hd : specific) { 
					try {
						hd.load();
						DictionaryBuilder hunspell = hd.getHunspell();
						if (hunspell != null) {
							if (hunspell.isReady()) {
								PatternMatcher matcher = new PatternMatcher(hunspell);
								for (PatternMatcher.Match m : matcher.findMatches(word.toCharArray(), word.length())) {
									list.add(new Candidate(m.getWord(), 3));
								}
							}
							// Released even when the builder was not ready.
							hunspell.release();
						}
						// Unloaded whether or not a builder was returned.
						hd.unloadHunspell();
					} catch (Exception e) {
						e.printStackTrace();
						reportError(e, hd.getDisplayName());
						// A failure unloads the builder too, so its dictionary is not kept in memory.
						hd.unloadHunspell();
					}
				}

				// try finding this language within the static array of languages
				if (Arrays.binarySearch(SnowballStemmers.LANGUAGES, language.toLowerCase()) >= 0) {
					// Relies on the static initializer having sorted LANGUAGES. An unsorted array
					// gives unreliable search results.
					for (String form : SnowballStemmers.stemAll(word, language)) {
						list.add(new Candidate(form, 3));
					}
				}
				
				// stemmers dedicated to a single language
				Stemmer [] stemmers = {new EndingStemmer()};

				// try to find stemmer for this language that matches this language
				Stemmer stemmer = null;
				// Only EndingStemmer is listed, so only "en", in any case, adds its candidates.
				for (Stemmer s : stemmers) {
					if (s.getLanguage().equalsIgnoreCase(language)) {
						stemmer = s;
						break;
					}
				}
				
				// use the stemmer
				if (stemmer != null) {
					Collections.addAll(list, stemmer.stem(server, word));
				}

				// see if this is a phrase
				if (StringTools.containsSeparator(word)) {
					
					// Pairs the first and last word. A three-word phrase also adds both
					// neighbouring pairs. Longer phrases use only the outer pair.
					ArrayList<CharSequence> parts = StringTools.splitToWords(word);
					ArrayList<String[]> pairsOfWords = new ArrayList<String[]>(3);
					pairsOfWords.add(new String[] {parts.get(0).toString(), parts.get(parts.size() - 1).toString()});
					if (parts.size() == 3) {
						pairsOfWords.add(new String[] {parts.get(0).toString(), parts.get(1).toString()});
						pairsOfWords.add(new String[] {parts.get(1).toString(), parts.get(2).toString()});
					}
					
					for (String [] pair : pairsOfWords) {
						ArrayList<String[]> wordList = new ArrayList<String[]>();
						for (String s : pair) {
							// Runs the whole lookup again for each word of the pair.
							Candidate [] results = forLanguage(language).stem(server, s); 
							// add the word to itself and all its stems
							Candidate[] formsAndStems = new Candidate[results.length + 1];
							// The unstemmed word comes first, so the cross product includes it.
							// For example, two words with 2 stems each give 3 × 3 = 9 phrases.
							formsAndStems[0] = new Candidate(s, 3);
							System.arraycopy(results, 0, formsAndStems, 1, results.length);
							// add to list
							wordList.add(Candidate.toWordsFromArray(formsAndStems));
						}
						// combine every term of the word with every stem of the other
						for (int i = 0; i < wordList.get(0).length; i++)
							for (int j = 0; j < wordList.get(1).length; j++) {
								String wordIn = wordList.get(0)[i] + " " + wordList.get(1)[j];
								list.add(new Candidate(wordIn, 3));
							}
					}
				}

				// trim any duplicates and sort by weight
				ArrayList<Candidate> results = new ArrayList<Candidate>(list.size()); 
				// sort by weight
				Collections.sort(list, new Comparator<Candidate>() {
					@Override
					public int compare(Candidate c0, Candidate c1) {
						// Sorts by descending weight. The sort is stable, so equal weights keep
						// insertion order.
						return Integer.compare(c1.weight, c0.weight);
					}
				});
				// filter duplicates
				for (Candidate c : list) {
					// contains compares words only, so the highest-weight copy of each word is the
					// one kept.
					if (!results.contains(c))
						results.add(c);
				}
				
				// return
				return results.toArray(new Candidate[0]);
			}
		};
	}
	
	/**
	 * Writes only to standard error. n names the failing dictionary or stemmer.
	 */
	public static void reportError(Throwable t, String n) {
		System.err.println("Error in Stemming: " + t.toString() + " (" + n + ")");
	}
}
