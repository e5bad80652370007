/*
 * Checks that TextUtils.fitWidth shortens a long path with dots at the front or the back.
 */
package app.archive;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextUtilsTest {
	/** A long path is cut to exactly the width, its dots included, from the front or the back. */
	@Test
	public void fitWidthCutsToTheWidth() {
		String path = "/storage/emulated/0/dictionaries/english";
		// The path is 40 characters; at width 25 the 3 dots leave 22, so true keeps the last 22
		// and false the first 22.
		assertEquals("...0/dictionaries/english", TextUtils.fitWidth(path, 25, true));
		assertEquals("/storage/emulated/0/di...", TextUtils.fitWidth(path, 25, false));
	}
}
