package app.sync;

/**
 * A flag that can be set and waited on from other threads.
 * 
 */
public class FlagMonitor {
	/**
	 * Callers waiting on this object must synchronize on lock, not on the monitor itself, because
	 * notifyAll only wakes waiters on lock.
	 */
	public final Object lock = new Object();
	public boolean flag;

	public FlagMonitor(boolean b) {
		flag = b;
	}
	
	/**
	 * test if the value is false
	 */
	public boolean isClear() {
		synchronized(lock) {
			return !flag;
		}
	}
	
	/**
	 * set the value and wake up all waiting threads
	 */
	public void setFlag(final boolean b) {
		synchronized(lock) {
			flag = b;
			try {
				lock.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wait until another thread notifies or the timeout passes.
	 * @param timeoutMillis to wait for the flag.
	 */
	public void waitFor(long timeoutMillis) {
		synchronized(lock) {
			try {
				// Returns on any notify, on timeout or spuriously, without checking flag. Zero
				// waits until notified. A negative timeout throws, and the exception is only
				// printed.
				lock.wait(timeoutMillis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
