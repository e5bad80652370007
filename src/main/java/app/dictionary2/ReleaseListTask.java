/*
 * Handed to the listener at start; running it asks the server to cancel that suggest-list task.
 */
package app.dictionary2;

public class ReleaseListTask implements Runnable {
    private final SuggestListTask task;

    public ReleaseListTask(SuggestListTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.server.cancelTask(task.id);
    }
}
