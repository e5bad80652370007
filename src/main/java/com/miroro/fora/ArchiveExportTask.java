/*
 * Zips a dictionary's export directory into a uniquely named .zip in the browser view's current
 * directory. Progress is shown and keep-screen-on is set while it runs. run registers a cancel
 * action under taskId, then passes ArchiveProgressListener and ArchiveFileFilter to
 * ArchiveTools.zipDirectory. The listener stores the archiver's open stream in outputStream and
 * reads cancelled under lock after each progress step. When the archive fails, run keeps the error
 * text and deletes the partial file. It then posts ArchiveResultNotifier to the UI thread with
 * either the archive path or the error.
 */
package com.miroro.fora;

import java.io.File;
import java.io.OutputStream;

import app.archive.ArchiveTools;
import app.archive.FileUtils;
import app.dictionary2.DictionaryUtils;
import app.util.AppUtils;

public class ArchiveExportTask implements Runnable
{
    public final DictionaryExportLauncher launcher;
    public final long taskId;
    /**
     * Monitor that ArchiveProgressListener.updateProgress holds while it reads cancelled.
     */
    public final Object lock;
    /**
     * ArchiveProgressListener.start sets this to the archiver's stream and finish clears it. A
     * non-null value after the try block means the stream was left open, so run closes it.
     */
    public OutputStream outputStream;
    /**
     * Read under lock by ArchiveProgressListener.updateProgress after every progress step.
     */
    public boolean cancelled;

    public ArchiveExportTask(DictionaryExportLauncher launcher, long taskId)
    {
        this.launcher = launcher;
        this.taskId = taskId;
        lock = new Object();
        outputStream = null;
        cancelled = false;
    }

    public static Object getLock(ArchiveExportTask task)
    {
        return task.lock;
    }

    public static boolean isCancelled(ArchiveExportTask task)
    {
        return task.cancelled;
    }

    /**
     * Returns the assigned value, as a Java assignment expression does.
     */
    public static boolean setCancelled(ArchiveExportTask task, boolean cancelled)
    {
        return task.cancelled = cancelled;
    }

    public static OutputStream setOutputStream(ArchiveExportTask task, OutputStream stream)
    {
        return task.outputStream = stream;
    }

    @Override
    public void run()
    {
        File archiveFile;
        String archivePath, errorMessage;
        SynchronizedTask cancellationTask;
        archiveFile = null;
        archivePath = null;
        errorMessage = null;
        // Reset at the start so a rerun of the same task begins with no stale stream and
        // uncancelled.
        outputStream = null;
        cancelled = false;
        // Built around this task and registered with the app under taskId on the next lines.
        cancellationTask = new SynchronizedTask(this);
        ForaApp.getBrowserView(launcher.handler.selectListener.listener.app).setKeepScreenOn(true);
        ForaApp.setCancelAction(launcher.handler.selectListener.listener.app, taskId, cancellationTask);
        // Starts at -1 before any bytes are counted. ArchiveProgressListener later replaces it
        // with percentages.
        ForaApp.showProgress(launcher.handler.selectListener.listener.app, "Archiving", -1);
        try {
            String baseDir, uniqueFileName;
            long totalSize;
            baseDir = ForaApp.getBrowserView(launcher.handler.selectListener.listener.app).getCurrentUrl();
            // The archive name comes from the export directory's name with ".zip", made unique
            // within baseDir.
            uniqueFileName = DictionaryUtils.uniqueFileName(baseDir, launcher.exportFile.getName(), ".zip");
            archiveFile = new File(baseDir, uniqueFileName);
            totalSize = 0L;
            try {
                // A failed size count is tolerated: total stays 0 and is raised on the line below.
                totalSize = FileUtils.computeSize(launcher.exportFile);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // The floor of 1 keeps the percent division in ArchiveProgressListener from dividing
            // by zero. For example, a size count that failed or found nothing gives total 1.
            totalSize = Math.max(1L, totalSize);
            ArchiveTools.zipDirectory(launcher.exportFile,
                    archiveFile,
                    launcher.exportFile.getName(),
                    new ArchiveProgressListener(this, totalSize),
                    new ArchiveFileFilter(this));
            // Set only when zipDirectory returns without throwing, so ArchiveResultNotifier treats
            // a non-null path as success.
            archivePath = archiveFile.getAbsolutePath();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            // One without a message, such as a null pointer error, is reported too.
            if (errorMessage == null) errorMessage = e.toString();
        }
        finally {
            // Closes a stream the archiver left open because it threw before finish. Errors while
            // closing are ignored so they cannot replace the real result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception e) {}
                outputStream = null;
            }
        }
        // remove the partial archive after a failure
        if (errorMessage != null && archiveFile != null) {
            AppUtils.deleteQuietly(archiveFile);
        }
        ForaApp.hideProgress(launcher.handler.selectListener.listener.app);
        ForaApp.getBrowserView(launcher.handler.selectListener.listener.app).setKeepScreenOn(false);
        // The outcome is shown on the UI thread after the progress is hidden and keep-screen-on is
        // cleared.
        launcher.handler.selectListener.listener.app.runOnUi(new ArchiveResultNotifier(this,
                archivePath,
                errorMessage));
    }
}
