/*
 * Builds parallel arrays holding one Locale for each ISO language code the JVM lists, plus its
 * display name from StringTools. The constructor fills both arrays, and the getters return those
 * arrays themselves.
 */
package app.archive;

import java.util.Locale;

public class LocaleList {

    public Locale locales[];
    public String localeNames[];

    public LocaleList() {
       populate();
    }

    public String[] getLocaleNames() {
        return localeNames;
    }

    public int indexOfLocale(Locale locale) {
        // Only the language is compared, so any locale with language "fr" matches the first "fr"
        // entry whatever its country; -1 means no match.
        String targetLangCode = locale.getLanguage().toLowerCase();
        for(int i=0; i < locales.length; i++) {
            String langCode = locales[i].getLanguage().toLowerCase();
            if(langCode.equals(targetLangCode)) return i;
        }
        return -1;
    }

    public Locale[] getLocales() {
        return locales;
    }

    public final void populate() {
        String localeISOCodes[] = Locale.getISOLanguages();
        locales = new Locale[localeISOCodes.length];
        localeNames = new String[localeISOCodes.length];
        for(int i=0; i < localeISOCodes.length; i++) {
            Locale locale = new Locale(localeISOCodes[i]);
            locales[i] = locale;
            localeNames[i] = StringTools.localeDisplayName(locale);
        }
    }


}
