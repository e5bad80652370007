/*
 * Opens a file chooser limited by StarDictSplitter.indexFilter, with false as its flag. The chosen
 * file goes to PartSizeInputHandler, which asks for the part size.
 */
package com.miroro.fora;

import app.archive.StarDictSplitter;

public class SplitActionHandler implements BrowserView.Callback
{
    public final SplitTypeListener splitTypeListener;

    public SplitActionHandler(SplitTypeListener splitTypeListener)
    {
        this.splitTypeListener = splitTypeListener;
    }

    @Override
    public void onResult()
    {
        splitTypeListener.listener.app.showFileChooser(
                new PartSizeInputHandler(this),
                StarDictSplitter.indexFilter,
                false);
    }
}
