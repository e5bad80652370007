/*
 * Computes the size of the lookup server's data directory and formats it in MB and GB. It then
 * posts StatisticsQueryTask to the UI thread, which starts the statistics chain.
 */
package com.miroro.fora;

import java.io.File;

import app.archive.FileUtils;
import app.util.AppUtils;

public class DictionarySizeReader implements Runnable
{
    public final MainMenuListener listener;
    /**
     * Carried through the chain to StatisticsMessageTask, which passes it to finishOperation.
     */
    public final long bytes;

    public DictionarySizeReader(MainMenuListener listener, long bytes)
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
        // computeSizeSafe returns -1 when the size can't be found, and that yields "Unknown MB".
        sizeText = size == -1 ? "Unknown MB" : (AppUtils.formatMegabytes(size) + " (" + AppUtils.formatGigabytes(size) + ")");
        listener.app.runOnUi(new StatisticsQueryTask(this, sizeText));
    }
}
