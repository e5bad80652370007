/*
 * Random-access byte input: position with seek, then read into a buffer slice.
 */
package dictzip;

import java.io.IOException;

public interface SeekableSource {

    void seek(long position) throws IOException;
    int read(byte[] buffer, int positionToWrite, int length) throws IOException;
    void close() throws IOException;

}
