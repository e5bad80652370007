package com.miroro.fora;

/**
 * Sets the app's busy flag. BusyOnPoster posts it through runOnUi.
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
