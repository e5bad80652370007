/*
 * Receives the dictionary picked from the wildcard or regexp dialog. It starts a regex search on
 * the lookup server with the saved pattern, the wildcard flag and that dictionary's id. Progress
 * and results go to WildcardSearchResultCallback.
 */
package com.miroro.fora;

import app.search.RegexSearchParams;

public class WildcardDictionaryListener implements BrowserView.IntCallback {
    public final WildcardSearchRunnable wildcardSearchRunnable;

    public WildcardDictionaryListener(WildcardSearchRunnable wildcardSearchRunnable) {
        this.wildcardSearchRunnable = wildcardSearchRunnable;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            // ids is indexed with the position chosen in the dialog of names, so the index picks
            // the matching id. A cancel (-1) starts nothing.
            RegexSearchParams wildcardQuery =
                    new RegexSearchParams(
                            this.wildcardSearchRunnable.patternSearchCallback.pattern,
                            this.wildcardSearchRunnable.patternSearchCallback.isWildcard,
                            this.wildcardSearchRunnable.ids[index]);
            ForaApp.getLookupServer(
                    this.wildcardSearchRunnable.patternSearchCallback.app
            ).searchRegex(
                    new WildcardSearchResultCallback(this),
                    wildcardQuery);
        }
    }
}
