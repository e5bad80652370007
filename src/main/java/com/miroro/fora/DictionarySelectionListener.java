/*
 * Maps the index of the picked dictionary through the library info ids to an id. It then asks the
 * lookup server for that entry's file, which ExportFileSelectedHandler receives.
 */
package com.miroro.fora;

public class DictionarySelectionListener implements BrowserView.IntCallback
{
    public final MainMenuListener listener;

    public DictionarySelectionListener(MainMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult(int index)
    {
        long id;
        // An index of -1 is ignored, so nothing is looked up.
        if (index != -1) {
            id = ForaApp.getLibraryInfo(listener.app).ids[index];
            ForaApp.getLookupServer(listener.app).getEntryFile(new ExportFileSelectedHandler(this), id);
        }
    }
}
