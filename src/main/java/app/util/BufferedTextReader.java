/*
 * BufferedReader whose source is always a DelegatingReader, adding one only when none is present.
 */
package app.util;

import java.io.BufferedReader;
import java.io.Reader;

public class BufferedTextReader extends BufferedReader {

	public BufferedTextReader(Reader in, int sz) {
		super(wrap(in), sz);
	}

	/**
	 * Skips wrapping when the reader is already a DelegatingReader, avoiding a second layer.
	 */
	private static Reader wrap(Reader in) {
		return (in instanceof DelegatingReader) ? in : new DelegatingReader(in);
	}

}
