package zip;

/**
 * Utility class that represents a four byte integer with conversion
 * rules for the little endian byte order of ZIP files.
 */
public final class ZipLong implements Cloneable {
    public long value;

    /**
     * Create instance from a number.
     * @param value the long to store as a ZipLong
     */
    public ZipLong(final long value) { this.value = value; }

    /**
     * Convert the low 32 bits of a value to four little endian bytes.
     * @param value the long to convert
     * @return array of bytes that represent the value
     */
    public static byte[] longToBytes(final long value) {
        final byte[] result = new byte[4];
        result[0] = (byte) ((value & 0xFF));
        result[1] = (byte) ((value & 0xFF00) >> 8);
        result[2] = (byte) ((value & 0xFF0000) >> 16);
        // The long mask keeps bit 31 from sign-extending; 0x12345678 becomes bytes 78 56 34 12.
        result[3] = (byte) ((value & 0xFF000000l) >> 24);
        return result;
    }

    /**
     * Get value as unsigned 32 bit integer in long.
     * @return long value
     */
    public static long readUInt32(final byte[] data) { return readUInt32At(data, 0); }

    /**
     * Get value as unsigned 32 bit integer in long, at offset.
     * @return long value
     */
    public static long readUInt32At(final byte[] data, final int offset) {
        // The int shift can go negative, but masking with a long constant drops the sign bits;
        // bytes FF FF FF FF read as 4294967295.
        return
            ((data[offset + 3] << 24) & 0xFF000000l)
            + ((data[offset + 2] << 16) & 0xFF0000)
            + ((data[offset + 1] << 8) & 0xFF00)
            + (data[offset] & 0xFF);
    }

    /**
     * Get value as four little endian bytes.
     * @return array of bytes that represent ZipLong
     */
    public byte[] toBytes() { return longToBytes(value); }

    /**
     * Get value as long.
     */
    public long getValue() { return value; }

    /**
     * Override to make two instances with same value equal.
     * @param o an object to compare
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(final Object o) {
        return o != null && o instanceof ZipLong && value == ((ZipLong) o).getValue();
    }

    /**
     * Override to make two instances with same value equal.
     * @return the value stored in the ZipLong
     */
    @Override
    public int hashCode() { return (int) value; }

    /**
     * Clones this instance.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (final CloneNotSupportedException cnfe) {
            throw new RuntimeException(cnfe); // impossible
        }
    }
}
