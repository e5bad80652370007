/*
 * A logger whose isDone turns true once the task's id is no longer in ActiveSearches.
 */
package app.dictionary2;

public class CancelCheck extends app.util.NoOpLogger {
    private final FullTextSearchTask task;

    public CancelCheck(FullTextSearchTask task) {
        this.task = task;
    }

    @Override
    public boolean isDone() {
        return ActiveSearches.isUnregistered(task.id);
    }
}
