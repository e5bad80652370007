package app.encoding;

/**
 * Simple data struct for marking a position in a stream
 * along with its original index.
 * Initial values are invalid (-1).
 * 
 */
public class Markers {
	/**
	 * The originating index
	 */
	public int index = -1;
	/**
	 * Current position in absolute bytes;
	 */
	public long position = -1;
}
