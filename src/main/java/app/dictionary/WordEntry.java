/*
 * Holds a word with its variants, kind and flags; equals, hashCode and BY_NAME depend on the word
 * alone, so entries differing only in other fields are equal.
 */
package app.dictionary;

import java.util.Comparator;

public class WordEntry {

    public String word;
    public String[] variants;
    public int kind;
    public int flags;

    public WordEntry(String word, String[] variants, int kind, int flags) {
        this.word = word;
        this.variants = variants;
        this.kind = kind;
        this.flags = flags;
    }

    public static final Comparator<WordEntry> BY_NAME = new Comparator<WordEntry>() {
        @Override
        public int compare(WordEntry o1, WordEntry o2) {
            // Natural String order, which throws when either word is null, unlike equals and
            // hashCode.
            return o1.word.compareTo(o2.word);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WordEntry that = (WordEntry) o;

        return !(word != null ? !word.equals(that.word) : that.word != null);

    }

    @Override
    public int hashCode() {
        return word != null ? word.hashCode() : 0;
    }

    public static class EntryException extends RuntimeException {
        public EntryException(String error) {
            super(error);
        }
    }
}
