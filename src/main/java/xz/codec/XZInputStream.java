/*
 * Decodes one or more XZ streams that follow one another in the same input, each through a
 * SingleXZInputStream held in decoder. read asks the current decoder for bytes. When that decoder
 * ends it is cleared, and startNextStream skips zero padding and builds the next one, until input
 * runs out and endOfInput is set. A decoding error is stored in pendingException and rethrown by
 * later calls, and close releases both the decoder and the input.
 */
package xz.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;
import org.tukaani.xz.SingleXZInputStream;
import org.tukaani.xz.XZFormatException;

/**
 * 用于解压缩连接在一起的多个 XZ 流的输入流。
 * 流之间允许有以 4 字节为单位的空字节填充。
 */
public class XZInputStream extends InputStream {
    // 是否已经读到文件末尾。
    public boolean endOfInput = false;

    // 异常。
    public IOException pendingException = null;

    // 输入流。
    public InputStream input;

    /**
     * Reused by read() so that single-byte reads go through the array read path.
     */
    public final byte[] singleByte = new byte[1];

    /**
     * Passed to every decoder; the one-argument constructor uses -1, which the library treats as
     * no limit.
     */
    public final int memoryLimit;

    // 是否校验完整性。
    public final boolean verifyCheck;

    public final ArrayCache arrayCache;

    // 当前 XZ 流的解码器。
    public SingleXZInputStream decoder = null;

    public XZInputStream(InputStream in) throws IOException {
        this(in, -1);
    }

    public XZInputStream(InputStream in, int memoryLimit) throws IOException {
        this(in, memoryLimit, true);
    }

    public XZInputStream(InputStream in, int memoryLimit, boolean verifyCheck) throws IOException {
        this(in, memoryLimit, verifyCheck, ArrayCache.getDefaultCache());
    }

    public XZInputStream(InputStream in, int memoryLimit, boolean verifyCheck, ArrayCache arrayCache) throws IOException {
        // The first stream is decoded at once and, unlike later streams, may not be preceded by
        // zero padding.
        this.arrayCache = arrayCache;
        this.input = in;
        this.memoryLimit = memoryLimit;
        this.verifyCheck = verifyCheck;

        // 如果输入流不以 XZ 头开头，IOException 将会被抛出。
        this.decoder = new SingleXZInputStream(in, memoryLimit, verifyCheck, arrayCache);
    }

    // closeInput 是否关闭流。
    public void closeResources(boolean closeInput) throws IOException {
        if (this.input != null) {
            if (this.decoder != null) {
                // Closed with false so the decoder leaves input alone; only closeInput decides
                // whether input is closed.
                this.decoder.close(false);
                this.decoder = null;
            }
            if (closeInput) {
                try {
                    this.input.close();
                } finally {
                    this.input = null;
                }
            }

            // Clearing input makes later read and available calls throw Stream closed, and makes a
            // second close do nothing.
            this.input = null;
        }
    }

    @Override
    public int available() throws IOException {
        if (this.input == null) {
            throw new XZIOException("Stream closed");
        }
        if (this.pendingException != null) {
            throw pendingException;
        }
        // Between streams there is no decoder, so 0 is reported.
        return this.decoder == null ? 0 : this.decoder.available();
    }

    /**
     * 尝试读取下一个XZ流的开头。
     * 如果有更多输入流，将初始化decoder。开头的空字节将被跳过。
     * 如果已到达输入末尾，则将endOfInput变量设置为true，而decoder保持null。
     */
    public final void startNextStream() throws IOException {
        DataInputStream nextInput = new DataInputStream(this.input);
        byte[] buf = new byte[12];
        while (true) {
            // 跳过空字节。
            // 读取第一个字节。其他字节的读取是使用 DataInputStream.readFully，
            // 它不需要分割读取就能工作。
            if (nextInput.read(buf, 0, 1) == -1) {
                this.endOfInput = true;
                return;
            }
            // Input that ends partway through a 4-byte group makes readFully throw EOFException.
            nextInput.readFully(buf, 1, 3);
            if (buf[0] != 0 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
                break;
            }
        }
        // 读取流头的其余部分。
        nextInput.readFully(buf, 4, 8);
        // The 12 bytes already read are put back in front of input, so the decoder sees a complete
        // stream header.
        try {
            // 如果头部不是 XZ 标志，这个构造函数会抛出 XZFormatException。
            this.decoder = new SingleXZInputStream(new SequenceInputStream(
                    new ByteArrayInputStream(buf), this.input), memoryLimit, verifyCheck, arrayCache);
        } catch (XZFormatException e) {
            // 有效的 XZ 流之后跟着无法识别的数据。
            throw new CorruptedInputException("Garbage after a valid XZ Stream");
        }
    }

    /**
     * 关闭此流并释放此流使用的任何系统资源。
     *
     * <p>被包装的 InputStream 也将被关闭。
     *
     * @throws IOException 关闭时抛出
     */
    @Override
    public void close() throws IOException {
        closeResources(true);
    }

    @Override
    public int read() throws IOException {
        return this.read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // The off + len < 0 check catches int overflow of the sum.
        if (off < 0 || len < 0 || off + len < 0 || off + len > buf.length)
            throw new IndexOutOfBoundsException();

        if (len == 0)
            return 0;

        if (this.input == null) {
            throw new XZIOException("Stream closed");
        }

        if (this.pendingException != null) {
            throw pendingException;
        }

        if (this.endOfInput) {
            return -1;
        }

        int size = 0;

        // Keeps filling until len bytes are produced or input ends, which can span several
        // streams.
        while (len > 0) {
            try {
                if (this.decoder == null) {
                    startNextStream();
                    if (this.endOfInput) {
                        // Bytes already copied are returned; -1 is returned only when this call
                        // produced none.
                        return size > 0 ? size : -1;
                    }
                }
                int ret = this.decoder.read(buf, off, len);
                if (ret <= 0) {
                    // On -1 the next pass of the loop starts the next stream.
                    if (ret == -1)
                        this.decoder = null;  // XZ 流结束。
                } else {
                    size += ret;
                    off += ret;
                    len -= ret;
                }
            } catch (IOException e) {
                this.pendingException = e;
                // An error after some bytes were copied is deferred: 100 good bytes are returned
                // and the next call throws the stored error.
                if (size == 0) {
                    throw e;
                }
                break;
            }
        }
        return size;
    }
}
