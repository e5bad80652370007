/*
 * First step of a wildcard or regular-expression search. It keeps the pattern and which kind of
 * search it is. When dictionary names and ids arrive, it posts WildcardSearchRunnable to the UI
 * thread to offer them.
 */
package com.miroro.fora;

import app.listener.NamesListener;

public class PatternSearchCallback implements NamesListener {
    public final ForaApp app;
    public final String pattern;
    public final boolean isWildcard;

    public PatternSearchCallback(ForaApp app,
                                 String pattern,
                                 boolean isWildcard) {
        this.app = app;
        this.pattern = pattern;
        this.isWildcard = isWildcard;
    }

    @Override
    public void onNames(String[] names, long[] ids) {
        this.app.runOnUi(
                new WildcardSearchRunnable(this, names, ids));
    }
}
