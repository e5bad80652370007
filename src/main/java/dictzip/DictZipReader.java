/*
 * Gives random access to the uncompressed bytes of a dictzip file. The constructor parses the gzip
 * header once, taking the chunk length and the per-chunk compressed sizes, and from those each
 * chunk's file offset. Reads then map the position to chunks, inflate only those chunks from the
 * RandomAccessFile, and copy out the requested range. The position, the last read count and the
 * most recently inflated chunk are kept between calls, so each call starts from where the previous
 * one left the position and the cache.
 */
package dictzip;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Can read bytes from a DZ File.
 */
public class DictZipReader implements SeekableSource {

    public File file;
    /**
     * Reads find a position's chunk by dividing by this, which assumes every chunk but the last
     * inflates to exactly this length.
     */
    public int chunkLength;
    public int chunkCount;
    public int[] compressedSizes;
    /**
     * File offset of each chunk's compressed bytes, derived in readHeader.
     */
    public int[] chunkOffsets;
    public Inflater inflater;
    public long position;
    /**
     * Bytes the last readBytes delivered, or -1 when it failed; read returns this value.
     */
    public int lastReadCount;
    public RandomAccessFile randomAccess;
    public byte[] rawBuffer;
    public byte[] chunkBuffer;

    // cache chunk
    public int cachedChunk = -1;
    /**
     * cachedChunk names the chunk whose inflated bytes are in chunkBuffer (-1 for none), and this
     * is their count; after a multi-chunk read both describe its last chunk.
     */
    public int cachedLength;

    // temporary read buffers for skipping data
    public final byte[] singleByte = new byte[1];
    public byte[] scratch = new byte[8];

	public DictZipReader(File file) throws IOException {
		this.file = file;
		readHeader();
		this.inflater = new Inflater(true);
		this.randomAccess = new RandomAccessFile(file, "r");
		// 65536 bytes hold any 16-bit compressed size and any 16-bit chunk length.
		this.rawBuffer = new byte[65536];
		this.chunkBuffer = new byte[65536];
		this.position = 0;
	}

	@Override
	public void seek(long position) {
		// Only records the position; the range is checked on the next read.
		this.position = position;
	}

	@Override
	public int read(byte[] buffer, int positionToWrite, int length) throws IOException {
		readBytes(buffer, positionToWrite, length);
		return lastReadCount;
	}

	public void readHeader() throws IOException {

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.file), 2048);
        try {
            // The fixed gzip header is 10 bytes: magic 2, method 1, flags 1, then the 6 skipped
            // below.
            int offset = 10;
            int magic = readUnsignedShort(in);
            if(magic != GZIPInputStream.GZIP_MAGIC) {
                throw new IOException("Not in GZIP format");
            }
            if(readUnsignedByte(in) != Deflater.DEFLATED) {
                throw new IOException("Unsupported compression method");
            }

            int flags = readUnsignedByte(in);

            // Modification time, extra flags and OS byte.
            skipBytes(in, 6);

            // FEXTRA
            if ((flags & 4) == 4) {
                // Adds the extra field and its own 2-byte length: with 3 chunks the field is 16,
                // so offset becomes 28.
                offset += readUnsignedShort(in) + 2;
                // These six bytes cover the subfield id, its length and the version word as
                // DictZipCodec writes them; chunk length and count follow.
                skipBytes(in, 4); // extra header
                skipBytes(in, 2); // extra-extra size
                this.chunkLength = readUnsignedShort(in);
                this.chunkCount = readUnsignedShort(in);
                this.compressedSizes = new int[this.chunkCount];
                for(int i = 0; i < this.compressedSizes.length; i++) {
                    this.compressedSizes[i] = readUnsignedShort(in);
                }
            }

            // FNAME
            if ((flags & 8) == 8) {
                int e;
                // Name and comment are zero-terminated, and offset counts the terminator too.
                while((e = readUnsignedByte(in)) != 0) {
                    offset++;
                }
                offset++;
            }

            // FCOMMENT
            if ((flags & 16) == 16) {
                int e;
                while((e = readUnsignedByte(in)) != 0) {
                    offset++;
                }
                offset++;
            }

            // FHCRC
            if ((flags & 2) == 2) {
                readUnsignedShort(in);
                offset += 2;
            }

            // Offsets accumulate the sizes: with offset 28 and sizes 100 and 80, chunks start at
            // 28, 128 and 208. Without FEXTRA, chunkCount stays 0 and the array is empty.
            this.chunkOffsets = new int[chunkCount];
            if(this.chunkOffsets.length != 0) {
                this.chunkOffsets[0] = offset;
                for(int i = 1; i < this.chunkOffsets.length; i++) {
                    this.chunkOffsets[i] = this.chunkOffsets[i - 1] + this.compressedSizes[i - 1];
                }
            }
        } finally {
            in.close();
        }
    }

    public static int readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if(b == -1) {
            throw new EOFException();
        }
        return b;
    }

    public static int readUnsignedShort(InputStream in) throws IOException {
        int s = readUnsignedByte(in);
        // Little-endian: the second byte is the high one.
        return s | (readUnsignedByte(in) << 8);
    }

    /**
     * in.read may return fewer bytes than asked, so this loops; an early end throws EOFException.
     */
    public final void skipBytes(InputStream in, int n) throws IOException {
        while(n > 0) {
            int len = in.read(this.scratch, 0, Math.min(n, this.scratch.length));
            if(len == -1) {
                throw new EOFException();
            }
            n -= len;
        }
    }

	@Override
	public void close() throws IOException {
		this.randomAccess.close();
	}

    public void readBytes(byte[] buffer, int positionToWrite, int length) throws IOException {

        // Set first, so a read that throws leaves -1 behind.
        this.lastReadCount = -1;

		try {
			// chunkLength is 0 when the header had no FEXTRA, so every read fails here.
			if (this.chunkLength <= 0 || this.position < 0 || length < 0) {
				throw new IOException("Invalid chunk length or read range");
			}
			if (this.position / this.chunkLength >= this.chunkCount) {
				throw new EOFException();
			}
			int startChunk = (int) (this.position / this.chunkLength);
			// startOffset begins as the bytes left in the first chunk and grows by one chunk
			// length until it covers length, so endChunk ends as the number of chunks needed. With
			// chunk length 58315, position 58000 and length 500: 315 < 500, so startOffset becomes
			// 58630 and endChunk 2.
			int startOffset = (int) (this.chunkLength - (this.position % this.chunkLength));
			int endChunk = 1;
			while ((startOffset < length)) {
				startOffset += this.chunkLength;
				endChunk++;
			}
			if (endChunk > this.chunkCount - startChunk) {
				throw new EOFException();
			}

			// A single chunk is inflated via rawBuffer. More chunks get a new buffer of endChunk
			// chunk lengths, with each chunk at its multiple of chunkLength.
			byte[] memoryChunk = endChunk == 1 ? this.rawBuffer : new byte[(this.chunkLength * endChunk)];

			// Repeated reads within one chunk reuse the inflated chunkBuffer instead of inflating
			// again.
			if ((endChunk == 1) && (startChunk == this.cachedChunk)) {
				memoryChunk = this.chunkBuffer;
			} else {
				int offset = 0;
				for (int i = startChunk; i < startChunk + endChunk; i++) {
					randomAccess.seek(this.chunkOffsets[i]);
					int readLen = randomAccess.read(this.rawBuffer, 0, this.compressedSizes[i]);
					if (readLen < 0) {
						throw new EOFException();
					}
					// The reset is needed for every chunk because each one was deflated with a
					// full flush and starts with no history.
					this.inflater.reset();
					this.inflater.setInput(rawBuffer, 0, readLen);
					int len = this.inflater.inflate(this.chunkBuffer);
					if (len > this.chunkLength) {
						throw new IOException("Chunk exceeds declared chunk length");
					}
					System.arraycopy(this.chunkBuffer, 0, memoryChunk, offset, len);
					offset += this.chunkLength;
					this.cachedChunk = i;
					this.cachedLength = len;
				}
			}

			// The bounds are checked against the real data: all full chunks before the last, plus
			// the last chunk's inflated length.
			int startOffsetToRead = (int) (this.position % this.chunkLength);
			// The last chunk read may hold fewer bytes than the chunk length: the data ends there.
			if (startOffsetToRead + length > (endChunk - 1) * this.chunkLength + this.cachedLength) {
				throw new EOFException();
			}
			System.arraycopy(memoryChunk, startOffsetToRead, buffer, positionToWrite, length);
			this.position += length;

		} catch (DataFormatException e) {
			// Corrupt deflate data surfaces as an IOException, the only checked type read
			// declares.
			throw new IOException(e);
		}

		lastReadCount = length;

    }

}
