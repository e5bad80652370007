/*
 * On the UI thread, lists the attached ZIPs by name so the user can pick one to delete. It shows a
 * toast instead when there are none.
 */
package com.miroro.fora;

import java.io.File;

public class ListAttachmentsTask implements Runnable {
    public final AttachmentFolderListener outer;
    public final File[] files;

    public ListAttachmentsTask(AttachmentFolderListener outer, File[] files) {
        this.outer = outer;
        this.files = files;
    }

    @Override
    public void run() {
        // A null array, which comes from an unreadable folder, shows nothing at all.
        if (files != null) {
            if (files.length != 0) {
                int len = files.length;
                String[] names = new String[len];
                for (int i = 0; i < len; i++) {
                    names[i] = files[i].getName();
                }
                outer.app.showChoiceDialog(new AttachmentSelectListener(this), "Resource ZIPs", names, null, false);
            } else {
                outer.app.showToast("No attached ZIPs");
            }
        }
    }
}
