package xz.codec;

/**
 * The compressed data is corrupt.
 */
public class CorruptDataException extends XZIOException {
    public CorruptDataException() {
        super("Compressed data is corrupt");
    }

    public CorruptDataException(String s) {
        super(s);
    }
}
