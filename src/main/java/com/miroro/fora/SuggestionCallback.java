/*
 * Receives the events of a suggestion task. Start and finish mark the operation id as started and
 * finished in the app. Matches are posted to the UI thread as SuggestionsRunnable. showEmpty is
 * passed on and decides whether an empty result is announced.
 */
package com.miroro.fora;

import app.listener.TaskListener;

public class SuggestionCallback implements TaskListener {
    public final ForaApp app;
    public final boolean showEmpty;

    public SuggestionCallback(ForaApp app,
                              boolean showEmpty) {
        this.app = app;
        this.showEmpty = showEmpty;
    }

    @Override
    public void onStart(long id, Runnable cancelCallback) {
        ForaApp.startOperation(this.app, id);
    }

    @Override
    public void onResult(String[] matches) {
        this.app.runOnUi(
                new SuggestionsRunnable(this, matches));
    }

    @Override
    public void onFinished(long id) {
        ForaApp.finishOperation(this.app, id);
    }
}
