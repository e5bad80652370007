/*
 * Reports a running fuzzy search to the app. The start shows a cancelable progress tied to the
 * search id. Each progress step shows the pattern with the current index. Results hide the
 * progress and post FuzzyResultsRunnable to the UI thread. All state is reached through the
 * listener chain back to FuzzySearchCallback.
 */
package com.miroro.fora;

import app.listener.FuzzySearchListener;

public class FuzzySearchResultCallback implements FuzzySearchListener {
    public final FuzzyDictionaryListener fuzzyDictionaryListener;

    public FuzzySearchResultCallback(FuzzyDictionaryListener fuzzyDictionaryListener) {
        this.fuzzyDictionaryListener = fuzzyDictionaryListener;
    }

    @Override
    public void onStarted(long id, Runnable cancelCallback, String message) {
        ForaApp.showCancelableProgress(this.fuzzyDictionaryListener.
                fuzzySearchRunnable.fuzzySearchCallback.app, id, cancelCallback);
    }

    @Override
    public void onProgress(int index, String word) {
        ForaApp.showProgress(this.fuzzyDictionaryListener.
                        fuzzySearchRunnable.fuzzySearchCallback.app,
                this.fuzzyDictionaryListener.
                        fuzzySearchRunnable.fuzzySearchCallback.pattern, index);
    }

    @Override
    public void onResults(long id, String[] matches) {
        // Progress is hidden before the results are posted, so it also disappears when matches is
        // empty.
        ForaApp.hideProgress(this.fuzzyDictionaryListener.fuzzySearchRunnable.fuzzySearchCallback.app);
        this.fuzzyDictionaryListener.fuzzySearchRunnable.fuzzySearchCallback.app.runOnUi(
                new FuzzyResultsRunnable(this, matches));
    }
}
