/*
 * Computes the size of the lookup server's data directory and formats it in MB and GB. It then
 * posts SizeMessageTask to the UI thread to show the result.
 */
package com.miroro.fora;

import java.io.File;

import app.archive.FileUtils;
import app.util.AppUtils;

public class SizeCalculationTask implements Runnable
{
    public final MainMenuListener listener;
    /**
     * Passed by SizeMessageTask to finishOperation once the message is shown.
     */
    public final long bytes;

    public SizeCalculationTask(MainMenuListener listener, long bytes)
    {
        this.listener = listener;
        this.bytes = bytes;
    }

    @Override
    public void run()
    {
        long size;
        String sizeText;
        size = FileUtils.computeSizeSafe(new File(ForaApp.getLookupServer(listener.app).getDataDirPath()));
        // -1 from computeSizeSafe means the size is unknown and is shown as "Unknown MB".
        sizeText = size == -1 ? "Unknown MB" : (AppUtils.formatMegabytes(size) + " (" + AppUtils.formatGigabytes(size) + ")");
        listener.app.runOnUi(new SizeMessageTask(this, sizeText));
    }
}
