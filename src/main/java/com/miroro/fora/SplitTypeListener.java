/*
 * Handles the split type chosen from the two-item list built in MainMenuListener. Each type first
 * shows an info message whose close handler continues the flow: SplitActionHandler for StarDict
 * and MediaWikiInfoListener for MediaWiki dumps. The labels compared must equal the strings
 * MainMenuListener adds. A cancel (-1) does nothing.
 */
package com.miroro.fora;

public class SplitTypeListener implements BrowserView.IntCallback {
    public final MainMenuListener listener;
    public final String[] choices;

    public SplitTypeListener(MainMenuListener listener, String[] choices) {
        this.listener = listener;
        this.choices = choices;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            String choice = this.choices[index];
            if ("StarDict".equals(choice)) {
                this.listener.app.showMessage(
                        new SplitActionHandler(this), "Info",
                        "This will split big StarDict dictionary into smaller dictionaries.");
            }
            if ("MediaWiki Dump".equals(choice)) {
                this.listener.app.showMessage(
                        new MediaWikiInfoListener(this), "Info",
                        "This will split MediaWiki XML dump file " +
                                "(typically [NAME]-[DATE]-pages-articles.xml) into volumes/parts " +
                                "in order to be imported as dictionaries.");
            }
        }
    }
}
