/*
 * Handles a profile name the user entered. A null or empty name is ignored, and a name equal to
 * any entry in the library paths shows a toast. Otherwise the lookup server adds the profile and
 * then runs the app's profile callback.
 */
package com.miroro.fora;

public class ProfileNameListener implements BrowserView.StringCallback
{
    public final MainMenuListener listener;

    public ProfileNameListener(MainMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult(String profile)
    {
        boolean exists;
        if (profile != null && profile.length() != 0) {
            // reject names that are already taken
            exists = false;
            // Checks every path without stopping early. String.equals makes the match exact and
            // case-sensitive.
            for (String p : ForaApp.getLibraryInfo(listener.app).paths) {
                exists = exists || p.equals(profile);
            }
            if (exists) {
                listener.app.showToast("Profile already exists");
            } else {
                ForaApp.getLookupServer(listener.app).addProfileThen(profile, ForaApp.getProfileCallback(listener.app));
            }
        }
    }
}
