/*
 * Parses the part size typed for a MediaWiki split and starts splitting the chosen XML file on
 * "page" elements. The split runs under a fresh operation id, and its progress goes to
 * XmlSplitListener. Input that does not parse as a whole number is dropped after its stack trace
 * is printed.
 */
package com.miroro.fora;

import java.io.File;

import app.archive.XmlSplitter;

public class SplitPartSizeListener implements BrowserView.StringCallback {
    public final SplitFileSelectedListener splitFileSelectedListener;
    public final File file;

    public SplitPartSizeListener(SplitFileSelectedListener splitFileSelectedListener,
                                 File selectedFile) {
        this.splitFileSelectedListener = splitFileSelectedListener;
        this.file = selectedFile;
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            // -1 marks a failed parse, so a typed -1 is dropped the same way.
            long partSizeMb = -1;
            try {
                partSizeMb = Long.parseLong(result); // size in MB
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (partSizeMb != -1) {
                // perform split
                partSizeMb = Math.max(1, partSizeMb);
                long operationId = splitFileSelectedListener.mediaWikiInfoListener
                        .splitTypeListener.listener.app.nextOperationId();
                ForaApp.startOperation(splitFileSelectedListener.mediaWikiInfoListener
                        .splitTypeListener.listener.app, operationId);
                XmlSplitListener listener = new XmlSplitListener(this, operationId);

                // Megabytes are converted to bytes here, so 128 gives 128 * 1024 * 1024 =
                // 134217728.
                XmlSplitter.splitXmlFile(
                        this.file, "page", partSizeMb * 1024 * 1024, listener);
            }
        }
    }
}
