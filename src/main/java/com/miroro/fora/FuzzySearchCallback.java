/*
 * First step of a fuzzy search. It holds the pattern, and when the dictionary names and ids arrive
 * it moves to the UI thread so FuzzySearchRunnable can offer them.
 */
package com.miroro.fora;

import app.listener.NamesListener;

public class FuzzySearchCallback implements NamesListener {
    public final ForaApp app;
    public final String pattern;

    public FuzzySearchCallback(ForaApp app,
                               String pattern) {
        this.app = app;
        this.pattern = pattern;
    }

    @Override
    public void onNames(String[] names, long[] ids) {
        this.app.runOnUi(
                new FuzzySearchRunnable(this, names, ids));
    }
}
