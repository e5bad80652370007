/*
 * Maps a language code to Snowball stemmers and collects the distinct forms they produce for a
 * word. stemAll lowercases the code and builds a list of stemmers: three for "en", two each for
 * "nl" and "de", one for every other code in LANGUAGES, and none for any other code. It then
 * applies each stemmer repeatedly to its own output until a pass changes nothing, and gathers each
 * result that differs from the input into a set. LANGUAGES is sorted once when the class loads, so
 * callers can binary search it.
 */
package app.stemmer;

import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.ArmenianStemmer;
import org.tartarus.snowball.ext.BasqueStemmer;
import org.tartarus.snowball.ext.CatalanStemmer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.German2Stemmer;
import org.tartarus.snowball.ext.GermanStemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.IrishStemmer;
import org.tartarus.snowball.ext.ItalianStemmer;
import org.tartarus.snowball.ext.KpStemmer;
import org.tartarus.snowball.ext.LovinsStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.PorterStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Facade class for getting all Stemmers from the snowball library for a given language 
 * for convenient use by our Stemmers in app.stemmer.
 */


public class SnowballStemmers {
	/**
	 * Languages that have a snowball stemmer, sorted for binary search
	 */
	public final static String[] LANGUAGES = {"hy", "eu", "ca", "da", "nl", "en", "fi", "fr", "de", "hu", "ga", "it", "no", "pt", "ro", "ru", "es", "sv", "tr"};
	static {
		// The literal is not in alphabetical order, so this in-place sort is what makes
		// Arrays.binarySearch on LANGUAGES give correct answers.
		Arrays.sort(LANGUAGES);
	}
	
	public static String[] stemAll(String word, String language) {
		
		ArrayList<SnowballProgram> languageStemmers = new ArrayList<SnowballProgram>(4);

		// Lowercasing lets "EN" or "De" match the codes below; an unmatched code leaves the list
		// empty, and the method then returns an empty array.
		language = language.toLowerCase();
		
		if ("hy".equals(language))
			languageStemmers.add(new ArmenianStemmer());
		
		if ("eu".equals(language))
			languageStemmers.add(new BasqueStemmer());
		
		if ("ca".equals(language))
			languageStemmers.add(new CatalanStemmer());
		
		if ("da".equals(language))
			languageStemmers.add(new DanishStemmer());
		
		// Dutch has two stemmers, and the set below merges their forms.
		if ("nl".equals(language)) {
			languageStemmers.add(new DutchStemmer());
			languageStemmers.add(new KpStemmer());
		}
		
		if ("en".equals(language)) {
			languageStemmers.add(new EnglishStemmer());
			languageStemmers.add(new LovinsStemmer());
			languageStemmers.add(new PorterStemmer());
		}
		
		if ("fi".equals(language))
			languageStemmers.add(new FinnishStemmer());
		
		if ("fr".equals(language))
			languageStemmers.add(new FrenchStemmer());
		
		if ("de".equals(language)) {
			languageStemmers.add(new GermanStemmer());
			languageStemmers.add(new German2Stemmer());
		}
		if ("hu".equals(language))
			languageStemmers.add(new HungarianStemmer());
		
		if ("ga".equals(language))
			languageStemmers.add(new IrishStemmer());
		
		if ("it".equals(language))
			languageStemmers.add(new ItalianStemmer());
		
		if ("no".equals(language))
			languageStemmers.add(new NorwegianStemmer());
		
		if ("pt".equals(language))
			languageStemmers.add(new PortugueseStemmer());
		
		if ("ro".equals(language))
			languageStemmers.add(new RomanianStemmer());
		
		if ("ru".equals(language))
			languageStemmers.add(new RussianStemmer());
		
		if ("es".equals(language)) 
			languageStemmers.add(new SpanishStemmer());
		
		if ("sv".equals(language)) 
			languageStemmers.add(new SwedishStemmer());
		
		if ("tr".equals(language)) 
			languageStemmers.add(new TurkishStemmer());
		
		HashSet<String> forms = new HashSet<String>(8);
		
		for (SnowballProgram stemmer : languageStemmers) {
			try {
				
				// Each stemmer starts from the original word, not from the previous stemmer's
				// output.
				stemmer.setCurrent(word);
				String last;
				// For example, if pass one turns the word into A and pass two leaves A as A, then
				// A is added and the loop ends because last equals the current value.
				do {
					last = stemmer.getCurrent();
					stemmer.stem();
					String current = stemmer.getCurrent();
					// A form equal to the input adds nothing, and the HashSet drops forms that
					// several stemmers share.
					if (!current.equals(word)) {
						// yes, add this new form
						forms.add(current);
					}
					// continue if we haven't looped back around
				} while (!last.equals(stemmer.getCurrent()));
			} catch (Exception e) {
				// A failing stemmer is reported and skipped; forms already collected, from earlier
				// stemmers or earlier passes, are kept.
				e.printStackTrace();
				Stemmer.reportError(e, stemmer.toString());
			}
		}
		// HashSet order is unspecified, so the array order carries no ranking.
		return forms.toArray(new String[0]);
		
	}

}
