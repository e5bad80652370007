/*
 * Abstract sink for log messages, status updates and deferred tasks keyed by task id. It also
 * holds a completion flag that isDone and markDone read and write under a shared lock.
 */
package app.util;

public abstract class EventLogger {

	/**
	 * Both isDone and markDone synchronize on this object, so a change made by one thread is seen
	 * by others.
	 */
	public final Object lock = new Object();
	public boolean done = false;
	
	public abstract void setLevel(int level);
	public abstract void logMessage(String msg);
	public abstract void logStatus(long taskId, String msg);
	public abstract void logAt(long taskId, String msg);
	public abstract void runLater(long taskId, Runnable task);
	
	public boolean isDone() {
		synchronized (lock) {
			return done;
		}
	}
	public void markDone() {
		synchronized (lock) {
			done = true;
		}
	}
	
}
