/*
 * The no-argument constructor leaves the message null.
 */
package xz.codec;

public class XZUsageException extends XZIOException {
    public XZUsageException() {
    }

    public XZUsageException(String s) {
        super(s);
    }
}
