/*
 * Holds the description title and asks the lookup server for statistics through
 * StatisticsCallback. The title becomes the first line of the message.
 */
package com.miroro.fora;

public class StatisticsRequestTask implements Runnable
{
    public final TotalSizeCallback sizeCallback;
    public final String title;

    public StatisticsRequestTask(TotalSizeCallback sizeCallback, String title)
    {
        this.sizeCallback = sizeCallback;
        this.title = title;
    }

    @Override
    public void run()
    {
        ForaApp.getLookupServer(sizeCallback.queryTask.reader.listener.app).getStats(new StatisticsCallback(this));
    }
}
