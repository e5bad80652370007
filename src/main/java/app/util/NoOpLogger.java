/*
 * Logger whose every method does nothing; runLater never runs its task.
 */
package app.util;

public class NoOpLogger extends EventLogger {
	@Override public void setLevel(int level) { }
	@Override public void logMessage(String msg) { }
	@Override public void logStatus(long taskId, String msg) { }
	@Override public void logAt(long taskId, String msg) {  }
	@Override public void runLater(long taskId, Runnable task) {  }
}
