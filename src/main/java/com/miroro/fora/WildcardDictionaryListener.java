package com.miroro.fora;

import query.PatternQuery;

/**
 * After a dictionary is picked, runs the pattern search limited to it, with the same pattern and
 * mode.
 */
public class WildcardDictionaryListener implements Dialogs.IntCallback {
    public final WildcardSearchRunnable wildcardSearchRunnable;

    public WildcardDictionaryListener(WildcardSearchRunnable wildcardSearchRunnable) {
        this.wildcardSearchRunnable = wildcardSearchRunnable;
    }

    @Override
    public void onChoice(int index) {
        if (index != -1) {
            // index comes from the dialog built from names, so ids must be parallel to names.
            PatternQuery wildcardQuery =
                    new PatternQuery(
                            this.wildcardSearchRunnable.patternSearchCallback.pattern,
                            this.wildcardSearchRunnable.patternSearchCallback.isWildcard,
                            this.wildcardSearchRunnable.ids[index]);
            ForaApp.getLibrary(
                    this.wildcardSearchRunnable.patternSearchCallback.app
            ).patternSearch(
                    new WildcardSearchResultCallback(this),
                    wildcardQuery);
        }
    }
}
