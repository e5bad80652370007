/*
 * Receives the entry file from the lookup server. A non-null file gets DictionaryExportLauncher
 * posted to the UI thread, and a null file does nothing.
 */
package com.miroro.fora;

import java.io.File;

import app.dictionary2.LookupServer;

public class ExportFileSelectedHandler implements LookupServer.FileCallback
{
    public final DictionarySelectionListener selectListener;

    public ExportFileSelectedHandler(DictionarySelectionListener selectListener)
    {
        this.selectListener = selectListener;
    }

    @Override
    public void onFile(File file)
    {
        if (file != null) {
            selectListener.listener.app.runOnUi(new DictionaryExportLauncher(this, file));
        }
    }
}
