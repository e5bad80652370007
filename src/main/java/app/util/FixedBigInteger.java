package app.util;

import app.hash.Hasher;
import java.math.BigInteger;

public class FixedBigInteger extends BigInteger {

	private static final int concrete_size = 16;
  
	public FixedBigInteger(byte[] val) {
		// Signum 1 reads the bytes as an unsigned big-endian magnitude.
		super(1, val);
	}

	public static FixedBigInteger ofSlice(byte[] buffer, int offset, int length) {
		byte[] tempBuffer = new byte[concrete_size];
		Hasher hasher = new Hasher();
		hasher.update(buffer, offset, length);
		hasher.finish(tempBuffer, 0);
		return new FixedBigInteger(tempBuffer);
	}

	@Override
	public byte[] toByteArray() {		
		byte[] result = super.toByteArray();
		// BigInteger drops leading zero bytes or adds a sign byte. This pads on the left or keeps
		// the low 16 bytes, so a 17-byte result becomes 16.
		if ( result.length == concrete_size )
			return result;
		
		byte[] buffer = new byte[concrete_size];
		if ( result.length < concrete_size )
			System.arraycopy(result, 0, buffer, concrete_size - result.length, result.length);
		else
			System.arraycopy(result, result.length - concrete_size, buffer, 0, concrete_size);
		return buffer;
	}

}
