/*
 * Takes the folder picked for a compress or decompress job and starts file collection on the UI
 * thread. A null folder is ignored.
 */
package com.miroro.fora;

import app.dictionary2.LookupServer;

import java.io.File;

public class CompressFolderListener implements LookupServer.FileCallback {
    public final ForaApp app;
    public final boolean decompress;

    public CompressFolderListener(ForaApp app, boolean decompress) {
        this.app = app;
        this.decompress = decompress;
    }

    @Override
    public void onFile(File file) {
        if (file != null) {
            app.runOnUi(new CollectFilesTask(this, file));
        }
    }
}
