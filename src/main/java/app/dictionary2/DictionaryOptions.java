package app.dictionary2;

import java.util.Locale;

/**
 * Public fields start at these defaults: English input and output locales, UTF-8.
 */
public class DictionaryOptions {
    public String label = "A Dictionary";
    public Locale inputLocale = Locale.ENGLISH;
    public Locale outputLocale = Locale.ENGLISH;
    public String encoding = "UTF-8";
    public String description = "";
}
