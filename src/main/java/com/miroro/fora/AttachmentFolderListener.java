/*
 * Lists the ZIP files in the given attachment folder and passes the array to the UI thread.
 * listFiles leaves the array null if the folder can't be read, and a null folder does nothing.
 */
package com.miroro.fora;

import app.dictionary2.LookupServer;

import java.io.File;

public class AttachmentFolderListener implements LookupServer.FileCallback {
    public final ForaApp app;

    public AttachmentFolderListener(ForaApp app) {
        this.app = app;
    }

    @Override
    public void onFile(File file) {
        if (file != null) {
            File[] files = file.listFiles(new AttachedFileFilter(this));
            app.runOnUi(new ListAttachmentsTask(this, files));
        }
    }
}
