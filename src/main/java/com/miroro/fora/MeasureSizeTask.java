/*
 * Queued after the reload, measures the folder again on the lookup server's queue. It passes the
 * new size to CompressResultTask on the UI thread.
 */
package com.miroro.fora;

import app.archive.FileUtils;

public class MeasureSizeTask implements Runnable {
    public final ReloadAfterCompressTask outer;

    public MeasureSizeTask(ReloadAfterCompressTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        long newSize = FileUtils.computeSizeSafe(outer.outer.outer.outer.outer.folder);
        outer.outer.outer.outer.outer.outer.app.runOnUi(new CompressResultTask(this, newSize));
    }
}
