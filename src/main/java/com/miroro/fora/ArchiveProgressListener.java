/*
 * Connects the archiver's callbacks to ArchiveExportTask. start and finish publish and clear the
 * open stream in the task. updateProgress adds up bytes, shows a percentage and reports the task's
 * cancel flag.
 */
package com.miroro.fora;

import java.io.OutputStream;

import app.archive.ArchiveTools;

public class ArchiveProgressListener implements ArchiveTools.ArchiveListener
{
    public final ArchiveExportTask task;
    /**
     * Always at least 1, because ArchiveExportTask floors it before building this listener.
     */
    public final long total;
    public long bytesDone;

    public ArchiveProgressListener(ArchiveExportTask task, long total)
    {
        this.task = task;
        this.total = total;
        bytesDone = 0L;
    }

    @Override
    public void start(OutputStream stream)
    {
        ArchiveExportTask.setOutputStream(task, stream);
    }

    @Override
    public void finish()
    {
        ArchiveExportTask.setOutputStream(task, null);
    }

    @Override
    public boolean updateProgress(long bytes)
    {
        bytesDone += bytes;
        // Multiplying before dividing keeps integer precision: 250 bytes done of 1000 gives 25000
        // / 1000 = 25.
        int percent = (int)((bytesDone * 100L) / total);
        ForaApp.showProgress(task.launcher.handler.selectListener.listener.app,
                "Archiving",
                percent);
        // returning true asks the archiver to stop
        synchronized (ArchiveExportTask.getLock(task)) {
            return ArchiveExportTask.isCancelled(task);
        }
    }
}
