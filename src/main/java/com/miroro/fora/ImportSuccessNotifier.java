/*
 * On the UI thread, shows the toast confirming that the dictionary was imported.
 */
package com.miroro.fora;

public class ImportSuccessNotifier implements Runnable {
    public final ImportDictionaryTask outer;

    public ImportSuccessNotifier(ImportDictionaryTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.app.showToast("Successfully imported dictionary");
    }
}
