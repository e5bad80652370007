package xz.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.tukaani.xz.SingleXZInputStream;

/**
 * Decodes one XZ stream, through XZ for Java's SingleXZInputStream. Input that is not XZ throws this
 * package's XZFormatException, which XZInputStream tells apart from other errors.
 */
public class PlainInputStream extends InputStream {
    public final SingleXZInputStream decoder;

    public PlainInputStream(InputStream in) throws IOException {
        this(in, -1, true, BufferPool.createDefault());
    }

    public PlainInputStream(InputStream in, int memoryLimit, boolean verifyCheck, BufferPool pool) throws IOException {
        try {
            decoder = new SingleXZInputStream(in, memoryLimit, verifyCheck, pool);
        } catch (org.tukaani.xz.XZFormatException e) {
            throw new XZFormatException();
        }
    }

    /**
     * For a stream whose first 12 bytes (the stream header) were already read from in.
     */
    public PlainInputStream(InputStream in, int memoryLimit, boolean verifyCheck, byte[] streamHeader, BufferPool pool) throws IOException {
        this(new SequenceInputStream(new ByteArrayInputStream(streamHeader), in), memoryLimit, verifyCheck, pool);
    }

    @Override
    public int read() throws IOException {
        return decoder.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return decoder.read(buf, off, len);
    }

    @Override
    public int available() throws IOException {
        return decoder.available();
    }

    @Override
    public void close() throws IOException {
        decoder.close();
    }

    public void closeResources(boolean closeInput) throws IOException {
        decoder.close(closeInput);
    }
}
