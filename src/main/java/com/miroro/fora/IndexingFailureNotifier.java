/*
 * On the UI thread, shows the error text from a failed import in an Indexing Failure message
 * dialog.
 */
package com.miroro.fora;

public class IndexingFailureNotifier implements Runnable {
    public final DictionaryImportCallback outer;
    public final String message;

    public IndexingFailureNotifier(DictionaryImportCallback outer, String message) {
        this.outer = outer;
        this.message = message;
    }

    @Override
    public void run() {
        outer.app.showMessage(null, "Indexing Failure", message);
    }
}
