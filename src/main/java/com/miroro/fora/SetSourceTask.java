/*
 * Drops the pending files, stores the reported path as the last error, and runs any done action so
 * that waiting steps still finish.
 */
package com.miroro.fora;

public class SetSourceTask implements Runnable {
    public final OpenFileCallback outer;
    public final String path;

    public SetSourceTask(OpenFileCallback outer, String path) {
        this.outer = outer;
        this.path = path;
    }

    @Override
    public void run() {
        ForaApp.getPendingFiles(outer.app).clear();
        ForaApp.setLastError(outer.app, path);

        if (outer.onDone != null) {
            outer.onDone.run();
        }
    }
}
