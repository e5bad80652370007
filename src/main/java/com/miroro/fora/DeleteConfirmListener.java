/*
 * On confirmation, deletes the chosen resource ZIP and its .rndx sibling, then reports the detach
 * with a toast.
 */
package com.miroro.fora;

import app.util.AppUtils;

import java.io.File;

public class DeleteConfirmListener implements BrowserView.BooleanCallback {
    public final AttachmentSelectListener outer;
    public final File file;

    public DeleteConfirmListener(AttachmentSelectListener outer, File file) {
        this.outer = outer;
        this.file = file;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            AppUtils.deleteQuietly(file);
            // The sibling's name is the ZIP's name with .rndx appended. For example, dict.zip also
            // removes dict.zip.rndx in the same folder.
            AppUtils.deleteQuietly(new File(file.getParent(), file.getName() + ".rndx"));
            outer.outer.outer.app.showToast("Resource ZIP detached");
        }
    }
}
