/*
 * Receives the description title from describeAll and posts StatisticsRequestTask with it to the
 * UI thread.
 */
package com.miroro.fora;

import app.events.DescriptionListener;

public class TotalSizeCallback implements DescriptionListener
{
    public final StatisticsQueryTask queryTask;

    public TotalSizeCallback(StatisticsQueryTask queryTask)
    {
        this.queryTask = queryTask;
    }

    @Override
    public void onDescription(String title)
    {
        queryTask.reader.listener.app.runOnUi(new StatisticsRequestTask(this, title));
    }
}
