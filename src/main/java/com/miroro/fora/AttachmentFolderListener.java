package com.miroro.fora;

import dictionary2.DictionaryIndex;

import java.io.File;

public class AttachmentFolderListener implements DictionaryIndex.FileCallback {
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
