package app.dictionary2;

import java.util.Locale;

/**
 * Public fields start at these defaults: English source (locale) and target (collatorLocale)
 * languages, UTF-8.
 */
public class DictionaryOptions {
    public String label = "A Dictionary";
    public Locale locale = Locale.ENGLISH;
    public Locale collatorLocale = Locale.ENGLISH;
    public String encoding = "UTF-8";
    public String description = "";
}
