/*
 * Turns dictionary entry groups into output: Record summaries and their search keys, a
 * newline-joined listing of variant strings with optional repeat counts, and a ranked word list.
 * Each static helper walks every group's WordEntry terms in order, reading word, variants, kind
 * and flags. join and sortedTerms build new structures and leave the groups as they were, while
 * toSummaries hands the terms' variants arrays to the new Records. collectKeys works on the
 * Records that toSummaries returns.
 */
package app.dictionary;

import app.text.Folder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class EntryGroup {
  public static class Record {
    public final long            id;
    public final String          label;
    public final boolean         common;
    public final ArrayList<String[]> lists;

    public Record(long id, String label, boolean common, ArrayList<String[]> lists) {
      super();
      this.id     = id;
      this.label  = label;
      this.common = common;
      this.lists  = lists;
    }

    /**
     * Adds every key both lowercased and passed through Folder.fold, so a key whose folded form
     * equals its lowercased one is stored once. The returned order is unspecified, and an empty
     * list gives an empty array.
     */
    public static String[] collectKeys(ArrayList<Record> list) {
      HashSet<String> keys = new HashSet<>();
      for (Record record : list) {
        boolean           common = record.common;
        Iterator<String[]> it   = record.lists.iterator();
        // For common records each string is a key by itself: a line {"Ab", "Cd"} adds "ab", "cd"
        // and their folded forms.
        if (common) {
          while (it.hasNext()) {
            String[] line = it.next();
            for (String key : line) {
              String a = key.toLowerCase();
              String b = Folder.fold(a);

              keys.add(a);
              keys.add(b);
            }
          }
        }
        else {
          while (it.hasNext()) {
            String[] line = it.next();

            // Other records use the whole line as one key, joined with tabs, so {"Ab", "Cd"}
            // becomes "ab", a tab, then "cd".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < line.length; i++) {
              sb.append(line[i]);
              if (i != line.length - 1) sb.append("\t");
            }

            String a = sb.toString().toLowerCase();
            String b = Folder.fold(a);

            keys.add(a);
            keys.add(b);
          }
        }
      }
      return keys.toArray(new String[0]);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Record record = (Record) o;

      if (common != record.common) return false;
      if (id != record.id) return false;
      if (lists != null ? !lists.equals(record.lists) : record.lists != null) return false;
      return label != null ? label.equals(record.label) : record.label == null;
    }

    @Override
    public int hashCode() {
      int result = (int) (id ^ (id >>> 32));
      result = 31 * result + (label != null ? label.hashCode() : 0);
      result = 31 * result + (common ? 1 : 0);
      result = 31 * result + (lists != null ? lists.hashCode() : 0);
      return result;
    }
  }
  
  public final long       id;
  public final String     label;
  public final String     reading;
  public final boolean    common;
  public final WordEntry[] terms;

  public EntryGroup(long id, String label, String reading, boolean common, WordEntry[] terms) {
    super();
    this.id      = id;
    this.label   = label;
    this.reading = reading;
    this.common  = common;
    this.terms   = terms;
  }

  /**
   * Builds one Record per group in input order. Arrays in a HashSet compare by identity, so only a
   * term sharing the same variants array object is dropped, and the order of lists follows the
   * set's iteration rather than the term order.
   */
  public static ArrayList<Record> toSummaries(ArrayList<EntryGroup> entries) {
    ArrayList<Record> list = new ArrayList<>(entries.size());
    for (EntryGroup group : entries) {
      HashSet<String[]> set = new HashSet<>(group.terms.length);

      for (WordEntry term : group.terms) {
        set.add(term.variants);
      }

      ArrayList<String[]> lists = new ArrayList<>(set);
      list.add(new Record(group.id, group.label, group.common, lists));
    }
    return list;
  }

  /**
   * Lists each distinct variant string on its own line, lower kinds first, optionally suffixed
   * with how many distinct terms produced it, as in "a, b (2)". The variants are separated by ", "
   * when the first group is common and by " " otherwise. An empty result gives "".
   */
  public static String join(ArrayList<EntryGroup> entries, boolean indicate_repetition, boolean primary_only) {
    String separator = entries.size() == 0 ? " " : entries.get(0).common ? ", " : " ";
    ArrayList<String> terms = new ArrayList<>();

    // One counter per term across all groups; distinct strings never outnumber terms, so every
    // index into terms fits.
    int[] repetitions;
    {
      int count = 0;
      for (EntryGroup group : entries) {
        count += group.terms.length;
      }
      repetitions = new int[count];
    }

    { // collect
      // Term equality ignores kind, so terms differing only in kind collapse into whichever one
      // the set keeps.
      HashSet<Term> set = new HashSet<>(repetitions.length);

      for (EntryGroup group : entries) {
        for (WordEntry term : group.terms) {
          set.add(new Term(term.word, term.variants, term.kind));
        }
      }

      ArrayList<Term> set2 = new ArrayList<>(set);
      Collections.sort(set2, new Comparator<Term>() {
        @Override
        public int compare(Term a, Term b) {
          return Integer.compare(a.rank, b.rank);
        }
      });

      for (Term t : set2) {
        if (primary_only && t.rank != 0) continue;

        String[] variants = t.parts;

        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < variants.length; j++) {
          sb.append(variants[j]);
          if (j != variants.length - 1) sb.append(separator);
        }
        String t_string = sb.toString();

        int i;
        // Different words can yield the same variant string; its count goes to the slot of its
        // first appearance, keeping repetitions parallel to terms.
        if ((i = terms.indexOf(t_string)) != -1) {
          repetitions[i]++;
          continue;
        }

        terms.add(t_string);
        repetitions[terms.size() - 1]++;
      }
    }

    if (terms.size() != 0) {
      int         i  = 0;
      StringBuilder sb = new StringBuilder();
      for (String term : terms) {
        sb.append(term);
        if (indicate_repetition) {
          sb.append(" (");
          sb.append(repetitions[i]);
          sb.append(")");
        }
        if (i++ != terms.size() - 1) {
          sb.append("\n");
        }
      }

      return sb.toString();
    }
    else {
      return "";
    }
  }

  /**
   * De-duplication key for join: text is the word, parts the variants, rank the kind used for
   * ordering and primary_only filtering.
   */
  private static class Term {
    String text;
    String[] parts;
    int rank;

    Term(String text, String[] parts, int trust) {
      this.text  = text;
      this.parts = parts;
      this.rank  = trust;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Term t = (Term) o;

      return (text != null ? text.equals(t.text) : t.text == null) && Arrays.equals(parts, t.parts);
    }

    @Override
    public int hashCode() {
      int result = text != null ? text.hashCode() : 0;
      result = 31 * result + (parts != null ? Arrays.hashCode(parts) : 0);
      return result;
    }
  }

  /**
   * Returns each distinct term once, merged by WordEntry.BY_NAME with flags summed, then ordered
   * by kind ascending, summed flags descending, then word. For example, kind-0 "b" with flags 5
   * and kind-0 "a" with flags 2 come out as "b", then "a", then any kind-1 words.
   */
  public static String[] sortedTerms(ArrayList<EntryGroup> entries, boolean common_only) {
    ArrayList<WordEntry> list = new ArrayList<>(entries.size() * 32);

    for (EntryGroup group : entries) {
      for (WordEntry term : group.terms) {
        int k = term.kind;

        if (common_only && k != 0) continue;

        int i;
        // The list stays sorted by BY_NAME as it is built, which binarySearch requires. A repeat
        // adds its flags onto the entry already stored, a copy, so the caller's entries keep theirs.
        if ((i = Collections.binarySearch(list, term, WordEntry.BY_NAME)) >= 0) {
          WordEntry other = list.get(i);
          other.flags += term.flags;
        }
        else {
          // -(i) - 1 turns binarySearch's negative result into the insertion point that keeps
          // BY_NAME order.
          list.add(-(i) - 1, new WordEntry(term.word, term.variants, term.kind, term.flags));
        }
      }
    }

    Collections.sort(list, new Comparator<WordEntry>() {
      @Override
      public int compare(WordEntry a, WordEntry b) {
        int ak = a.kind, bk = b.kind;
        int af = a.flags, bf = b.flags;

        if (ak < bk || (ak == bk && bf < af)) return -1;
        if (ak > bk || (ak == bk && bf > af)) return 1;
        return a.word.compareTo(b.word);
      }
    });

    String[] terms2 = new String[list.size()];
    for (int i = 0; i < terms2.length; i++) {
      terms2[i] = list.get(i).word;
    }

    return terms2;
  }
}
