/*
 * Handed to the listener at start; running it asks the server to cancel that suggestion task.
 */
package app.dictionary2;

public class ReleaseTask implements Runnable {
    private final SuggestTask task;

    public ReleaseTask(SuggestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.server.cancelTask(task.id);
    }
}
