/*
 * Keeps decompressed bytes in a ring buffer so that back-references can copy earlier output and
 * the caller can drain new bytes. putByte, readInto and copyMatch move writePos forward up to
 * limit, which setLimit sets. copyOut hands out the bytes from copyPos to writePos, and once the
 * buffer end is reached it wraps both positions to zero. When the limit cuts a match short, the
 * rest is kept and flushPending finishes it after the next setLimit.
 */
package inflate;

import java.io.DataInputStream;
import java.io.IOException;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

public final class OutputWindow {

    /**
     * Start of the bytes that copyOut has not yet handed out.
     */
    public int copyPos  = 0;
    public int writePos = 0;

    // Highest position written so far; match distances must stay below it.
    public int filled = 0;

    public int limit         = 0;
    public int pendingLength = 0;
    public int lastDistance  = 0;
    public final int    windowSize;
    public final byte[] buffer;

    public OutputWindow(final int windowSize, final byte[] presetDict, final ArrayCache pool) {
        this.windowSize = windowSize;
        this.buffer = pool.getByteArray(windowSize, false);
        if (presetDict != null) {
            final int n = Math.min(presetDict.length, windowSize);
            // Only the last n bytes of the dictionary are kept. copyPos starts past them, so
            // copyOut never emits them, but matches can still reach them.
            this.writePos = this.filled = this.copyPos = n;
            System.arraycopy(presetDict, presetDict.length - n, this.buffer, 0, n);
        }
    }

    public void readInto(final DataInputStream in, final int requestedLength) throws IOException {
        final int chunk = Math.min(windowSize - writePos, requestedLength);
        in.readFully(buffer, writePos, chunk);
        writePos += chunk;
        if (filled < writePos) filled = writePos;
    }

    public int copyOut(final byte[] output, final int outPos) {
        final int available = writePos - copyPos;
        // available is taken before the wrap. For example, with windowSize 8, copyPos 5 and
        // writePos 8, three bytes are copied and both positions become 0.
        if (writePos == windowSize) writePos = 0;
        System.arraycopy(buffer, copyPos, output, outPos, available);
        copyPos = writePos;
        return available;
    }

    public int getByteAt(final int distance) {
        int src = writePos - distance - 1;
        // Distance 0 is the last byte written. With windowSize 8, writePos 2 and distance 3, the
        // index wraps from -2 to 6.
        if (distance >= writePos) src += windowSize;
        return buffer[src] & 0xFF;
    }

    public int getWritePos() {
        return writePos;
    }

    public boolean hasPending() {
        return pendingLength > 0;
    }

    public boolean hasRoom() {
        return writePos < limit;
    }

    public void releaseBuffer(final ArrayCache pool) {
        pool.putArray(buffer);
    }

    public void putByte(final byte b) {
        buffer[writePos++] = b;
        if (filled < writePos) filled = writePos;
    }

    public void copyMatch(final int distance, int length) throws CorruptedInputException {
        if (distance < 0 || distance >= filled) throw new CorruptedInputException();

        // Copy only up to the limit; the rest is kept pending for flushPending().
        final int count = Math.min(limit - writePos, length);
        pendingLength = length - count;
        lastDistance = distance;
        length = count;

        int src = writePos - distance - 1;

        // Ring-buffer wrap-around: split the copy at the boundary.
        if (src < 0) {
            final int origin = src + windowSize;
            final int chunk = Math.min(windowSize - origin, length);
            System.arraycopy(buffer, origin, buffer, writePos, chunk);
            writePos += chunk;
            length -= chunk;
            if (length == 0) return;
            src = 0;
        }

        // src stays fixed while writePos grows, so an overlapping match doubles on each pass. For
        // example, distance 0 and length 5 copy 1, then 2, then 2 bytes.
        do {
            final int chunk = Math.min(length, writePos - src);
            System.arraycopy(buffer, src, buffer, writePos, chunk);
            writePos += chunk;
            length -= chunk;
        } while (length > 0);

        if (filled < writePos) filled = writePos;
    }

    public void flushPending() throws CorruptedInputException {
        if (pendingLength > 0) copyMatch(lastDistance, pendingLength);
    }

    public void reset() {
        copyPos = writePos = filled = limit = 0;
        // getByteAt(0) at writePos 0 reads this last slot, so after a reset it yields 0.
        buffer[windowSize - 1] = 0;
    }

    public void setLimit(final int remaining) {
        final int space = windowSize - writePos;
        // For example, with windowSize 8 and writePos 6, remaining 5 gives limit 8 and remaining 1
        // gives limit 7.
        limit = (space <= remaining) ? windowSize : writePos + remaining;
    }
}
