/*
 * Offers the dictionaries that support fuzzy search in a choice dialog and passes the pick to
 * FuzzyDictionaryListener. names feeds the dialog, and ids is indexed with the same position.
 */
package com.miroro.fora;

public class FuzzySearchRunnable implements Runnable {
    public final FuzzySearchCallback fuzzySearchCallback;
    public final String[] names;
    public final long[] ids;

    public FuzzySearchRunnable(FuzzySearchCallback fuzzySearchCallback,
                               String[] names, long[] ids) {
        this.fuzzySearchCallback = fuzzySearchCallback;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public void run() {
        // A null or empty name list shows a toast instead of a dialog, so ids is only indexed when
        // there was something to choose.
        if (this.names != null && this.names.length > 0) {
            this.fuzzySearchCallback.app.showChoiceDialog(
                    new FuzzyDictionaryListener(this),
                    "Fuzzy Search",
                    this.names,
                    null, false);
        } else {
            this.fuzzySearchCallback.app.showToast(
                    "No dictionaries of type supporting fuzzy search");
        }
    }
}
