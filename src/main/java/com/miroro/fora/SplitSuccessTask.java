/*
 * Shows the message that splitting succeeded, on the UI thread. SplitProgressListener.logStatus
 * posts it.
 */
package com.miroro.fora;

public class SplitSuccessTask implements Runnable
{
    public final SplitProgressListener progressListener;

    public SplitSuccessTask(SplitProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    @Override
    public void run()
    {
        progressListener.sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app.showMessage(
                null,
                "Success",
                "Splitting was successful");
    }
}
