/*
 * On the UI thread, tells the user by toast that the dictionary already exists.
 */
package com.miroro.fora;

public class DictionaryExistsNotifier implements Runnable {
    public final DictionaryExistsTask outer;

    public DictionaryExistsNotifier(DictionaryExistsTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.app.showToast("Dictionary already exists");
    }
}
