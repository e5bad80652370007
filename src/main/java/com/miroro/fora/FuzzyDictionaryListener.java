/*
 * Receives the dictionary picked from the fuzzy-search dialog. It starts a fuzzy search of the
 * saved pattern in that dictionary, reporting progress and results to FuzzySearchResultCallback.
 */
package com.miroro.fora;

import app.search.FuzzySearchParams;

public class FuzzyDictionaryListener implements BrowserView.IntCallback {
    public final FuzzySearchRunnable fuzzySearchRunnable;

    public FuzzyDictionaryListener(FuzzySearchRunnable fuzzySearchRunnable) {
        this.fuzzySearchRunnable = fuzzySearchRunnable;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            // ids is indexed with the position chosen in the dialog of names, so the chosen index
            // selects the matching dictionary id. A cancel (-1) starts nothing.
            FuzzySearchParams wildcardQuery =
                    new FuzzySearchParams(
                            this.fuzzySearchRunnable.fuzzySearchCallback.pattern,
                            this.fuzzySearchRunnable.ids[index]);
            ForaApp.getLookupServer(
                    this.fuzzySearchRunnable.fuzzySearchCallback.app
            ).fuzzySearch(
                    new FuzzySearchResultCallback(this),
                    wildcardQuery);
        }
    }
}
