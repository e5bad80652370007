package app.stemmer;

import com.miroro.fora.libs.snowball.SnowballProgram;
import com.miroro.fora.libs.snowball.ext.ArmenianStemmer;
import com.miroro.fora.libs.snowball.ext.BasqueStemmer;
import com.miroro.fora.libs.snowball.ext.CatalanStemmer;
import com.miroro.fora.libs.snowball.ext.DanishStemmer;
import com.miroro.fora.libs.snowball.ext.DutchStemmer;
import com.miroro.fora.libs.snowball.ext.EnglishStemmer;
import com.miroro.fora.libs.snowball.ext.FinnishStemmer;
import com.miroro.fora.libs.snowball.ext.FrenchStemmer;
import com.miroro.fora.libs.snowball.ext.German2Stemmer;
import com.miroro.fora.libs.snowball.ext.GermanStemmer;
import com.miroro.fora.libs.snowball.ext.HungarianStemmer;
import com.miroro.fora.libs.snowball.ext.IrishStemmer;
import com.miroro.fora.libs.snowball.ext.ItalianStemmer;
import com.miroro.fora.libs.snowball.ext.KpStemmer;
import com.miroro.fora.libs.snowball.ext.LovinsStemmer;
import com.miroro.fora.libs.snowball.ext.NorwegianStemmer;
import com.miroro.fora.libs.snowball.ext.PorterStemmer;
import com.miroro.fora.libs.snowball.ext.PortugueseStemmer;
import com.miroro.fora.libs.snowball.ext.RomanianStemmer;
import com.miroro.fora.libs.snowball.ext.RussianStemmer;
import com.miroro.fora.libs.snowball.ext.SpanishStemmer;
import com.miroro.fora.libs.snowball.ext.SwedishStemmer;
import com.miroro.fora.libs.snowball.ext.TurkishStemmer;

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
		// Sorted once at class load because Stemmer binary-searches this array, and the literal is
		// not in alphabetical order.
		Arrays.sort(LANGUAGES);
	}
	
	public static String[] stemAll(String word, String language) {
		
		ArrayList<SnowballProgram> languageStemmers = new ArrayList<SnowballProgram>(4);

		// Uses the default locale. A null language throws here. An unlisted code matches no
		// stemmer and yields an empty array.
		language = language.toLowerCase();
		
		if ("hy".equals(language))
			languageStemmers.add(new ArmenianStemmer());
		
		if ("eu".equals(language))
			languageStemmers.add(new BasqueStemmer());
		
		if ("ca".equals(language))
			languageStemmers.add(new CatalanStemmer());
		
		if ("da".equals(language))
			languageStemmers.add(new DanishStemmer());
		
		if ("nl".equals(language)) {
			languageStemmers.add(new DutchStemmer());
			languageStemmers.add(new KpStemmer());
		}
		
		// Several stemmers may serve one language, and the forms from all of them are collected.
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
		
		// A set, so a form produced by more than one stemmer appears once. Array order is
		// unspecified.
		HashSet<String> forms = new HashSet<String>(8);
		
		for (SnowballProgram stemmer : languageStemmers) {
			try {
				
				stemmer.setCurrent(word);
				String last;
				// Feeds each result back until a pass leaves the text unchanged. Every
				// intermediate form except the input word is kept.
				do {
					last = stemmer.getCurrent();
					stemmer.stem();
					String current = stemmer.getCurrent();
					if (!current.equals(word)) {
						// yes, add this new form
						forms.add(current);
					}
					// continue if we haven't looped back around
				} while (!last.equals(stemmer.getCurrent()));
			} catch (Exception e) {
				// A failing stemmer is reported and skipped. Forms it added before failing stay,
				// and the remaining stemmers still run.
				e.printStackTrace();
				Stemmer.reportError(e, stemmer.toString());
			}
		}
		return forms.toArray(new String[0]);
		
	}

}
