/*
 * On the UI thread, reloads files in the callback's mode and passes its done action on unchanged.
 */
package com.miroro.fora;

public class ReloadTask implements Runnable {
    public final OpenFileCallback outer;

    public ReloadTask(OpenFileCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ForaApp.reloadFiles(outer.app, outer.reloadMode, outer.onDone);
    }
}
