package com.miroro.fora;

import task.ResultsListener;

/**
 * Holds the pattern for the fuzzy search flow and posts the dictionary list to the UI.
 */
public class FuzzySearchCallback implements ResultsListener {
    public final ForaApp app;
    public final String pattern;

    public FuzzySearchCallback(ForaApp app,
                               String pattern) {
        this.app = app;
        this.pattern = pattern;
    }

    @Override
    public void onResults(String[] names, long[] ids) {
        this.app.postToUi(
                new FuzzySearchRunnable(this, names, ids));
    }
}
