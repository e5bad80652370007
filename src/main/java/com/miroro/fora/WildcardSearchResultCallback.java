/*
 * Reports a running wildcard or regexp search to the app through the listener chain back to
 * PatternSearchCallback. The start shows a cancelable progress for the search id. Each progress
 * step shows the pattern and the current index. Results hide the progress and post
 * WildcardResultsRunnable to the UI thread. An error hides the progress and shows the message as a
 * toast.
 */
package com.miroro.fora;

import app.listener.RegexListener;

public class WildcardSearchResultCallback implements RegexListener {
    public final WildcardDictionaryListener wildcardDictionaryListener;

    public WildcardSearchResultCallback(WildcardDictionaryListener wildcardDictionaryListener) {
        this.wildcardDictionaryListener = wildcardDictionaryListener;
    }

    @Override
    public void onStarted(long id, Runnable cancelCallback, String message) {
        ForaApp.showCancelableProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app,
                id, cancelCallback);
    }

    @Override
    public void onResults(long id, String[] matches) {
        ForaApp.hideProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app);
        this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app.runOnUi(
                new WildcardResultsRunnable(this, matches));
    }

    @Override
    public void onProgress(int index) {
        ForaApp.showProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app,
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.pattern,
                index);
    }

    @Override
    public void onError(long id, String message) {
        // Progress is hidden on both the results path and the error path, so the indicator is
        // removed however the search ends.
        ForaApp.hideProgress(
                this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app);
        this.wildcardDictionaryListener.wildcardSearchRunnable.patternSearchCallback.app
                .showToast(message);
    }
}
