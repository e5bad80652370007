/*
 * Dispatches the main-menu pick by comparing the chosen label with fixed strings. A label must
 * match exactly to have any effect, and an unknown label does nothing. Simple choices call
 * straight into ForaApp. Others open a further dialog whose listener receives this object, and
 * later steps reach the app through it. Size and statistics jobs get a fresh operation id, which
 * is started before a task carrying that id is queued on the lookup server.
 */
package com.miroro.fora;

import java.util.ArrayList;

public class MainMenuListener implements BrowserView.IntCallback {
    public final ForaApp app;
    public final String[] choices;

    public MainMenuListener(ForaApp app, String[] choices) {
        this.app = app;
        this.choices = choices;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            // choices must be the array the menu was built from, since the index is used on it
            // directly. A cancel (-1) does nothing.
            String choice = this.choices[index];

            if ("Import Dictionary".equals(choice)) {
                ForaApp.importDictionary(app);
            }
            // Export and profile deletion both need library info. When it is null, these choices
            // do nothing.
            if ("Export Dictionary".equals(choice) &&
                    ForaApp.getLibraryInfo(app) != null) {
                // The export dialog lists the library names. With none, a toast is shown instead.
                if (ForaApp.getLibraryInfo(app).names.length > 0) {
                    app.showChoiceDialog(
                            new DictionarySelectionListener(this),
                            "Export Dictionary", ForaApp.getLibraryInfo(app).names, null, false);
                } else {
                    app.showToast("No dictionaries");
                }
            }
            if ("Add to Profile".equals(choice)) {
                // The two add-to-profile choices differ only in the poster passed to refreshThen.
                ForaApp.getLookupServer(app).refreshThen(
                        new BusyOffPoster(this));
            }
            if ("Add All to Profile".equals(choice)) {
                ForaApp.getLookupServer(app).refreshThen(
                        new BusyOnPoster(this));
            }
            if ("New Profile".equals(choice)) {
                app.showInputDialog(new ProfileNameListener(this),
                        "New Profile", "Enter profile name:", "");
            }
            if ("Delete Profile".equals(choice) &&
                    ForaApp.getLibraryInfo(app) != null) {
                // count (the profile index) must be a valid index into paths (the profile names)
                // for the name to be looked up.
                String profileName = ForaApp.getLibraryInfo(app).paths[ForaApp.getLibraryInfo(app).count];
                app.showConfirm(
                        new ProfileConfirmListener(this),
                        null, "'" + profileName + "'\nDelete profile?");
            }
            if ("Switch Profile".equals(choice)) {
                ForaApp.showProfiles(app);
            }
            if ("Show Size".equals(choice)) {
                // Each job gets its own id from nextOperationId, and that id is made current
                // before the task is queued.
                long operationId = app.nextOperationId();
                ForaApp.startOperation(app, operationId);
                ForaApp.getLookupServer(app).enqueueRunnable(
                        new SizeCalculationTask(this, operationId));
            }
            if ("Statistics".equals(choice)) {
                long operationId = app.nextOperationId();
                ForaApp.startOperation(app, operationId);
                ForaApp.getLookupServer(app).enqueueRunnable(
                        new DictionarySizeReader(this, operationId));
            }
            if ("Change Storage".equals(choice)) {
                ForaApp.getBrowserView(app).loadUrl("setStorage");
            }
            if ("Split File".equals(choice)) {
                // The same two labels are passed to SplitTypeListener, so its index lookup reads
                // the list shown here.
                ArrayList<String> choices = new ArrayList<>(4);
                choices.add("StarDict");
                choices.add("MediaWiki Dump");
                String[] choicesArray = choices.toArray(new String[0]);
                app.showChoiceDialog(
                        new SplitTypeListener(this, choicesArray),
                        "Split File", choicesArray, null, false);
            }
            if ("Delete File".equals(choice)) {
                ForaApp.chooseFileToDelete(app);
            }
        }
    }
}
