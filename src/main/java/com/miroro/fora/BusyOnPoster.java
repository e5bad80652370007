package com.miroro.fora;

/**
 * Defers "Add All to Profile" to runOnUi instead of doing it on the calling thread.
 */
public class BusyOnPoster implements Runnable
{
    public final MainMenuListener listener;

    public BusyOnPoster(MainMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.app.runOnUi(new BusyOnTask(this));
    }
}
