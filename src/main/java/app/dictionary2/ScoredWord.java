/*
 * A candidate word with a score, where a lower score ranks first, and flag bits, plus helpers that
 * keep a bounded sorted list, merge lists while combining flags, and turn lists into text.
 * Identity is the word alone, so contains and indexOf find a word whatever its score or flags.
 */
package app.dictionary2;

import java.util.ArrayList;
import java.util.Collections;

public class ScoredWord {
    public String word;
    public int score;
    public int flags;

    public ScoredWord(String word, int score, int flags) {
        this.word = word;
        this.score = score;
        this.flags = flags;
    }

    /**
     * Keeps the list sorted by Suggestion.wordOrder and no longer than limit; once full, a word
     * enters only if its score is below the last entry's, which is then dropped. With limit 2,
     * [a:1, b:3] plus c:2 sorts to [a:1, c:2, b:3] and drops b. A word already present is ignored,
     * even with a better score.
     */
    public static void addBounded(ArrayList<ScoredWord> words, int limit, String word,
                                  int lengthDiff, final int flag) {
        if (words.size() >= limit) {
            if (lengthDiff < words.get(words.size() - 1).score) {
                ScoredWord scoredWord = new ScoredWord(word, lengthDiff, flag);
                if (!words.contains(scoredWord)) {
                    words.add(scoredWord);
                    Collections.sort(words, Suggestion.wordOrder);
                    words.remove(words.size() - 1);
                }
            }
        } else {
            ScoredWord scoredWord = new ScoredWord(word, lengthDiff, flag);
            if (!words.contains(scoredWord)) {
                words.add(scoredWord);
                Collections.sort(words, Suggestion.wordOrder);
            }
        }
    }

    /**
     * Keeps first-seen order; a repeated word ORs its flags into the first occurrence, which keeps
     * its own score. [a:1 f1] then [a:5 f2, b:2 f1] give [a:1 f1|f2, b:2 f1], and that first
     * object, owned by the caller's list, is changed in place.
     */
    public static ArrayList<ScoredWord> merge(ArrayList<ArrayList<ScoredWord>> wordLists) {
        int size = 0;
        for(ArrayList<ScoredWord> wordList : wordLists)
            size += wordList.size();

        ArrayList<ScoredWord> words = new ArrayList<>(size);
        for(ArrayList<ScoredWord> wordList : wordLists) {
            for (ScoredWord word : wordList) {
                if (words.contains(word)) {
                    ScoredWord scoredWord = words.get(words.indexOf(word));
                    scoredWord.flags |= word.flags;
                }
                else
                    words.add(word);
            }
        }
        return words;
    }

    /**
     * Newline-separated with no trailing newline; an empty list yields an empty string.
     */
    public static String join(ArrayList<ScoredWord> words) {
        StringBuilder wordText = new StringBuilder(words.size() * 16);
        for(int i = 0; i < words.size(); ++i) {
            wordText.append(words.get(i).word);
            if(i != words.size() - 1)
                wordText.append("\n");
        }
        return wordText.toString();
    }

    public static String[] toWords(ScoredWord[] words) {
        String [] texts = new String[words.length];
        for(int i = 0; i < words.length; ++i)
            texts[i] = words[i].word;
        return texts;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ScoredWord o = (ScoredWord) object;

        return !(word != null ? !word.equals(o.word) : o.word != null);
    }

    @Override
    public int hashCode() {
        return word != null ? word.hashCode() : 0;
    }
}
