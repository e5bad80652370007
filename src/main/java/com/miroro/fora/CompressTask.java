/*
 * On the UI thread, makes the confirmed files the pending set, clears the last error and reloads
 * them in the chosen mode.
 */
package com.miroro.fora;

public class CompressTask implements Runnable {
    public final MeasureBeforeTask outer;
    public final long beforeSize;

    public CompressTask(MeasureBeforeTask outer, long beforeSize) {
        this.outer = outer;
        this.beforeSize = beforeSize;
    }

    @Override
    public void run() {
        ForaApp.getPendingFiles(outer.outer.outer.outer.app).clear();
        ForaApp.getPendingFiles(outer.outer.outer.outer.app).addAll(outer.outer.files);
        // Cleared so that CompressResultTask sees only an error raised by this reload.
        ForaApp.setLastError(outer.outer.outer.outer.app, null);
        ForaApp.reloadFiles(outer.outer.outer.outer.app,
                outer.outer.outer.outer.decompress,
                new ReloadAfterCompressTask(this));
    }
}
