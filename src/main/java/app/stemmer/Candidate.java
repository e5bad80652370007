package app.stemmer;

import java.util.ArrayList;

/**
 * Data class for containing a String candidate for Stemming
 * and The weight with the most likely being the highest.
 * 
 */
public class Candidate {
	public String word;
	public int weight;
	public Candidate(String w, int weight) {
		this.word = w;
		this.weight = weight;
	}
	/**
	 * Convenience method to create a String[] from the Words in the Candidates.
	 * @param list
	 * @return array of strings.
	 */
	public static String[] toWordsFromList(ArrayList<Candidate> list) {
		String [] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			// A null element in the list throws NullPointerException.
			result[i] = list.get(i).word;
		}
		return result;
	}
	/**
	 * Convenience method to create a String[] from the Words in the Candidates.
	 * @param list
	 * @return array of strings. 
	 */
	public static String[] toWordsFromArray(Candidate[] list) {
		String [] result = new String[list.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = list[i].word;
		}
		return result;
	}
	// --- OBJECT MEMBERS ---
	/**
	 * Equality testing of candidates is based on word equality. 
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Candidate candidate = (Candidate) o;

		// Weight is ignored, so the same word with different weights is equal. Stemmer relies on
		// this to drop duplicates after sorting by weight.
		return word != null ? word.equals(candidate.word) : candidate.word == null;
	}
	/**
	 * Hashing of candidates is based on hashing the string. 
	 */
	@Override
	public int hashCode() {
		// Matches equals: only the word is hashed, and a null word hashes to 0.
		return word != null ? word.hashCode() : 0;
	}
}
