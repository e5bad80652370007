/*
 * Final step of a compress job, run on the UI thread. It reports either the before and after
 * folder sizes or the recorded last error, then ends the operation and lets the screen sleep
 * again.
 */
package com.miroro.fora;

import app.util.AppUtils;

public class CompressResultTask implements Runnable {
    public final MeasureSizeTask outer;
    public final long newSize;

    public CompressResultTask(MeasureSizeTask outer, long newSize) {
        this.outer = outer;
        this.newSize = newSize;
    }

    @Override
    public void run() {
        ForaApp app;
        String message;
        String title;

        // A null last error means the reload succeeded, because CompressTask cleared it and
        // SetSourceTask stores a path there.
        if (ForaApp.getLastError(outer.outer.outer.outer.outer.outer.outer.app) == null) {
            app = outer.outer.outer.outer.outer.outer.outer.app;
            // Seven hops up reach CompressFolderListener, and three hops reach CompressTask's
            // beforeSize. For example, a compress that takes the folder from 10 MB to 6 MB gives
            // Saved from formatUsage(4 MB, 10 MB).
            message = "Old Size: " + AppUtils.formatMegabytes(outer.outer.outer.beforeSize) + "\n" +
                    "New Size: " + AppUtils.formatMegabytes(newSize) + "\n" +
                    (outer.outer.outer.outer.outer.outer.outer.decompress ? "Used: " + AppUtils.formatUsage(newSize - outer.outer.outer.beforeSize, outer.outer.outer.beforeSize)
                            : "Saved: " + AppUtils.formatUsage(outer.outer.outer.beforeSize - newSize, outer.outer.outer.beforeSize));
            title = "Success";
        } else {
            app = outer.outer.outer.outer.outer.outer.outer.app;
            message = "Failed to compress/decompress file(s): \n\n" + ForaApp.getLastError(
                    outer.outer.outer.outer.outer.outer.outer.app);
            title = "Failure";
        }

        app.showMessage(null, title, message);
        ForaApp.finishOperation(outer.outer.outer.outer.outer.outer.outer.app, outer.outer.outer.outer.taskId);
        ForaApp.getBrowserView(outer.outer.outer.outer.outer.outer.outer.app).setKeepScreenOn(false);
    }
}
