/*
 * Shows wildcard or regexp matches on the UI thread. With matches, a toast gives the pattern and
 * the count, so "ab*" with 12 results shows "ab* (12)", and the word list shows the results. With
 * none, only a "No wildcard/regexp results" toast appears and the word list is left unchanged.
 */
package com.miroro.fora;

public class WildcardResultsRunnable implements Runnable {
    public final WildcardSearchResultCallback wildcardSearchResultCallback;
    public final String[] results;

    public WildcardResultsRunnable(WildcardSearchResultCallback wildcardSearchResultCallback, String[] results) {
        this.wildcardSearchResultCallback = wildcardSearchResultCallback;
        this.results = results;
    }

    @Override
    public void run() {
        if (this.results.length != 0) {
            this.wildcardSearchResultCallback.wildcardDictionaryListener
                    .wildcardSearchRunnable.patternSearchCallback.app
                    .showToast(this.wildcardSearchResultCallback.wildcardDictionaryListener
                            .wildcardSearchRunnable.patternSearchCallback.pattern +
                            " (" + this.results.length + ")");
            this.wildcardSearchResultCallback.wildcardDictionaryListener
                    .wildcardSearchRunnable.patternSearchCallback.app
                    .showWordList(this.results);
        } else {
            this.wildcardSearchResultCallback.wildcardDictionaryListener
                    .wildcardSearchRunnable.patternSearchCallback.app
                    .showToast("No wildcard/regexp results");
        }
    }
}
