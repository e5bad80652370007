/*
 * Runs on the UI thread when a lookup starts. It clears the result view, the progress values and
 * the results, but only if the lookup's startId is still the current operation id, so a late start
 * leaves a newer operation's view alone. The row counter in ImportProgressListener is not reset
 * here.
 */
package com.miroro.fora;

public class ResetProgressRunnable implements Runnable {
    public final ImportProgressListener importProgressListener;

    public ResetProgressRunnable(ImportProgressListener importProgressListener) {
        this.importProgressListener = importProgressListener;
    }

    @Override
    public void run() {
        if (ForaApp.getCurrentOperationId(this.importProgressListener.app) ==
                this.importProgressListener.startId) {
            // reset UI
            this.importProgressListener.app.setViewContent(
                    ForaApp.getResultView(this.importProgressListener.app), "");
            this.importProgressListener.app.setProgressValues(0, 0);
            ForaApp.resetResults(this.importProgressListener.app);
        }
    }
}
