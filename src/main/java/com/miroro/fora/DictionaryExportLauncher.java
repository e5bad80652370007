/*
 * Starts the archive export of the dictionary file that was chosen. It takes a fresh operation id
 * from the app and runs ArchiveExportTask on a named background thread.
 */
package com.miroro.fora;

import java.io.File;

import app.util.AppUtils;

public class DictionaryExportLauncher implements Runnable
{
    public final ExportFileSelectedHandler handler;
    public final File exportFile;

    public DictionaryExportLauncher(ExportFileSelectedHandler handler, File exportFile)
    {
        this.handler = handler;
        this.exportFile = exportFile;
    }

    @Override
    public void run()
    {
        long taskId;
        ArchiveExportTask task;
        // ArchiveExportTask registers its cancel action under this id.
        taskId = handler.selectListener.listener.app.nextOperationId();
        task = new ArchiveExportTask(this, taskId);
        AppUtils.startNamedThread(task, "Dictionary Exporter");
    }
}
