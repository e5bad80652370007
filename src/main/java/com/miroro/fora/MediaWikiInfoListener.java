/*
 * Runs after the MediaWiki split info message is closed. It opens a file chooser with
 * XmlSplitter's XML filter and hands the picked file to SplitFileSelectedListener.
 */
package com.miroro.fora;

import app.archive.XmlSplitter;

public class MediaWikiInfoListener implements BrowserView.Callback {
    public final SplitTypeListener splitTypeListener;

    public MediaWikiInfoListener(SplitTypeListener splitTypeListener) {
        this.splitTypeListener = splitTypeListener;
    }

    @Override
    public void onResult() {
        // select file
        this.splitTypeListener.listener.app.showFileChooser(
                new SplitFileSelectedListener(this), XmlSplitter.XML_FILTER, false);
    }
}
