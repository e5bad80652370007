/*
 * Offers the dictionaries that support wildcard or regexp search in a choice dialog titled by the
 * search kind, and passes the pick to WildcardDictionaryListener. names feeds the dialog, and ids
 * is later indexed with the chosen position.
 */
package com.miroro.fora;

public class WildcardSearchRunnable implements Runnable {
    public final PatternSearchCallback patternSearchCallback;
    public final String[] names;
    public final long[] ids;

    public WildcardSearchRunnable(PatternSearchCallback patternSearchCallback,
                                  String[] names, long[] ids) {
        this.patternSearchCallback = patternSearchCallback;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public void run() {
        // A null or empty list shows a toast instead, so ids is only indexed after a real choice.
        if (this.names != null && this.names.length > 0) {
            this.patternSearchCallback.app.showChoiceDialog(
                    new WildcardDictionaryListener(this),
                    this.patternSearchCallback.isWildcard ? "Wildcard Search" : "RegExp Search",
                    this.names,
                    null, false);
        } else {
            this.patternSearchCallback.app.showToast(
                    "No dictionaries of type supporting wildcard/regexp search");
        }
    }
}
