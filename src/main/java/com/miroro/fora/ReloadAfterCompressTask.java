/*
 * Runs as the reload's done action and queues the after-size measurement, so the folder is
 * measured once the reload has finished.
 */
package com.miroro.fora;

public class ReloadAfterCompressTask implements Runnable {
    public final CompressTask outer;

    public ReloadAfterCompressTask(CompressTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ForaApp.getLookupServer(outer.outer.outer.outer.outer.app)
                .enqueueRunnable(new MeasureSizeTask(this));
    }
}
