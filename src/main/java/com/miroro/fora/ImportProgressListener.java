/*
 * Receives the events of one dictionary lookup and turns each into a runnable on the UI thread.
 * The start resets the view, each result appends an entry, and the finish records history and adds
 * a no-results placeholder if needed. The runnables share this object's startId, which lets them
 * skip work for an operation that is no longer current. They also share its counter, which numbers
 * result rows.
 */
package com.miroro.fora;

import app.dictionary2.SearchResult;
import app.listener.SearchListener;

public class ImportProgressListener implements SearchListener {
    public final ForaApp app;
    public final long startId;
    public final boolean recordHistory;
    public final String dictionaryName;
    /**
     * Next result row index, starting at 0. It is changed only through nextIndex.
     */
    public int counter;

    public ImportProgressListener(ForaApp app,
                                  long startId,
                                  boolean recordHistory,
                                  String dictionaryName) {
        this.app = app;
        this.startId = startId;
        this.recordHistory = recordHistory;
        this.dictionaryName = dictionaryName;
        this.counter = 0;
    }

    public static int nextIndex(ImportProgressListener importProgressListener) {
        return importProgressListener.counter++;
    }

    @Override
    public void onStart(long id, Runnable cancelCallback) {
        ForaApp.startOperation(this.app, id);
        this.app.runOnUi(new ResetProgressRunnable(this));
    }

    @Override
    public void onProgress(int matches, int wordCount) {
    }

    @Override
    public void onResult(SearchResult entry) {
        this.app.runOnUi(new AddDictionaryRunnable(this, entry));
    }

    @Override
    public void onFinished(long id, boolean complete) {
        this.app.runOnUi(new AddDictionaryEntryRunnable(this));
        ForaApp.finishOperation(this.app, id);
    }
}
