package app.cipher;

/**
 * Cipher stream that transforms bytes in place using its key stream table.
 */
public class CipherStream extends CipherState {

	/**
	 * Create cipher stream.
	 * @param keyLength length of the key, 1 to 256.
	 */
	public CipherStream(int keyLength) {
		super(keyLength);
	}
	/**
	 * Transform of the data in place; each output byte is fed back into the table.
	 * @param data
	 * @param offset
	 * @param count
	 */
	public void transform(byte [] data, int offset, int count) {
		for(int i = offset, last = offset + count; i < last; i++) {
			// The mask keeps indexes in 0..255 as position goes negative. For example, position -1
			// reads entry keyLength-1 and writes entry 255. Byte addition wraps modulo 256.
			data[i] += keyStream[(keyLength + position) & 0xFF];
			keyStream[position & 0xFF] = data[i];
			--position;
		}
	}
}
