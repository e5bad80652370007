/*
 * Receives the Bounds from getStats and posts StatisticsMessageTask with them to the UI thread.
 */
package com.miroro.fora;

import app.dictionary2.Bounds;

import app.events.StatisticsListener;

public class StatisticsCallback implements StatisticsListener
{
    public final StatisticsRequestTask sizeTask;

    public StatisticsCallback(StatisticsRequestTask sizeTask)
    {
        this.sizeTask = sizeTask;
    }

    @Override
    public void onStatistics(Bounds stats)
    {
        sizeTask.sizeCallback.queryTask.reader.listener.app.runOnUi(new StatisticsMessageTask(this, stats));
    }
}
