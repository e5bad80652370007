/*
 * Shows the splitting failure message with the splitter's text. SplitProgressListener.logAt posts
 * it to the UI thread.
 */
package com.miroro.fora;

public class SplitFailureTask implements Runnable
{
    public final SplitProgressListener progressListener;
    public final String message;

    public SplitFailureTask(SplitProgressListener progressListener, String message)
    {
        this.progressListener = progressListener;
        this.message = message;
    }

    @Override
    public void run()
    {
        progressListener.sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app.showMessage(
                null,
                "Failure",
                "Splitting was failed: \n" + message);
    }
}
