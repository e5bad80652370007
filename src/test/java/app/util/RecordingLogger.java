/*
 * Records how a background job ends. logStatus stores the message and marks success, logAt stores
 * the error, and either one releases the latch that await blocks on. The fields are volatile
 * because the job's thread writes them and the test thread reads them.
 */
package app.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records how a background job ended (logStatus for success, logAt for failure).
 */
public class RecordingLogger extends EventLogger {
	/**
	 * A count of one means the first reported end releases await. Later reports still overwrite
	 * the fields.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);
	public volatile boolean succeeded;
	public volatile String error;
	/** What logStatus reported (an imported dictionary's folder). */
	public volatile String status;
	public volatile Runnable cancelHook;

	@Override public void setLevel(int level) { }
	@Override public void logMessage(String msg) { }
	@Override public void logStatus(long id, String msg) { status = msg; succeeded = true; ended.countDown(); }
	@Override public void logAt(long id, String msg) { error = msg; ended.countDown(); }
	/**
	 * The task is kept, not run, so a test can run it when it chooses.
	 */
	@Override public void runLater(long id, Runnable task) { cancelHook = task; }

	/** Waits for the job's end; true when it succeeded. */
	public boolean await() throws InterruptedException {
		// Gives up after 30 seconds with an AssertionError, not a false result.
		if (!ended.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("the job never reported its end");
		}
		return succeeded;
	}
}
