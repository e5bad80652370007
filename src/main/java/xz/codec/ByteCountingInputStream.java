/*
 * Passes reads through to the wrapped stream and adds the number of bytes returned by both read
 * methods to bytesRead.
 */
package xz.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 计算从中读取的字节数的输入流。如果字节数大于
 * {@link Long#MAX_VALUE}， 不会抛出异常，但是
 * {@link #getBytesRead() getBytesRead} 方法会返回一个负数。
 */
public class ByteCountingInputStream extends FilterInputStream {
    public long bytesRead = 0;

    public ByteCountingInputStream(InputStream in) {
        super(in);
    }

    /**
     * 获取读取的字节数。如果字节数大于
     * {@link Long#MAX_VALUE} 将返回一个负数。
     *
     * @return 读取的字节数
     */
    public long getBytesRead() {
        return bytesRead;
    }

    public int read() throws IOException {
        int ret = in.read();
        // Once the total wraps negative this guard stops counting, so it stays negative; bytes
        // passed over by skip are not counted, because skip is inherited.
        if (ret != -1 && bytesRead >= 0)
            ++bytesRead;
        return ret;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int ret = in.read(b, off, len);
        if (ret > 0 && bytesRead >= 0)
            bytesRead += ret;
        return ret;
    }
}
