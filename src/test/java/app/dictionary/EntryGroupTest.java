/*
 * Checks EntryGroup.sortedTerms on two groups that share one word.
 */
package app.dictionary;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class EntryGroupTest {
	/** A word found in two dictionaries ranks by its summed flags, and the caller's entries keep theirs. */
	@Test
	public void sortedTermsSumRepeatsWithoutChangingTheEntries() {
		WordEntry catInFirst = new WordEntry("cat", null, 0, 1);
		ArrayList<EntryGroup> groups = new ArrayList<>();
		groups.add(new EntryGroup(1, "A", "A", false, new WordEntry[] {catInFirst, new WordEntry("ant", null, 0, 3)}));
		groups.add(new EntryGroup(2, "B", "B", false, new WordEntry[] {new WordEntry("cat", null, 0, 3), new WordEntry("bee", null, 1, 9)}));
		// cat has flags 1 and 3 in the two groups. The expected order puts it before ant (3) and
		// bee (9), and bee, the only entry with 1 as its third argument, is dropped when the flag
		// is true.
		assertEquals("[cat, ant, bee]", Arrays.toString(EntryGroup.sortedTerms(groups, false)));
		assertEquals("[cat, ant]", Arrays.toString(EntryGroup.sortedTerms(groups, true)));
		// Summing must not write the total back into the entry: flags stays 1, not 4.
		assertEquals(1, catInFirst.flags);
	}
}
