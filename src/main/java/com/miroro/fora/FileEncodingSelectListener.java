/*
 * Handles the pick from the short encoding list built by FilePropertiesTask. The last entry opens
 * the full encoding list, any other index applies that entry's charset, and -1 cancels.
 */
package com.miroro.fora;

import app.dictionary2.DictionaryOptions;
import app.importer.GlossaryConverter;

public class FileEncodingSelectListener implements BrowserView.IntCallback {
    public final FilePropertiesTask outer;
    public final String[] names;
    public final GlossaryConverter.CharsetEntry[] charsets;

    public FileEncodingSelectListener(FilePropertiesTask outer, String[] names, GlossaryConverter.CharsetEntry[] charsets) {
        this.outer = outer;
        this.names = names;
        this.charsets = charsets;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            // names has one more entry than charsets, so the last index has no charset. For
            // example, with 5 charsets, index 5 is the more-encodings item.
            if (index == names.length - 1) {
                outer.outer.app.showChoiceDialog(new AllEncodingsSelectListener(this), "All Encodings", ForaApp.getEncodingNames(), null, false);
            } else {
                DictionaryOptions options = new DictionaryOptions();
                options.encoding = charsets[index].charset;

                ForaApp.applyProperties(outer.outer.app, outer.outer.index, options);
            }
        } else {
            ForaApp.cancelProperties(outer.outer.app);
        }
    }
}
