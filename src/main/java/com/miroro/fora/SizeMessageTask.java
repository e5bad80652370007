/*
 * Shows the dictionary size message on the UI thread and then finishes the operation with the
 * value in sizeTask.bytes.
 */
package com.miroro.fora;

public class SizeMessageTask implements Runnable
{
    public final SizeCalculationTask sizeTask;
    public final String sizeText;

    public SizeMessageTask(SizeCalculationTask sizeTask, String sizeText)
    {
        this.sizeTask = sizeTask;
        this.sizeText = sizeText;
    }

    @Override
    public void run()
    {
        sizeTask.listener.app.showMessage(
                null,
                "Size",
                "Dictionaries use " + sizeText + " of memory on device");
        // Runs after showMessage, so the operation ends only once the result has been shown.
        ForaApp.finishOperation(sizeTask.listener.app, sizeTask.bytes);
    }
}
