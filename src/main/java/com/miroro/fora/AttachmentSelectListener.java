/*
 * Turns a pick from the attachment list into a delete confirmation for that ZIP. An index of -1 is
 * ignored.
 */
package com.miroro.fora;

import java.io.File;

public class AttachmentSelectListener implements BrowserView.IntCallback {
    public final ListAttachmentsTask outer;

    public AttachmentSelectListener(ListAttachmentsTask outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            File file = outer.files[index];
            outer.outer.app.showConfirm(new DeleteConfirmListener(this, file), "Delete", "Delete " + file.getName() + "?");
        }
    }
}
