/*
 * Delivers one search result on the UI thread, but only while the operation that produced it is
 * still current. The entry is appended to the app's entry list and its HTML is appended to the
 * result view. A row is then added whose index comes from the listener's shared counter, so rows
 * are numbered 0, 1, 2 in the order they are run.
 */
package com.miroro.fora;

import app.dictionary2.SearchResult;

public class AddDictionaryRunnable implements Runnable {
    public final ImportProgressListener importProgressListener;
    public final SearchResult entry;

    public AddDictionaryRunnable(ImportProgressListener importProgressListener,
                                 SearchResult entry) {
        this.importProgressListener = importProgressListener;
        this.entry = entry;
    }


    @Override
    public void run() {
        if (ForaApp.getCurrentOperationId(this.importProgressListener.app) ==
                this.importProgressListener.startId) {
            // add new entry to list
            ForaApp.getEntries(this.importProgressListener.app).add(
                    this.entry);
            // update UI
            this.importProgressListener.app.appendViewContent(
                    ForaApp.getResultView(this.importProgressListener.app), this.entry.html);
            // nextIndex post-increments, so the first row gets 0. Nothing in this flow resets the
            // counter between results of the same listener.
            this.importProgressListener.app.addResultRow(
                    this.entry.url, this.entry.dictName,
                    ImportProgressListener.nextIndex(
                            this.importProgressListener),
                    false);
        }
    }
}
