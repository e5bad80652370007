package app.stream;

import java.io.IOException;
import java.io.InputStream;

import app.io.StreamBase;
import org.tukaani.xz.SingleXZInputStream;
import xz.codec.XZInputStream;

/**
 * Wraps an input stream, either directly or through a decoding stream,
 * and reports the bytes read to the base class.
 */
public class WrappedInputStream extends StreamBase
{

	/* The actual stream we're reading from */
	public final InputStream source;
	
	
	/**
	 * Wrap an input stream.
	 *
	 * @param in The stream we're wrapping
	 */
	public WrappedInputStream(InputStream in) throws IOException
	{
		this(in, false);
	}

	
	/**
	 * Create an input stream wrapping a given input stream, possibly through a decoding stream.
	 *
	 * @param in The stream we're reading from.
	 * @param compressed Whether to read the stream through the decoding stream.
	 */
	public WrappedInputStream(InputStream in, boolean compressed) throws IOException
	{
		if(compressed) source = new XZInputStream(in);
		else source = new SingleXZInputStream(in);
	}
	
	/*
	 * Implement some functions relating to reading in the stream.
	 */
	 
	@Override
	public int available() throws IOException
	{
		return source.available();
	}
	
	@Override
	public void close() throws IOException
	{
		source.close();
	}
	
	@Override
	public int read() throws IOException
	{
		int ret = source.read();
		// A one-byte read is passed to track as 1; end of stream passes -1, the same value the
		// array read passes at end of stream.
		track(ret != -1 ? 1 : -1);
		return ret;
	}
	
	@Override
	public int read(byte[] arr, int offset, int len) throws IOException
	{
		int ret = source.read(arr, offset, len);
		// The count goes to track unchanged, including -1 at end of stream.
		track(ret);
		return ret;
	}
	
	@Override
	public long skip(long amt) throws IOException
	{
		// Skipped bytes go straight to the source and are never passed to track.
		return source.skip(amt);
	}

}
