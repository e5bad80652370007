/*
 * Adapts a read-only RandomAccessFile to SeekableSource, passing each seek, read and close
 * straight to the single handle opened at construction.
 */
package dictzip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileSource implements SeekableSource {

    public RandomAccessFile raf;


    public RandomAccessFileSource(File file) throws FileNotFoundException {
        this.raf = new RandomAccessFile(file, "r");
    }

    @Override
    public void seek(long position) throws IOException {
        this.raf.seek(position);
    }

    @Override
    public int read(byte[] buffer, int index, int length) throws IOException {
        // May return fewer bytes than length, or -1 at end of file.
        return this.raf.read(buffer, index, length);
    }

    @Override
    public void close() throws IOException {
        this.raf.close();
    }


}
