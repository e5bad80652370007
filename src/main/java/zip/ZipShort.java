package zip;

/**
 * Utility class that represents a two byte integer with conversion
 * rules for the little endian byte order of ZIP files.
 */
public final class ZipShort implements Cloneable {
    /**
     * Get value as unsigned two byte integer.
     * @return the value.
     */
    public static int readUShort(final byte[] data) { return readUShortAt(data, 0); }

    /**
     * Get value as unsigned two byte integer at offset.
     * @return the value.
     */
    public static int readUShortAt(final byte[] data, final int offset) {
        // Masks undo sign extension; bytes 34 12 read as 0x1234, 4660.
        return ((data[offset + 1] << 8) & 0xFF00) + (data[offset] & 0xFF);
    }
}
