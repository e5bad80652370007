/*
 * Turns StarDictSplitter's EventLogger callbacks into app UI for one split operation. setLevel and
 * logMessage update the progress display, and runLater registers the splitter's cancel action.
 * logAt and logStatus both end the operation: logAt leads to the failure message and logStatus to
 * the success message. Each hides the progress and finishes taskId before posting its message.
 */
package com.miroro.fora;

import app.util.EventLogger;

public class SplitProgressListener extends EventLogger
{
    public final PartSizeCallback sizeCallback;
    /**
     * The operation id from PartSizeCallback, which was passed to startOperation. finishOperation
     * uses it rather than the jobId the splitter reports.
     */
    public final long taskId;

    public SplitProgressListener(PartSizeCallback sizeCallback, long taskId)
    {
        this.sizeCallback = sizeCallback;
        this.taskId = taskId;
    }

    @Override
    public void logAt(long jobId, String message)
    {
        // The progress is hidden and the operation finished before the failure message is queued,
        // so the app is already idle when the message appears.
        ForaApp.hideProgress(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app);
        ForaApp.finishOperation(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, taskId);
        sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app.runOnUi(
                new SplitFailureTask(this, message));
    }

    @Override
    public void setLevel(int level)
    {
        // Shows a numeric level with no text.
        ForaApp.showProgress(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, null, level);
    }

    @Override
    public void logMessage(String message)
    {
        // Shows text with -1 as the level, as ArchiveExportTask does before it has counted any
        // bytes.
        ForaApp.showProgress(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, message, -1);
    }

    @Override
    public void runLater(long jobId, Runnable task)
    {
        // The splitter's deferred runnable is registered as the app's cancel action, with the job's
        // id as the first argument.
        ForaApp.setCancelAction(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, jobId, task);
    }

    @Override
    public void logStatus(long jobId, String message)
    {
        // Same ending steps as logAt, but SplitSuccessTask is posted and the splitter's message is
        // not shown.
        ForaApp.hideProgress(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app);
        ForaApp.finishOperation(sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, taskId);
        sizeCallback.sizeInputHandler.splitActionHandler.splitTypeListener.listener.app.runOnUi(
                new SplitSuccessTask(this));
    }
}
