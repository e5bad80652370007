package com.miroro.fora;

/**
 * Adds every dictionary not in the profile to it ("Add All to Profile"). BusyOnPoster posts it
 * through runOnUi.
 */
public class BusyOnTask implements Runnable
{
    public final BusyOnPoster busyOnPoster;

    public BusyOnTask(BusyOnPoster busyOnPoster)
    {
        this.busyOnPoster = busyOnPoster;
    }

    @Override
    public void run()
    {
        ForaApp.showAddToProfile(busyOnPoster.listener.app, true);
    }
}
