/*
 * Runs once a MediaWiki dump file is chosen. It asks for the part size in megabytes, prefilled
 * with 128, and passes the file and the answer to SplitPartSizeListener. A null selection ends the
 * flow.
 */
package com.miroro.fora;

import java.io.File;

public class SplitFileSelectedListener implements ForaApp.FileSelectionListener {
    public final MediaWikiInfoListener mediaWikiInfoListener;

    public SplitFileSelectedListener(MediaWikiInfoListener mediaWikiInfoListener) {
        this.mediaWikiInfoListener = mediaWikiInfoListener;
    }

    @Override
    public void onFileSelected(File selectedFile) {
        if (selectedFile != null) {
            mediaWikiInfoListener.splitTypeListener.listener.app.showInputDialog(
                    new SplitPartSizeListener(this, selectedFile),
                    "Part Size", "XML parts' size (in MBs):", "128");
        }
    }
}
