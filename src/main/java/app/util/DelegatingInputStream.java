/*
 * Input stream that forwards every operation to a wrapped stream. Reads pass through the final
 * helpers readOne, readArray and readRegion, which store the delegate's result in slot 0 of a
 * one-element array. The public read methods allocate that array and return its value, so -1 at
 * end of stream reaches the caller unchanged.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends InputStream {
	
	public InputStream delegate;
	
	public DelegatingInputStream(InputStream delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public int available() throws IOException {
		return delegate.available();
	}
	
	/**
	 * Final, so subclasses cannot change how a read reaches the delegate.
	 */
	public final void readOne(int[] outWrapper) throws IOException {
		outWrapper[0] = delegate.read();
	}

	public final void readArray(int[] outWrapper, byte[] buf) throws IOException {
		outWrapper[0] = delegate.read(buf);
	}

	public final void readRegion(int[] outWrapper, byte[] buf, int off, int len) throws IOException {		
		outWrapper[0] = delegate.read(buf, off, len);
	}

	@Override public void close() throws IOException { delegate.close(); }
	@Override public synchronized void mark(int readlimit) { delegate.mark(readlimit); }
	@Override public boolean markSupported() { return delegate.markSupported(); }

	@Override
	public int read() throws IOException {
		int[] ePtr = new int[1]; 
		readOne(ePtr);
		return ePtr[0];
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Forwards to the delegate's single-array read instead of the InputStream default, which
		// would route through the offset-and-length overload.
		int[] ePtr = new int[1]; 
		readArray(ePtr, b);
		return ePtr[0];
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int[] ePtr = new int[1]; 
		readRegion(ePtr, b, off, len);
		return ePtr[0];
	}

	@Override
	public synchronized void reset() throws IOException { delegate.reset(); }
	@Override
	public long skip(long n) throws IOException {return delegate.skip(n); }
	
	
}
