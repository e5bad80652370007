/*
 * Routes events from opening or reloading files, and progress events go to the progress display.
 * logStatus schedules ReloadTask, which reloads in reloadMode and passes onDone on. logAt
 * schedules SetSourceTask, which records the given path as the last error.
 */
package com.miroro.fora;

import app.util.EventLogger;

public class OpenFileCallback extends EventLogger {
    public final ForaApp app;
    public final boolean reloadMode;
    public final Runnable onDone;

    public OpenFileCallback(ForaApp app, boolean reloadMode, Runnable onDone) {
        this.app = app;
        this.reloadMode = reloadMode;
        this.onDone = onDone;
    }

    @Override
    public void logStatus(long taskId, String path) {
        ForaApp.hideProgress(app);
        app.runOnUi(new ReloadTask(this));
    }

    @Override
    public void setLevel(int level) {
        ForaApp.showProgress(app, null, level);
    }

    @Override
    public void logAt(long taskId, String path) {
        ForaApp.hideProgress(app);
        app.runOnUi(new SetSourceTask(this, path));
    }

    @Override
    public void logMessage(String message) {
        ForaApp.showProgress(app, message, -1);
    }

    /**
     * The first argument is passed on as the operation id for the cancel action.
     */
    @Override
    public void runLater(long delay, Runnable task) {
        ForaApp.setCancelAction(app, delay, task);
    }
}
