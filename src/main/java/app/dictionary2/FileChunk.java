package app.dictionary2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

/** Start and end offsets of a chunk of a file. */
public class FileChunk {
    public long start;
    public long end;

    public FileChunk(long start, long end) {
        this.start = start;
        this.end = end;
    }

// Splits the file into non-overlapping chunks that end at a line break, in random order.
    public static ArrayList<FileChunk> splitIntoChunks(File mainFile, RandomAccessFile lookup, byte [] buffer) throws IOException {
        long fileLength = mainFile.length();
        // Capacity estimate: a 10,000-byte file with a 4096-byte buffer gives 3.
        ArrayList<FileChunk> chunks = new ArrayList<>((int) (fileLength / buffer.length + 1/*remainder*/));
        long fileStartOffset = 0;
        while(fileStartOffset < fileLength - 1) {
// At most one buffer long.
            long chunkEnd = Math.min(fileStartOffset + buffer.length - 1, fileLength - 1);
// Move back to the previous line break.
            while(true) {
                // The last byte of the file ends the last line; any other span of one buffer
                // length must contain a '\n', since the scan only walks backwards.
                lookup.seek(chunkEnd);
                if(lookup.read() == '\n' || chunkEnd == fileLength - 1)
                    break;
                if(--chunkEnd < fileStartOffset)
                    throw new IOException("A line is longer than " + buffer.length + " bytes at " + fileStartOffset);
            }
            chunks.add(new FileChunk(fileStartOffset, chunkEnd));
// Search from the next byte.
            fileStartOffset = chunkEnd + 1;
        }

        // Chunk order is random; callers must not rely on file order.
        Collections.shuffle(chunks);
        return chunks;
    }
}
