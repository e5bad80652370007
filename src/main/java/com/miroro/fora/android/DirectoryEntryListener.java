/*
 * Handles the text typed in the storage-directory dialog: non-empty input is saved as the new
 * storage directory, and then the restart or status notice is shown.
 */
package com.miroro.fora.android;

import com.miroro.fora.BrowserView;

import java.io.File;

public class DirectoryEntryListener implements BrowserView.StringCallback {
    public final StorageChoiceListener choiceListener;

    public DirectoryEntryListener(StorageChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onResult(String s) {
        // Cancel in showTextDialog passes null, and empty input is ignored in the same way.
        if ((null == s) || (0 == s.length())) {
            return;
        }
        choiceListener.action.activity.setStorageDir(new File(s));
        ForaActivity.triggerStorageSettingDialog(choiceListener.action.activity);
    }
}
