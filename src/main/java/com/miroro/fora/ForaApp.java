package com.miroro.fora;

import android.text.Html;

/**
 * The app's hub, made by ForaActivity.
 */
public class ForaApp {

    /**
     * Whether pages use the wide layout while the settings do not say.
     */
    public static boolean defaultWideLayout = false;

    /**
     * HTML (tags, entities, line breaks) as plain text.
     */
    @SuppressWarnings("deprecation")
    public static String transformText(String txt) {
        // The one-argument form is the one every API level has.
        return Html.fromHtml(txt).toString();
    }

    public static String stripHtml(String html) {
        return transformText(html);
    }
}
