package xz.codec;

import org.tukaani.xz.ArrayCache;

/**
 * The buffers the decoders borrow and give back; it is XZ for Java's ArrayCache, so it can be
 * handed to that library's decoders.
 */
public class BufferPool extends ArrayCache {
    public static BufferPool createDefault() {
        return new BufferPool();
    }

    public byte[] acquire(int size, boolean fillWithZeros) {
        return getByteArray(size, fillWithZeros);
    }

    public void release(byte[] array) {
        putArray(array);
    }
}
