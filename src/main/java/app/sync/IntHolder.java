package app.sync;

/**
 * Holder for an int guarded by a lock.
 * 
 */
public class IntHolder {
	public final Object lock = new Object();
	public int value;

	public IntHolder(int i) {
		value = i;
	}
	/**
	 * Get the value
	 */
	public int getValue() {
		// Guarded by the separate lock object, so synchronizing on the holder itself does not
		// exclude setters.
		synchronized(lock) {
			return value;
		}
	}
	/**
	 * Set the value
	 */
	public void setValue(int value) {
		synchronized(lock) {
			this.value = value;
		}
	}
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
