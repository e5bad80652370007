/*
 * On a yes from the confirm dialog, starts a numbered operation and keeps the screen on. It then
 * queues the before-size measurement on the lookup server.
 */
package com.miroro.fora;

import java.util.ArrayList;

public class ConfirmCompressListener implements BrowserView.BooleanCallback {
    public final CollectFilesTask outer;
    public final ArrayList files;

    public ConfirmCompressListener(CollectFilesTask outer, ArrayList files) {
        this.outer = outer;
        this.files = files;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // CompressResultTask later passes this same id to finishOperation.
            long taskId = outer.outer.app.nextOperationId();
            ForaApp.getBrowserView(outer.outer.app).setKeepScreenOn(true);
            ForaApp.startOperation(outer.outer.app, taskId);

            ForaApp.getLookupServer(outer.outer.app).enqueueRunnable(new MeasureBeforeTask(this, taskId));
        }
    }
}
