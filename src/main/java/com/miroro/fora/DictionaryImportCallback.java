/*
 * Receives events from a dictionary import and turns them into UI effects: progress updates, a
 * failure dialog, or handing the finished name to the lookup server to add. Both the failure path
 * and the two tasks picked after adding call finishJob. finishJob runs the finish action and
 * releases keep-screen-on.
 */
package com.miroro.fora;

import app.util.EventLogger;

public class DictionaryImportCallback extends EventLogger {
    public final ForaApp app;

    public DictionaryImportCallback(ForaApp app) {
        this.app = app;
    }

    @Override
    public void logStatus(long taskId, String name) {
        // addDictionaryThen picks one of the two tasks for name, and both end the job.
        ForaApp.getLookupServer(app).addDictionaryThen(name, new ImportDictionaryTask(this), new DictionaryExistsTask(this));
    }

    public final void finishJob() {
        ForaApp.getFinishAction(app).run();
        ForaApp.getBrowserView(app).setKeepScreenOn(false);
    }

    @Override
    public void setLevel(int level) {
        ForaApp.showProgress(app, null, level);
    }

    @Override
    public void logAt(long taskId, String error) {
        ForaApp.hideProgress(app);
        app.runOnUi(new IndexingFailureNotifier(this, error));
        finishJob();
    }

    @Override
    public void logMessage(String message) {
        ForaApp.showProgress(app, message, -1);
    }

    /**
     * Storing the cancel action also keeps the screen on, until finishJob releases it.
     */
    @Override
    public void runLater(long taskId, Runnable task) {
        ForaApp.getBrowserView(app).setKeepScreenOn(true);
        ForaApp.setCancelAction(app, taskId, task);
    }

    public static void finishJobFor(DictionaryImportCallback obj) {
        obj.finishJob();
    }
}
