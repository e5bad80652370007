/*
 * Runs on the UI thread when a dictionary lookup finishes. It may first record the looked-up name
 * in the app's history. Then, if the lookup is still the current operation and the entry list is
 * still empty, it adds a placeholder entry and shows the no-results page. The entry list is filled
 * by the AddDictionaryRunnable instances that ImportProgressListener posts from onResult. History
 * is written whether or not the operation is still current.
 */
package com.miroro.fora;

import app.dictionary.HistoryTable;
import app.dictionary2.SearchResult;

public class AddDictionaryEntryRunnable implements Runnable {
    public final ImportProgressListener importProgressListener;

    public AddDictionaryEntryRunnable(ImportProgressListener importProgressListener) {
        this.importProgressListener = importProgressListener;
    }

    @Override
    public void run() {
        if (this.importProgressListener.recordHistory) {
            HistoryTable.HistoryEntry item =
                    new HistoryTable.HistoryEntry(
                            System.currentTimeMillis(),
                            this.importProgressListener.dictionaryName);
            // An empty history gets its first item at index 0, with the index set to match.
            // Otherwise the index is advanced first and the item is inserted at whatever index
            // advanceHistoryIndex leaves, so the history index always points at the new item.
            if (ForaApp.getHistory(this.importProgressListener.app).isEmpty()) {
                ForaApp.getHistory(this.importProgressListener.app).add(
                        item);
                ForaApp.setHistoryIndex(this.importProgressListener.app, 0);
            } else {
                ForaApp.advanceHistoryIndex(this.importProgressListener.app);
                ForaApp.getHistory(this.importProgressListener.app).add(
                        ForaApp.getHistoryIndex(this.importProgressListener.app), item);
            }
            // Saved in both branches, so the stored history matches the in-memory list after every
            // insert.
            ForaApp.saveHistory(this.importProgressListener.app);
        }
        // Skipped when another operation id has become current since this listener's startId, so a
        // finished older lookup leaves the newer view alone.
        if (ForaApp.getCurrentOperationId(this.importProgressListener.app) ==
                this.importProgressListener.startId) {
            // add record of new entry in list
            if (ForaApp.getEntries(this.importProgressListener.app).size() == 0) {
                // The same html string is passed as the placeholder's third argument and shown in
                // the result view, so the list and the view show the same page.
                String basePath =
                        ForaApp.buildNoResultsHtml(
                                this.importProgressListener.app,
                                this.importProgressListener.dictionaryName,
                                true);
                ForaApp.getEntries(this.importProgressListener.app).add(
                        new SearchResult(
                                this.importProgressListener.dictionaryName,
                                "NA", basePath, -1L, "None"));
                // update UI
                this.importProgressListener.app.setViewContent(
                        ForaApp.getResultView(this.importProgressListener.app),
                        basePath);
                ForaApp.refreshEntries(
                        this.importProgressListener.app,
                        ForaApp.getSelection(
                                this.importProgressListener.app),
                        false, true);
            }
        }
    }
}
