/*
 * Sets the given export task's cancelled flag to true while holding the lock returned by
 * ArchiveExportTask.getLock.
 */
package com.miroro.fora;

public class SynchronizedTask implements Runnable {
    public final ArchiveExportTask outer;

    public SynchronizedTask(ArchiveExportTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        synchronized (ArchiveExportTask.getLock(outer)) {
            ArchiveExportTask.setCancelled(outer, true);
        }
    }
}
