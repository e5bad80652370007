/*
 * Unsigned BigInteger that always converts to exactly 16 bytes. ofSlice fills such a value by
 * passing a slice of bytes through a Hasher.
 */
package app.util;

import app.hash.Hasher;
import java.math.BigInteger;

public class FixedBigInteger extends BigInteger {

	private static final int BYTE_LENGTH = 16;
  
	public FixedBigInteger(byte[] val) {
		// Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0x80 or more stays
		// positive.
		super(1, val);
	}

	public static FixedBigInteger ofSlice(byte[] buffer, int offset, int length) {
		byte[] tempBuffer = new byte[BYTE_LENGTH];
		Hasher hasher = new Hasher();
		hasher.update(buffer, offset, length);
		// Output is written into the 16-byte buffer at offset 0.
		hasher.finish(tempBuffer, 0);
		return new FixedBigInteger(tempBuffer);
	}

	@Override
	public byte[] toByteArray() {		
		// BigInteger gives the shortest two's-complement form. Leading zero bytes shorten it, for
		// example to 14 bytes, which are padded on the left to 16. A top byte of 0x80 or more adds
		// a sign byte for 17, and keeping the last 16 drops it.
		byte[] result = super.toByteArray();
		if ( result.length == BYTE_LENGTH )
			return result;
		
		byte[] buffer = new byte[BYTE_LENGTH];
		if ( result.length < BYTE_LENGTH )
			System.arraycopy(result, 0, buffer, BYTE_LENGTH - result.length, result.length);
		else
			System.arraycopy(result, result.length - BYTE_LENGTH, buffer, 0, BYTE_LENGTH);
		return buffer;
	}

}
