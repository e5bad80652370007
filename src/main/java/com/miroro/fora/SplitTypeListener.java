package com.miroro.fora;

/**
 * Handles the choice of split type. Each type shows an info dialog whose callback carries on with
 * the flow.
 */
public class SplitTypeListener implements Dialogs.IntCallback {
    public final MainMenuListener mainMenuListener;
    public final String[] choices;

    public SplitTypeListener(MainMenuListener mainMenuListener, String[] choices) {
        this.mainMenuListener = mainMenuListener;
        this.choices = choices;
    }

    @Override
    public void onChoice(int index) {
        // -1 is treated as no choice and does nothing.
        if (index != -1) {
            // choices must be the same array the dialog showed, or the index points at the wrong
            // label.
            String choice = this.choices[index];
            if ("StarDict".equals(choice)) {
                this.mainMenuListener.app.showInfoDialog(
                        new SplitActionHandler(this), "Info",
                        "This will split big StarDict dictionary into smaller dictionaries.");
            }
            if ("MediaWiki Dump".equals(choice)) {
                this.mainMenuListener.app.showInfoDialog(
                        new MediaWikiInfoListener(this), "Info",
                        "This will split MediaWiki XML dump file " +
                                "(typically [NAME]-[DATE]-pages-articles.xml) into volumes/parts " +
                                "in order to be imported as dictionaries.");
            }
        }
    }
}
