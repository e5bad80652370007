/*
 * On confirmation it asks the lookup server to remove a profile, passing the library info's
 * lastModified, and then runs the app's profile callback. Declining does nothing.
 */
package com.miroro.fora;

public class ProfileConfirmListener implements BrowserView.BooleanCallback
{
    public final MainMenuListener listener;

    public ProfileConfirmListener(MainMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean confirm)
    {
        if (confirm) {
            ForaApp.getLookupServer(listener.app).
                    removeProfileThen(ForaApp.getLibraryInfo(listener.app).lastModified, ForaApp.getProfileCallback(listener.app));
        }
    }
}
