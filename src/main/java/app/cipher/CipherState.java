package app.cipher;

/**
 * Base class for stream ciphers.
 * It stores the key stream table, the key length and current position.
 * It rejects key lengths outside 1 to 256.
 * 
 */
public abstract class CipherState {
	public final byte[] keyStream = new byte[256];
	public int position = 0;
	public final int keyLength;
	
	public CipherState(int keyLength) {
		// Keeps keyLength within the 256-entry table that CipherStream indexes with an 0xFF mask.
		if (keyLength < 1 || keyLength > 256)
			throw new IllegalArgumentException();
		this.keyLength = keyLength;
	}
}
