/*
 * A word with an edit distance to a search string, plus the two orderings used for suggestions:
 * Suggestion by distance and ScoredWord by score, each breaking ties with String.compareTo.
 * Equality and hashing use the word only.
 */
package app.dictionary2;

import app.text.EditDistance;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Suggestion {
    public String word;
    public int distance;

    public Suggestion(String word, int distance) {
        this.word = word;
        this.distance = distance;
    }

    /**
     * Overwrites each distance with EditDistance.distance from search, sorts the given list in
     * place, and returns the words in that order. If "bat" and "cart" both get distance 1 and
     * "dog" gets 3, the result is bat, cart, dog.
     */
    public static String [] rankSuggestions(ArrayList<Suggestion> suggestions, String search) {
        for(Suggestion suggestion : suggestions)
            suggestion.distance = EditDistance.distance(search, suggestion.word);

        Collections.sort(suggestions, suggestionOrder);

        return toWords(suggestions);
    }
    public static String[] toWords(ArrayList<Suggestion> items) {
        String [] words = new String[items.size()];
        for(int i = 0; i < items.size(); ++i)
            words[i] = items.get(i).word;

        return words;
    }

    /**
     * ScoredWord.addBounded sorts with this, so the last element holds the highest score, with
     * ties ordered alphabetically.
     */
    static public final Comparator<ScoredWord> wordOrder = new Comparator<ScoredWord>() {
        @Override
        public int compare(ScoredWord object1, ScoredWord object2) {
            if(object1.score != object2.score)
                return Integer.compare(object1.score, object2.score);
            else
                return object1.word.compareTo(object2.word);
        }
    };

    static public Comparator<Suggestion> suggestionOrder = new Comparator<Suggestion>() {
        @Override
        public int compare(Suggestion object1, Suggestion object2) {
            if(object1.distance != object2.distance)
                return Integer.compare(object1.distance, object2.distance);
            else
                return object1.word.compareTo(object2.word);
        }
    };

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Suggestion o = (Suggestion) object;

        return !(word != null ? !word.equals(o.word) : o.word != null);
    }

    @Override
    public int hashCode() {
        return word != null ? word.hashCode() : 0;
    }
}
