/*
 * Runs on the lookup server's queue and measures the folder's size before the job. It then hands
 * that size to CompressTask on the UI thread.
 */
package com.miroro.fora;

import app.archive.FileUtils;

public class MeasureBeforeTask implements Runnable {
    public final ConfirmCompressListener outer;
    public final long taskId;

    public MeasureBeforeTask(ConfirmCompressListener outer, long taskId) {
        this.outer = outer;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        long beforeSize = FileUtils.computeSizeSafe(outer.outer.folder);
        outer.outer.outer.app.runOnUi(new CompressTask(this, beforeSize));
    }
}
