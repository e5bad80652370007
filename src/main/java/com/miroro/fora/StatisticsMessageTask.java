/*
 * Last step of the statistics chain: DictionarySizeReader, StatisticsQueryTask, TotalSizeCallback,
 * StatisticsRequestTask, StatisticsCallback and then this task. The message is built from the
 * description title, the counts in stats and the size text computed at the start. After the
 * message is shown, it finishes the operation with the reader's bytes.
 */
package com.miroro.fora;

import java.text.NumberFormat;

import app.dictionary2.Bounds;

public class StatisticsMessageTask implements Runnable
{
    public final StatisticsCallback statisticsCallback;
    public final Bounds stats;

    public StatisticsMessageTask(StatisticsCallback statisticsCallback, Bounds stats)
    {
        this.statisticsCallback = statisticsCallback;
        this.stats = stats;
    }

    @Override
    public void run()
    {
        StringBuilder builder;
        String messageText;
        builder = new StringBuilder();
        builder.append(statisticsCallback.sizeTask.title);
        builder.append("\n");
        builder.append("\n");
        // With null stats, only the title is shown, and the trim below removes the two newlines
        // after it.
        if (stats != null) {
            builder.append("Dictionaries: ");
            // right is shown as the dictionary count and bottom as the article count.
            builder.append(stats.right);
            builder.append("\n");
            builder.append("Total Articles: ");
            // NumberFormat.getInstance uses the default locale, so large counts get that locale's
            // digit grouping.
            builder.append(NumberFormat.getInstance().format(stats.bottom));
            builder.append("\n");
            builder.append("Total Size: ");
            builder.append(statisticsCallback.sizeTask.sizeCallback.queryTask.sizeText);
        }
        messageText = builder.toString().trim();
        statisticsCallback.sizeTask.sizeCallback.queryTask.reader.listener.app.showMessage(
                null,
                "Statistics",
                messageText);
        ForaApp.finishOperation(statisticsCallback.sizeTask.sizeCallback.queryTask.reader.listener.app,
                statisticsCallback.sizeTask.sizeCallback.queryTask.reader.bytes);
    }
}
