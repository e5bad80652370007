package com.miroro.fora.android;

import static org.junit.Assert.*;

import app.dictionary2.DictionaryOptions;
import app.importer.Samples;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Looking words up from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private AppDriver startWithAnimals() throws Exception {
		AppDriver driver = new AppDriver();
		DictionaryOptions options = new DictionaryOptions();
		options.label = "Animals";
		driver.importDictionary(Samples.write(new File(tmp.getRoot(), "animals.txt"),
			"cat\tKatze {dog}\ndog\tHund\ncats\tmore than one cat\n"), options, "Animals");
		return driver;
	}

	@Test
	public void typedWordShowsItsArticleAndAMissingWordTheNotFoundPage() throws Exception {
		AppDriver driver = startWithAnimals();
		driver.submit("cat");
		String page = driver.waitFor("Katze");
		assertTrue(page.contains("Animals"));

		driver.submit("bird");
		driver.waitFor("Nothing found for <b>bird</b>");
	}
}
