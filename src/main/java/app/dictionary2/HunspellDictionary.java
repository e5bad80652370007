/*
 * Presents a Hunspell dictionary folder as a DictionaryBase that gives no lookups or matches of
 * its own. Its identity is language plus country, and its id, language, country and article count
 * round-trip through a properties file. The DictionaryBuilder is created lazily by load and
 * released by unloadHunspell or delete, and isLoaded tests for it.
 */
package app.dictionary2;

import app.archive.FileUtils;
import app.archive.StringTools;
import app.dictionary.NamedValues;
import app.dictionary.RankedItem;
import app.formatter.PlainFormatter;
import app.formatter.TextFormatter;
import app.hunspell.DictionaryBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public class HunspellDictionary extends DictionaryBase {
    /**
     * Non-null exactly while loaded.
     */
    public DictionaryBuilder hunspell = null;
    public String path;
    public int articleCount;
    public String language;
    public String country;
    public TextFormatter parser;

    public HunspellDictionary(String path) {
        super();
        this.parser = new PlainFormatter();
        this.path = path;
    }

    public HunspellDictionary(String language, String country, String path) {
        super();
        this.parser = new PlainFormatter();

        this.language = language;
        this.country = country;
        this.path = path;
        // hashCode here is the override below, so language and country must already be set; the id
        // mixes that value with the path's hash.
        int [] ids = { hashCode(), path.hashCode() };
        id = Arrays.hashCode(ids);
    }

    public boolean load() {
        if (isLoaded())
            return true;
        // Built only once; later calls return true without rebuilding, and the method never
        // reports failure.
        hunspell = new DictionaryBuilder(path);
        return true;
    }
    public void unloadHunspell() {
        if (!isLoaded())
            return;
        hunspell = null;
    }
    public boolean applyProperties(Properties attrs) {
        try {
            // Missing id or articleCount fall back to -1 and 0, and missing language or country
            // become null; a bad number is printed and gives false, while fields assigned before
            // it keep their new values.
            id = Long.parseLong(attrs.getProperty("id", "-1"));
            language = attrs.getProperty("language");
            country = attrs.getProperty("country");
            articleCount = Integer.parseInt(attrs.getProperty("articleCount", "0"));
            return true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    public Properties toProperties() {
        Properties attrs = new Properties();
        attrs.setProperty("id", String.valueOf(id));
        // Properties rejects null values, so language and country must be non-null here.
        attrs.setProperty("language", language);
        attrs.setProperty("country", country);
        attrs.setProperty("articleCount", String.valueOf(articleCount));
        return attrs;
    }
    public final String buildName() {
        return "Hunspell" + " (" + StringTools.localeCode(new Locale(language, country)) + ")";
    }
    public boolean loadProperties() {
        // Reads hunspell.properties from the dictionary folder and applies it with the same
        // defaults and failure handling.
        Properties props = FileUtils.loadProperties(new File(path, "hunspell.properties"));
        return applyProperties(props);
    }

    @Override
    public void delete() {
        unloadHunspell();
        // The builder is released before its folder is removed.
        FileUtils.deleteRecursively(new File(path));
    }
    @Override
    public int getArticleCount() {
        return articleCount;
    }
    /**
     * Gives no matches: collectMatches adds nothing and lookup returns null.
     */
    @Override
    public void collectMatches(ArrayList<RankedItem> items, String match, int maxItems, final int limitLength) { }
    @Override
    public NamedValues lookup(String[] words, int lhsLength) {
        return null;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        HunspellDictionary hun = (HunspellDictionary) obj;

        // Equal only when the base class agrees and both country and language match, with null
        // matching null.
        return !(country != null ? !country.equals(hun.country) : hun.country != null)
                && !(language != null ? !language.equals(hun.language) : hun.language != null);
    }
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        int result = (language != null ? language.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        return result;
    }
    @Override
    public String getDescription() {
        return "Hunspell Dictionary.";
    }
    @Override
    public String getName() {
        return buildName();
    }
    @Override
    public File getDictionaryFile() {
        // The first of DictionaryBuilder.fileNames inside the folder; never null, so the full-text
        // filter always reaches its text-file check.
        return new File(getDirectory(), DictionaryBuilder.fileNames[0]);
    }
    @Override
    public String getDisplayName() {
        return buildName();
    }
    @Override
    public File getDirectory() {
        return new File(path);
    }
    @Override
    public String getLanguageDescription() {
        // Locale lower-cases the code, so "EN" becomes "en".
        return new Locale(language).getLanguage();
    }
    @Override
    public TextFormatter getFormatter() {
        return parser;
    }
    @Override
    public String getTypeName() {
        return "Hunspell";
    }
    @Override
    public boolean isLoaded() {
        return hunspell != null;
    }
    public DictionaryBuilder getHunspell() {
        return hunspell;
    }
}
