/*
 * Subclasses pass each read's return value to track, so the count grows only by bytes actually
 * delivered and getBytesRead gives the running total.
 */
package app.io;

import java.io.InputStream;

/**
 * An input stream that counts the bytes its subclass reports through track.
 */
public abstract class StreamBase extends InputStream {
	private long bytesRead = 0;

	/**
	 * Adds n to the count; -1 (end of stream) adds nothing.
	 */
	protected void track(int n) {
		if (n != -1) {
			bytesRead += n;
		}
	}

	public long getBytesRead() {
		return bytesRead;
	}
}
