package com.miroro.fora;

/**
 * Defers the "Add to Profile" choice to runOnUi instead of making it on the calling thread.
 */
public class BusyOffPoster implements Runnable
{
    public final MainMenuListener listener;

    public BusyOffPoster(MainMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.app.runOnUi(new BusyOffTask(this));
    }
}
