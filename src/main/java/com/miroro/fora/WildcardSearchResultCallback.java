package com.miroro.fora;

import search.WildcardCallback;

/**
 * Progress and results for a pattern search in one chosen dictionary. The cancelable progress is
 * shown on start and hidden on both completion and failure.
 */
public class WildcardSearchResultCallback implements WildcardCallback {
    public final WildcardDictionaryListener wildcardDictionaryListener;

    public WildcardSearchResultCallback(WildcardDictionaryListener wildcardDictionaryListener) {
        this.wildcardDictionaryListener = wildcardDictionaryListener;
    }

    @Override
    public void onStart(long id, Runnable cancelCallback, String message) {
        ForaApp.showCancelableProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app,
                id, cancelCallback);
    }

    @Override
    public void onComplete(long id, String[] matches) {
        // Progress is hidden before the results are posted, so it does not stay over the list.
        ForaApp.hideCancelableProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app);
        this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app.postToUi(
                new WildcardResultsRunnable(this, matches));
    }

    @Override
    public void onIndexChanged(int index) {
        // The progress text combines the search pattern with the current index.
        ForaApp.updateSearchProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app,
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.pattern,
                index);
    }

    @Override
    public void onFailure(long id, String message) {
        // On failure only the message is shown and no result list is posted, so the previous list
        // stays.
        ForaApp.hideCancelableProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app);
        this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app
                .showToast(message);
    }
}
