/*
 * Holds one boolean that threads read and write through methods synchronized on the holder.
 */
package app.sync;

/**
 * Synchronized holder for a boolean.
 * 
 */
public class BooleanHolder {
	public boolean value;

	public BooleanHolder(boolean b) {
		value = b;
	}
	
	public synchronized boolean getValue() {
		return value;
	}

	public synchronized void setValue(boolean value) {
		this.value = value;
	}
}
