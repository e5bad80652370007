package com.miroro.fora;

/**
 * Clears the app's busy flag. BusyOffPoster posts it through runOnUi.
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
