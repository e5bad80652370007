package com.miroro.fora;

import task.FuzzyCallback;

/**
 * Progress and results for a fuzzy search in one chosen dictionary. Progress is shown on start and
 * hidden on results.
 */
public class FuzzySearchResultCallback implements FuzzyCallback {
    public final FuzzyDictionaryListener fuzzyDictionaryListener;

    public FuzzySearchResultCallback(FuzzyDictionaryListener fuzzyDictionaryListener) {
        this.fuzzyDictionaryListener = fuzzyDictionaryListener;
    }

    @Override
    public void onStart(long id, Runnable cancelCallback, String message) {
        ForaApp.showCancelableProgress(this.fuzzyDictionaryListener.
                fuzzySearchRunnable.fuzzySearchCallback.app, id, cancelCallback);
    }

    @Override
    public void onSelect(int index, String word) {
        // The progress text combines the search pattern with the current index. word is not shown.
        ForaApp.updateSearchProgress(this.fuzzyDictionaryListener.
                        fuzzySearchRunnable.fuzzySearchCallback.app,
                this.fuzzyDictionaryListener.
                        fuzzySearchRunnable.fuzzySearchCallback.pattern, index);
    }

    @Override
    public void onResults(long id, String[] matches) {
        // Progress is hidden before the results are posted to the UI.
        ForaApp.hideCancelableProgress(this.fuzzyDictionaryListener.fuzzySearchRunnable.fuzzySearchCallback.app);
        this.fuzzyDictionaryListener.fuzzySearchRunnable.fuzzySearchCallback.app.postToUi(
                new FuzzyResultsRunnable(this, matches));
    }
}
