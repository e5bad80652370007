/*
 * Second step of the statistics chain. It asks the lookup server to describe all dictionaries
 * through TotalSizeCallback and carries the formatted size text for the final message.
 */
package com.miroro.fora;

public class StatisticsQueryTask implements Runnable
{
    public final DictionarySizeReader reader;
    public final String sizeText;

    public StatisticsQueryTask(DictionarySizeReader reader, String sizeText)
    {
        this.reader = reader;
        this.sizeText = sizeText;
    }

    @Override
    public void run()
    {
        ForaApp.getLookupServer(reader.listener.app).describeAll(new TotalSizeCallback(this));
    }
}
