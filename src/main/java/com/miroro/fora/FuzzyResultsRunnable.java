/*
 * Shows fuzzy-search matches on the UI thread. A non-empty array goes to the word list. An empty
 * one only produces a "No fuzzy suggestions" toast and leaves the word list unchanged.
 */
package com.miroro.fora;

public class FuzzyResultsRunnable implements Runnable {
    public final FuzzySearchResultCallback fuzzySearchResultCallback;
    public final String[] results;

    public FuzzyResultsRunnable(FuzzySearchResultCallback fuzzySearchResultCallback, String[] results) {
        this.fuzzySearchResultCallback = fuzzySearchResultCallback;
        this.results = results;
    }

    @Override
    public void run() {
        if (this.results.length != 0) {
            this.fuzzySearchResultCallback.fuzzyDictionaryListener.
                    fuzzySearchRunnable.fuzzySearchCallback.app.showWordList(this.results);
        } else {
            this.fuzzySearchResultCallback.fuzzyDictionaryListener.
                    fuzzySearchRunnable.fuzzySearchCallback.app.showToast("No fuzzy suggestions");
        }
    }
}
