package com.miroro.fora;

/**
 * Offers the dictionaries not in the profile to add one ("Add to Profile"). BusyOffPoster posts it
 * through runOnUi.
 */
public class BusyOffTask implements Runnable
{
    public final BusyOffPoster busyOffPoster;

    public BusyOffTask(BusyOffPoster busyOffPoster)
    {
        this.busyOffPoster = busyOffPoster;
    }

    @Override
    public void run()
    {
        ForaApp.showAddToProfile(busyOffPoster.listener.app, false);
    }
}
