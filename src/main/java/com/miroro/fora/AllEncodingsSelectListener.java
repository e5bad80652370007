/*
 * Applies the encoding picked from the full list to the file being edited. When the dialog returns
 * -1, it cancels the properties flow instead.
 */
package com.miroro.fora;

import app.dictionary2.DictionaryOptions;

public class AllEncodingsSelectListener implements BrowserView.IntCallback {
    public final FileEncodingSelectListener outer;

    public AllEncodingsSelectListener(FileEncodingSelectListener outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            DictionaryOptions options = new DictionaryOptions();
            options.encoding = ForaApp.getEncodingNames()[index];

            // Three hops up reach the ShowPropertiesTask that holds the app and the file index.
            ForaApp.applyProperties(outer.outer.outer.app, outer.outer.outer.index, options);
        } else {
            ForaApp.cancelProperties(outer.outer.outer.app);
        }
    }
}
