package app.stemmer;

import app.dictionary2.LookupServer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple English stemmer that removes suffixes and prefixes.
*/ 
public class EndingStemmer extends Stemmer {
	
	/**
	 * Word currently being stemmed.
	 */
	public String word;
	/**
	 * array of all the most recently generated candidates.
	 */
	public ArrayList<Candidate> results = new ArrayList<Candidate>(32);
	/**
	 * Maximum number of times we will search stems
	 */
	public final int maxIterations;
	/**
	 * The path length for the candidate in each iteration
	 */
	public int iteration;
	
	/**
	 * Default number of iterations
	 */
	public EndingStemmer() {
		// Three rounds. Each round stems the previous round's outputs, so a candidate can be up to
		// three cuts deep.
		this(3);
	}
	/**
	 * Construct an Ending Stemmer with specified number of iterations 
	 */
	public EndingStemmer(final int maxIterations) {
		this.maxIterations = maxIterations;
	}
	/**
	 * Stem a word to get candidates from an Ending Stemmer.
	 */
	@Override
	public Candidate[] stem(LookupServer server, String s) {
		// the returned list
		ArrayList<Candidate> total = new ArrayList<Candidate>(32);
		// start with a fresh counter of iteration
		iteration = 0;
		// compute search space for coming iterations
		ArrayList<String> space = new ArrayList<String>();
		
		// add a lower-case version of the word to the search space 
		space.add(s.toLowerCase(Locale.ENGLISH));
		// push results all the way down to the maximum number of paths
		for(int i = 0; i < maxIterations; i++) {
			// iteration lowers weights in addCandidate. A weight-4 rule yields 4, 3, 2 in rounds
			// 0, 1, 2.
			iteration = i;
			// For each candidate produced in the last iteration, try to stem it
			for(String path : space) {
				word = path;
				// applyRules reads word and appends to results. Both fields are shared per
				// instance, so one instance must not stem two words at once.
				applyRules();	
			}
			// collate all found candidates together, then purge the result pool
			total.addAll(results);
			// The next round searches only this round's outputs. Duplicate words are kept here.
			space = new ArrayList<String>(results.size());
			for (Candidate c : results)
				space.add(c.word);
			// Cleared after copying, so results never carries candidates into the next round.
			results.clear();
		}
		// Empty when maxIterations is zero or less, because the loop never runs.
		return total.toArray(new Candidate[0]);
	}
	/**
	 * This EndingStemmer is for English
	 */
	@Override
	public String getLanguage() {
		return "en";
	}
	
	// --------------------------------- INTERNALS -------------------------------------
	/**
	 * Try to add an alternate form of the current word by removing characters and maybe attaching a suffix.
	 * A positive back removes characters from the end, a negative one from the beginning.
	 * @param minimumLength minimum word length, or -1 for none
	 * @param back
	 * @param withSuffix
	 */
	public final void addCandidate(int minimumLength, int back, String withSuffix, int weight) {
		// don't produce stems of words that are too short
		if (minimumLength == -1 || word.length() >= minimumLength) {
			// Remove suffix first, then add stuff (for pathological cases like"sses -> sss -> ss")
			String alternatePath;
			// A back of 0 takes the else branch and keeps the whole word.
			if (back > 0) {
				alternatePath = word.substring(0, word.length() - back);
			} else {
				// minimumLength is checked against the whole word, so a prefix cut can leave an
				// empty string. For example, "pseudo" with back -6 gives "".
				alternatePath = word.substring(-back);
			}
	
			// attach stuff
			if (withSuffix != null)
				alternatePath += withSuffix;
	
			// Weight drops one per round but never below 1. For example, weight 3 in round 2 gives
			// 1.
			results.add(new Candidate(alternatePath, Math.max(1, weight - iteration)));
		}
	}
	/**
	 * Array indexing on a string backwards
	 * @param s
	 * @param reverseIndex
	 * @return character by index starting at end, not beginning with a backwards index.
	 */
	public final char charFromEnd(String s, int reverseIndex) {
		// Index 0 is the last character. In "hitting", indexes 3 and 4 are both 't'.
		return s.charAt(s.length() - reverseIndex - 1);
	}
	/**
	 * Pile on the rules!
	 */
	public final void applyRules() {
		// --- RULE 1A, plural ---
		if (word.endsWith("sses")) {
			// For example, "classes" becomes "class".
			addCandidate(5, 2, null, 4);
		}
		else if (word.endsWith("ies")) {
			addCandidate(5, 2, null, 4);
			// Both forms are produced. For example, "ponies" gives "poni" and "pony".
			addCandidate(5, 3, "y", 4);
		}
		else {
			// These tests are not chained, so "wolves" yields "wolve", "wolv" and "wolf".
			if (word.endsWith("s")) {
				if (word.endsWith("'s")) {
					addCandidate(4, 2, null, 4);
				} else {
					addCandidate(3, 1, null, 4);
				}
			}
			if (word.endsWith("es")) {
				addCandidate(4, 2, null, 4);
			}
			if (word.endsWith("ves")) {
				addCandidate(5, 3, "f", 4);
			}
		}
		
		// --- RULE 1B, ending ---			
		if (word.endsWith("eed")) {
			// Drops only "d". For example, "agreed" becomes "agree".
			addCandidate(5, 1, null, 4);
		}
		
		else if (word.endsWith("ied")) {
			// For example, "carried" becomes "carry".
			addCandidate(5, 3, "y", 4);
		}
		else {			
			if(word.endsWith("ed")) {
				// For example, "hoped" gives both "hope" and "hop".
				addCandidate(4, 1, null, 4);
				addCandidate(4, 2, null, 4);
			}

			// double consonant before "ed"
			if(word.length() > 5 && charFromEnd(word, 2) == charFromEnd(word, 3) && word.endsWith("ed"))
				addCandidate(5, 3, null, 4);
		}
		
		// --- RULE 2, ing => e ---
		if (word.endsWith("ing")) {
			// For example, "making" gives "make" and "mak".
			addCandidate(5, 3, "e", 4);
			addCandidate(5, 3, null, 4);		
		}

		// double consonant, like hitting => hit
		if (word.length() > 6 && charFromEnd(word, 3) == charFromEnd(word, 4) && word.endsWith("ing")) {
			// Cuts the doubled letter plus "ing". For example, "hitting" becomes "hit".
			addCandidate(6, 4, null, 4);
		}
		
		// --- RULE 3, ly => y ---
		if (word.endsWith("ily") || word.endsWith("ity")) {
			// For example, "happily" becomes "happy". The else keeps these words out of the plain
			// "ly" and "ty" cuts.
			addCandidate(5, 3, "y", 4);	
		}
		else {
			if (word.endsWith("ly") || word.endsWith("ty")) {
				addCandidate(4, 2, null, 4);
				addCandidate(4, 1, null, 4);
			}
		}

		// --- RULE 4, adj ---
		if (word.endsWith("ational"))
			addCandidate(8, 5, "e", 3); // relational => relate

		if (word.endsWith("tional"))
			addCandidate(7, 2, null, 3); // tricky one, optional => option OR optio

		if (word.endsWith("ntion"))
			addCandidate(7, 4, "e", 3);

		// For example, "description" becomes "describe".
		if (word.endsWith("ption"))
			addCandidate(7, 5, "be", 3);

		if (word.endsWith("izer"))
			addCandidate(5, 1, null, 3);

		if (word.endsWith("ization"))
			addCandidate(8, 5, "e", 3);

		if (word.endsWith("ation"))
			addCandidate(7, 3, "e", 3);

		if (word.endsWith("ator"))
			addCandidate(6, 2, "e", 3); // creator => create

		if (word.endsWith("alism")) {
			addCandidate(6, 3, null, 3);
		}
		if (word.endsWith("iveness") || word.endsWith("fulness") || word.endsWith("ousness"))
			addCandidate(9, 4, null, 3);

		if (word.endsWith("ality"))
			addCandidate(6, 3, null, 3);

		if (word.endsWith("ivity"))
			addCandidate(6, 3, "e", 3);

		// Cuts five letters and adds "le". For example, "possibility" becomes "possible".
		if (word.endsWith("bility"))
			addCandidate(8, 5, "le", 3);

		if (word.endsWith("ology")) {
			addCandidate(7, 5, null, 3);
			addCandidate(7, 4, null, 3);
		}
		
		if (word.endsWith("icate"))
			addCandidate(7, 3, null, 3);

		if (word.endsWith("ative")) {
			addCandidate(8, 5, null, 3);
		}
		
		// Runs in addition to the cut above, so "creative" yields both "cre" and "create".
		if (word.endsWith("ative"))
			addCandidate(8, 3, "e", 3);

		if (word.endsWith("alize"))
			addCandidate(7, 3, null, 3);

		if (word.endsWith("icity"))
			addCandidate(8, 3, null, 3);

		if (word.endsWith("ical"))
			addCandidate(5, 2, null, 3);

		if (word.endsWith("ful"))
			addCandidate(5, 3, null, 4);

		// this could be verb or adj
		if (word.endsWith("ness"))
			addCandidate(6, 4, null, 4);
		if (word.endsWith("al"))
			addCandidate(4, 2, null, 4);

		// --- RULE 5, noun ---
		if (word.endsWith("ance") ||
			word.endsWith("ence") ||
			word.endsWith("able") ||
			word.endsWith("ible") ||
			word.endsWith("ment")
		) {
			addCandidate(6, 4, null, 3);
			addCandidate(6, 4, "e", 3);
		}
		if (word.endsWith("ic"))
			addCandidate(4, 2, null, 3);
		if (word.endsWith("ant") || word.endsWith("ent")) {
			addCandidate(5, 3, null, 3);
		}
		// "ment" and "ent" also match these words, so "replacement" yields several cuts.
		if (word.endsWith("ement")) {
			addCandidate(8, 5, null, 3); // replacement => replac
		}
		if (word.endsWith("sion") || word.endsWith("tion")) {
			addCandidate(7, 4, null, 3);
			// The d form turns "extension" into "extend".
			addCandidate(7, 4, "d", 3);
		}

		// --- RULE 6, ver ---
		if (word.endsWith("ism") || word.endsWith("ate") || word.endsWith("ous") || word.endsWith("ive") || word.endsWith("ize")) {
			addCandidate(5, 3, null, 3);
		}

		if (word.endsWith("ish")) {
			addCandidate(5, 3, null, 4);
			addCandidate(5, 3, "e", 4);
		}

		// --- RULE 7, adv ---
		if (word.endsWith("er")) {
			addCandidate(4, 1, null, 3);
			addCandidate(4, 2, null, 3);
		}
		// For example, "bigger" becomes "big".
		if (word.length() > 5 && charFromEnd(word, 2) == charFromEnd(word, 3) && word.endsWith("er"))
			addCandidate(5, 3, null, 4);

		if (word.endsWith("ier"))
			addCandidate(5, 3, "y", 4);

		if (word.endsWith("est")) {
			addCandidate(5, 2, null, 4);
			addCandidate(5, 3, null, 4);
		}
		// For example, "biggest" becomes "big".
		if (word.length() > 6 && charFromEnd(word, 3) == charFromEnd(word, 4) && word.endsWith("est"))
			addCandidate(6, 4, null, 4);

		// For example, "happiest" becomes "happy".
		if (word.endsWith("iest"))
			addCandidate(6, 4, "y", 4);
		
		// these are listed as prefixes that can be added to English words
		String [] prefixes = {"re", "de", "un", "kilo", "micro", "milli", "intra", "ultra", "mega", "nano", "pico", "pseudo"};
		
		// A negative back cuts from the front. The dashed form removes one more character. For
		// example, "re-enter" becomes "enter".
		for (String p : prefixes) {
			// with dash
			if (word.startsWith(p + "-")) {
				addCandidate(6, -(p.length() + 1), null, 2); // add negative number to as argument to cut the beginning
			}
			// without
			if (word.startsWith(p)) {
				addCandidate(6, -(p.length()), null, 2); // add negative number to as argument to cut the beginning
			}
		}
	}
}
