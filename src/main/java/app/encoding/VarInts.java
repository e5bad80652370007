package app.encoding;

/**
 * Class that has a few of the simple methods for VarInts.
 * 
 */
public class VarInts {
    /**
	 * A VarInt is encoded in seven bits per byte, stored
	 * LSB order 7-bits at a time. Negative numbers take ten bytes.
	 * 
	 * @param value
	 * @return number of bytes needed to encode the value.
	 */
	public static int byteCount(long value) {
		// unsigned shift until zero
		int i = 0;
		// The do-while counts one byte for zero. The unsigned shift makes negatives take ten
		// bytes. For example, 300 needs 2.
		do {
			i++;
			value >>>= 7;
		} while (value != 0);
		return i;
	}
}
