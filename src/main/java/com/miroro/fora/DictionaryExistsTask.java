/*
 * Ends an import whose dictionary already exists. It hides progress, queues the notice on the UI
 * thread, and finishes the job so the screen may sleep.
 */
package com.miroro.fora;

public class DictionaryExistsTask implements Runnable {
    public final DictionaryImportCallback outer;

    public DictionaryExistsTask(DictionaryImportCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ForaApp.hideProgress(outer.app);
        outer.app.runOnUi(new DictionaryExistsNotifier(this));
        DictionaryImportCallback.finishJobFor(outer);
    }
}
