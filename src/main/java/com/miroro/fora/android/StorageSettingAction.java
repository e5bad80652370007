/*
 * Opens the storage choice dialog after the Storage Info message. It lists the directory labels
 * and then two extra entries, and hands them to a StorageChoiceListener that maps the picked index
 * back onto labels and paths.
 */
package com.miroro.fora.android;

import com.miroro.fora.BrowserView;
import com.miroro.fora.ForaApp;

import java.util.ArrayList;
import java.util.Collections;

public class StorageSettingAction implements BrowserView.Callback {
    public final String[] labels;
    public final String[] paths;
    public final ForaActivity activity;

    public StorageSettingAction(ForaActivity activity, String[] strings, String[] top) {
        this.activity = activity;
        this.labels = strings;
        this.paths = top;
    }

    @Override
    public void onResult() {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, labels);
        // These two entries sit at indices labels.length and labels.length + 1, which
        // StorageChoiceListener relies on.
        list.add("Use Default");
        list.add("Enter directory...");
        final String[] choices = new String[list.size()];
        list.toArray(choices);

        ForaApp app = ForaActivity.getApp(activity);
        app.showChoiceDialog(new StorageChoiceListener(this),
                "Storage Setting",
                choices,
                null,
                false);
    }
}
