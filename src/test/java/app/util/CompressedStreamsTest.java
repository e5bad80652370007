/*
 * Encodes text with the tukaani XZ and Commons Compress bzip2 encoders and reads it back through
 * the app's decoding wrappers. The tests cover single streams, concatenated streams with padding,
 * and multistream bzip2. They also check that malformed input fails with the expected exception
 * types. Helpers xz and join build the input bytes, and read drains a stream as UTF-8 and closes
 * it.
 */
package app.util;

import static org.junit.Assert.*;

import app.stream.WrappedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;
import org.tukaani.xz.CorruptedInputException;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZFormatException;
import org.tukaani.xz.XZOutputStream;
import xz.codec.XZInputStream;

/** The decoders behind archive import: .xz, .tar.xz and .txz, and bzip2 (.tar.bz2, .xml.bz2). */
public class CompressedStreamsTest {
    private static byte[] xz(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the XZOutputStream at the end of the try writes the stream's index and footer,
        // so the bytes are only complete after the block.
        try (XZOutputStream xz = new XZOutputStream(out, new LZMA2Options())) {
            xz.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        // Closing here closes the wrapper under test too.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    /** The path every .xz, .tar.xz and .txz extraction takes. */
    @Test
    public void singleStreamThroughTheArchiveWrapper() throws IOException {
        assertEquals("hello xz", read(AppUtils.wrapXzInput(new ByteArrayInputStream(xz("hello xz")))));
    }

    @Test
    public void concatenatedStreamsWithPadding() throws IOException {
        // The four zero bytes between the streams are XZ stream padding, which comes in multiples
        // of four bytes. The expected text shows both streams decoded and the padding skipped.
        byte[] data = join(xz("first,"), new byte[4], xz("second"));
        assertEquals("first,second", read(new WrappedInputStream(new ByteArrayInputStream(data), true)));
    }

    @Test
    public void badInput() throws IOException {
        try {
            // The failure comes from wrapping alone, before any read, so the header is checked
            // when the wrapper is built.
            AppUtils.wrapXzInput(new ByteArrayInputStream("not xz at all".getBytes("UTF-8")));
            fail();
        } catch (XZFormatException e) {
            // expected
        }
        byte[] garbageAfter = join(xz("ok"), "garbage after the stream".getBytes("UTF-8"));
        try {
            // A plain XZInputStream rejects trailing bytes that are not padding, and the exact
            // message is asserted.
            read(new XZInputStream(new ByteArrayInputStream(garbageAfter)));
            fail();
        } catch (CorruptedInputException e) {
            assertEquals("Garbage after a valid XZ Stream", e.getMessage());
        }
        byte[] damaged = xz("some text that will be damaged");
        // XOR with 0x55 flips four bits of the middle byte. Either an integrity check or the
        // decoder may notice, so only IOException is required.
        damaged[damaged.length / 2] ^= 0x55;
        try {
            read(new XZInputStream(new ByteArrayInputStream(damaged)));
            fail();
        } catch (IOException e) {
            // expected: a check or the decoder finds the damage
        }
    }

    /** Multistream bzip2 files (Wikipedia dumps, pbzip2) are read to their end. */
    @Test
    public void concatenatedBzip2Streams() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : new String[] {"<page>one</page>", "<page>two</page>"}) {
            // Each part is its own bzip2 stream. finish ends the stream without closing out, so
            // the second stream lands in the same buffer right after the first.
            BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out);
            bz.write(part.getBytes("UTF-8"));
            bz.finish();
        }
        assertEquals("<page>one</page><page>two</page>", read(AppUtils.wrapBzip2Input(new ByteArrayInputStream(out.toByteArray()))));
    }
}
