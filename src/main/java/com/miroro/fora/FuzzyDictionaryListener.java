package com.miroro.fora;

import query.FuzzyQuery;

/**
 * After a dictionary is picked, runs the fuzzy search limited to it.
 */
public class FuzzyDictionaryListener implements Dialogs.IntCallback {
    public final FuzzySearchRunnable fuzzySearchRunnable;

    public FuzzyDictionaryListener(FuzzySearchRunnable fuzzySearchRunnable) {
        this.fuzzySearchRunnable = fuzzySearchRunnable;
    }

    @Override
    public void onChoice(int index) {
        if (index != -1) {
            // index comes from the dialog built from names, so ids must be parallel to names.
            FuzzyQuery wildcardQuery =
                    new FuzzyQuery(
                            this.fuzzySearchRunnable.fuzzySearchCallback.pattern,
                            this.fuzzySearchRunnable.ids[index]);
            ForaApp.getLibrary(
                    this.fuzzySearchRunnable.fuzzySearchCallback.app
            ).fuzzySearch(
                    new FuzzySearchResultCallback(this),
                    wildcardQuery);
        }
    }
}
