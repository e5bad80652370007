/*
 * Wraps one MD5 MessageDigest: update feeds byte ranges and finish writes the digest, and because
 * MessageDigest.digest resets its state, the same Hasher can start on the next key at once.
 */
package app.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A fixed 16-byte digest (MD5) of byte ranges: the sort keys of .rndx zip indexes and of index keys.
 */
public class Hasher {
	private final MessageDigest digest;

	public Hasher() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] buffer, int offset, int length) {
		digest.update(buffer, offset, length);
	}

	/**
	 * Writes the 16 digest bytes at out[offset].
	 */
	public void finish(byte[] out, int offset) {
		// out needs 16 bytes free from offset, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(digest.digest(), 0, out, offset, 16);
	}
}
