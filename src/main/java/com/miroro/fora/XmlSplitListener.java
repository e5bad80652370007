/*
 * Turns an XML splitter's EventLogger callbacks into app UI for one operation. Each call reaches
 * the app through the splitPartSizeListener chain. setLevel and logMessage update the progress
 * display, and runLater registers the splitter's cancel action under its jobId. logAt ends with a
 * failure message and logStatus with a success message. Both first hide the progress and finish
 * taskId.
 */
package com.miroro.fora;

import app.util.EventLogger;

public class XmlSplitListener extends EventLogger
{
    public final SplitPartSizeListener splitPartSizeListener;
    /**
     * The operation id that finishOperation uses. It differs from the jobId arguments, which only
     * runLater uses.
     */
    public final long taskId;

    public XmlSplitListener(SplitPartSizeListener splitPartSizeListener, long taskId)
    {
        this.splitPartSizeListener = splitPartSizeListener;
        this.taskId = taskId;
    }

    @Override
    public void logAt(long jobId, String message)
    {
        // The progress is hidden and the operation finished before XmlSplitFailureTask is queued,
        // so the UI is idle when the failure appears.
        ForaApp.hideProgress(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app);
        ForaApp.finishOperation(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app, taskId);
        splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app.runOnUi(new XmlSplitFailureTask(this, message));
    }

    @Override
    public void setLevel(int level)
    {
        // Shows a numeric level with no text.
        ForaApp.showProgress(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app, null, level);
    }

    @Override
    public void logMessage(String message)
    {
        // Shows text with -1 as the level.
        ForaApp.showProgress(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app, message, -1);
    }

    @Override
    public void runLater(long jobId, Runnable task)
    {
        // The splitter's deferred runnable is registered as the app's cancel action, with the job's
        // id as the first argument.
        ForaApp.setCancelAction(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app, jobId, task);
    }

    @Override
    public void logStatus(long jobId, String message)
    {
        // Same ending steps as logAt, except that the success task is posted and the message is
        // not shown.
        ForaApp.hideProgress(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app);
        ForaApp.finishOperation(splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app, taskId);
        splitPartSizeListener.splitFileSelectedListener.mediaWikiInfoListener.splitTypeListener.listener.app.runOnUi(new XmlSplitSuccessTask(this));
    }
}
