/*
 * Input stream wrapper that counts the bytes actually delivered or skipped, so callers can track
 * progress through the underlying data.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

	public InputStream delegate;
	public long count;
	
	public CountingInputStream(InputStream in) {
		this.delegate = in;
		count = 0;
	}
		
	public long getCount() { return count; }
	@Override public int available() throws IOException { return delegate.available(); }
	@Override public void close() throws IOException { delegate.close(); }
	@Override public synchronized void mark(int readlimit) { delegate.mark(readlimit); }
	@Override public boolean markSupported() { return delegate.markSupported(); }

	/**
	 * End of stream, -1, is not counted, so count equals the bytes returned so far.
	 */
	@Override public int read() throws IOException {
		int value = delegate.read();
		if ( value != -1 )
			count++;
		return value;
	}
	@Override public int read(byte[] b) throws IOException { 
		int nread = delegate.read(b); 
		if ( nread != -1 )
			count += nread;
		return nread;
	}
	@Override public int read(byte[] b, int off, int len) throws IOException {
		int nread = delegate.read(b, off, len);		
		if ( nread != -1 )
			count += nread;
		return nread;
	}

	/**
	 * The count is not rolled back on reset, so bytes read again after mark and reset are counted
	 * a second time.
	 */
	@Override public synchronized void reset() throws IOException { delegate.reset(); }

	@Override
	public long skip(long n) throws IOException { 
		// Adds the number of bytes the delegate reports skipped, which may be fewer than n.
		long nread = delegate.skip(n);
		count += nread;
		return nread;
	}

	
}
