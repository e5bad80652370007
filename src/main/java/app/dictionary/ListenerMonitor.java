/*
 * Adapts an UpgradeTask's listener for the writer's final write: levels and messages pass through
 * to it, and isDone reports true once the task id is no longer registered.
 */
package app.dictionary;

import static app.dictionary.DictionaryUpgrader.isCancelled;

import app.util.NoOpLogger;

class ListenerMonitor extends NoOpLogger {

    private UpgradeTask upgradeTask;
    private long taskId;

    public ListenerMonitor(UpgradeTask upgradeTask, long taskId) {
        this.upgradeTask = upgradeTask;
        this.taskId = taskId;
    }

    @Override
    public boolean isDone() {
        return isCancelled(taskId);
    }

    @Override
    public void setLevel(int level) {
        this.upgradeTask.listener.setLevel(level);
    }

    @Override
    public void logMessage(String message) {
        this.upgradeTask.listener.logMessage(message);
    }
}
