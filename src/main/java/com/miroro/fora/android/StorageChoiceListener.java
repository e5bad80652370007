/*
 * Acts on the index picked in the storage choice dialog. An index below labels.length chooses that
 * listed directory's ".fora" folder, labels.length chooses the default location, and labels.length
 * + 1 opens a text dialog filled in with the current config path.
 */
package com.miroro.fora.android;

import com.miroro.fora.BrowserView;

import java.io.File;

public class StorageChoiceListener implements BrowserView.IntCallback {
    public final StorageSettingAction action;

    public StorageChoiceListener(StorageSettingAction action) {
        this.action = action;
    }

    @Override
    public void onResult(int i) {
        // -1 is ignored, and any other index outside 0..labels.length + 1 matches no branch.
        if (i != -1) {
            if ((i >= 0) && (i < action.labels.length)) {
                action.activity.setStorageDir(new File(action.paths[i], ".fora"));
                ForaActivity.triggerStorageSettingDialog(action.activity);
            }
            if (i == action.labels.length) {
                action.activity.setStorageDir(new File(action.activity.getExternalStoragePath(), ".fora"));
                ForaActivity.triggerStorageSettingDialog(action.activity);
            }
            if (i == action.labels.length + 1) {
                action.activity.showTextDialog(new DirectoryEntryListener(this),
                        "Configuration",
                        "Storage directory:",
                        action.activity.getConfigDir().getAbsolutePath());
            }
        }
    }
}
