/*
 * Keeps name-sorted lists of weighted names, merging duplicates by keeping the smaller weight.
 * RankedItemComparator ranks them: lower weight first, then a tie rule chosen by the weight. Lists
 * passed to the add methods must already be sorted by nameOrder, since addOrMerge binary-searches
 * them.
 */
package app.dictionary;

import app.archive.StringTools;
import app.text.EditDistance;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RankedItem {
  public String name;
  public int weight;

  public RankedItem (String name, int weight) {
    this.name = name;
    this.weight = weight;
  }

  public static Comparator<RankedItem> nameOrder = new Comparator<RankedItem>() {
    @Override
    public int compare (RankedItem a, RankedItem b) {
      return a.name.compareTo(b.name);
    }
  };

  public static void addOrMerge (ArrayList<RankedItem> lst, RankedItem item) {
    // A negative result encodes the insertion point, so -(i + 1) turns -3 into index 2 and keeps
    // the list sorted.
    int i = Collections.binarySearch(lst, item, nameOrder);

    if (i >= 0) {
      RankedItem saved = lst.get(i);

      // A duplicate name keeps the better, smaller weight: weights 5 and 2 merge to 2.
      saved.weight = Math.min(saved.weight, item.weight);
    } else {
      i = -(i + 1);
      lst.add(i, item);
    }
  }

  public static void addAllFrom (ArrayList<RankedItem> a, ArrayList<RankedItem> b) {
    // Copying to an array first means passing the same list as both arguments does not iterate a
    // list while inserting into it.
    RankedItem[] lst = b.toArray(new RankedItem[0]);

    addArray(a, lst);
  }

  public static void addArray (ArrayList<RankedItem> a, RankedItem[] lst) {
    for (RankedItem item : lst) addOrMerge(a, item);
  }

  public static void addStrings (ArrayList<RankedItem> a, String[] lst, int weight) {
    for (String item : lst) addOrMerge(a, new RankedItem(item, weight));
  }

  public static String[] toStringArray (ArrayList<RankedItem> a) {
    int n = a.size();
    String[] strs = new String[n];

    for (int i = 0; i < n; i++) strs[i] = a.get(i).name;
    return strs;
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RankedItem that = (RankedItem) o;
    return (name != null) ? name.equals(that.name) : (that.name == null);
  }

  @Override
  public int hashCode () {
    return (name != null) ? name.hashCode() : 0;
  }

  public static class RankedItemComparator implements Comparator<RankedItem> {
    public String target;

    public RankedItemComparator (String target) {
      this.target = target;
    }

    @Override
    public int compare (RankedItem a, RankedItem b) {
      int i, j;

      // Lower weight wins; ties at weight 4 or 5 prefer fewer words and then alphabetical order,
      // and ties at 2, 3 or 7 prefer names closer to target.
      if ((i = a.weight) != (j = b.weight)) return Integer.compare(i, j);

      if ((i == 4) || (i == 5)) {
        i = StringTools.splitToWords(a.name).size();
        j = StringTools.splitToWords(b.name).size();
        if (i != j) return Integer.compare(i, j);
        return a.name.compareTo(b.name);
      } else
      if ((i == 2) || (i == 3) || (i == 7)) {
        // Equal edit distances compare as 0, with no fallback to the name.
        return Integer.compare(EditDistance.distance(this.target, a.name), EditDistance.distance(this.target, b.name));
      } else {
        return a.name.compareTo(b.name);
      }

    }
  }
}
