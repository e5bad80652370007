/*
 * Reader that forwards every operation to a wrapped reader. It is the counterpart of
 * DelegatingInputStream for characters. Each read overload, including the CharBuffer one, goes
 * through a final helper that stores the delegate's result in slot 0 of a one-element array, which
 * the public method then returns. Overriding all overloads sends each call straight to the
 * matching delegate method rather than through Reader's defaults.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public class DelegatingReader extends Reader {

	public Reader delegate;
	
	public DelegatingReader(Reader delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * The one-element array acts as an out parameter that the public read methods hand in and read
	 * back.
	 */
	public final void readOne(int[] outWrapper) throws IOException {
		outWrapper[0] = delegate.read();
	}

	public final void readBuffer(int[] outWrapper, CharBuffer buf) throws IOException {
		outWrapper[0] = delegate.read(buf);
	}

	public final void readChars(int[] outWrapper, char[] cbuf) throws IOException {
		outWrapper[0] = delegate.read(cbuf);
	}

	public final void readRegion(int[] outWrapper, char[] cbuf, int off, int len) throws IOException {
		outWrapper[0] = delegate.read(cbuf, off, len);
	}

	@Override public void close() throws IOException { delegate.close(); }
	@Override public void mark(int readAheadLimit) throws IOException { delegate.mark(readAheadLimit); }
	@Override public boolean markSupported() { return delegate.markSupported(); }

	@Override
	public int read() throws IOException {
		int[] ePtr = new int[1]; 
		readOne(ePtr);
		return ePtr[0];
	}

	@Override
	public int read(CharBuffer target) throws IOException {
		int[] ePtr = new int[1]; 
		readBuffer(ePtr, target);
		return ePtr[0];
	}

	@Override
	public int read(char[] cbuf) throws IOException {
		int[] ePtr = new int[1]; 
		readChars(ePtr, cbuf);
		return ePtr[0];
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int[] ePtr = new int[1]; 
		readRegion(ePtr, cbuf, off, len);
		return ePtr[0];
	}

	/**
	 * The buffering in BufferedTextReader relies on these forwards for ready, mark and reset to
	 * reflect the real source.
	 */
	@Override public boolean ready() throws IOException { return delegate.ready(); }
	@Override public void reset() throws IOException { delegate.reset(); }
	@Override public long skip(long n) throws IOException { return delegate.skip(n); }
	
	
}
