/*
 * Runs on the UI thread after an archive export. It shows a success message with the archive path
 * or a failure message with the error text.
 */
package com.miroro.fora;

public class ArchiveResultNotifier implements Runnable
{
    public final ArchiveExportTask task;
    public final String archivePath, errorMessage;

    public ArchiveResultNotifier(ArchiveExportTask task, String archivePath, String errorMessage)
    {
        this.task = task;
        this.archivePath = archivePath;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run()
    {
        // A null path means zipDirectory threw, and then errorMessage is non-null because
        // ArchiveExportTask falls back to the exception's toString.
        if (archivePath != null) {
            task.launcher.handler.selectListener.listener.app.showMessage(
                    null,
                    "Export Success",
                    "Archive successfully created: \n\n" + archivePath);
        } else {
            task.launcher.handler.selectListener.listener.app.showMessage(
                    null,
                    "Export Failure",
                    "Error creating archive: \n\n" + errorMessage);
        }
    }
}
