package xz.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes every call on to the wrapped stream in {@code in}.
 */
public class PassThroughInputStream extends FilterInputStream {
    public PassThroughInputStream(InputStream in) {
        super(in);
    }
}
