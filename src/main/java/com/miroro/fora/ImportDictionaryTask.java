/*
 * Ends a successful import. It hides progress, queues the success toast on the UI thread, and
 * finishes the job so the screen may sleep.
 */
package com.miroro.fora;

public class ImportDictionaryTask implements Runnable {
    public final DictionaryImportCallback outer;

    public ImportDictionaryTask(DictionaryImportCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ForaApp.hideProgress(outer.app);
        outer.app.runOnUi(new ImportSuccessNotifier(this));
        DictionaryImportCallback.finishJobFor(outer);
    }
}
