package app.dictionary;

import java.io.IOException;

/**
 * An int value packed as 4 big-endian bytes, with helpers for reading and
 * writing such packed ints in data blocks and arrays.
 */
public class BlockIndex
{

	/** The value represented by this index. */
	public int value;

	// Create a block index with the value -1.
	public BlockIndex() { value = -1; }
	
	
	/**
	 * Create a BlockIndex encoding the value of the given int.
	 *
	 * @param arr Array to read the int from.
	 * @param offset Index in the array to read the int from.
	 */
	public BlockIndex(byte[] arr, int offset)
	{
		value = decodeInt(arr, offset);
	}

	
	/**
	 * In the smallest of the given blocks, overwrite every value that doesn't
	 * occur in all the other blocks with -1.
	 *
	 * @param lines The blocks to find the overlap between.
	 * @param width The number of bytes per entry.
	 * @return Returns the smallest block, holding only the common values.
	 */
	public static DataBlock filterCommon(DataBlock[] lines, int width) throws IOException {
		// Find the line with the smallest number of entries.
		int index = smallestIndex(lines);
		// The smallest block is changed in place and returned. Every other block must hold its
		// entries sorted ascending, because lookups use binary search. For example, if the
		// smallest holds 3 and 7 and another holds 1, 3 and 5, then 7 becomes -1 and 3 stays.
		DataBlock smallest = lines[index];
		// For each other line,
		for (int i = 0; i < lines.length; i++) {
			if (i != index) {
				// Each entry takes width bytes, and only its first 4 bytes are read as the value.
				int numValues = smallest.size() / width;
				for (int j = 0; j < numValues; j++) {
					// Read the value, if not -1
					int offset = j * width;
					int value = BlockIndex.readInt(smallest, offset);
					// Entries already set to -1 were removed by an earlier block and are skipped.
					if (value == -1) continue;
					// Look the value up in the other line.
					int binaryIndex = BlockIndex.binarySearch(lines[i], value, width);
					// The value doesn't occur in the other line,
					// remove the value from the smallest one.
					if (binaryIndex < 0) BlockIndex.writeInt(smallest, offset, -1);
				}
			}
		}
		return smallest;
	}
	
	// Read a big-endian int from a data block at the given index.
	public static int readInt(DataBlock l, int index) throws IOException {
		int a = l.readByte(index); int b = l.readByte(index+1); int c = l.readByte(index+2); int d = l.readByte(index+3);
		// readByte returns 0 to 255, so adding the shifted bytes gives the same result as OR-ing
		// them. A first byte of 0x80 or more gives a negative int.
		int value = (a<<24) + (b<<16) + (c<<8) + d;
		return value;
	}

	
	/*
	 * Read a big-endian int from a byte array at the given index.
	 */
	public static int decodeInt(byte[] arr, int index)
	{
		// Masking with 255 stops sign extension of negative bytes.
		int val = (arr[index] & 255) << 24
		 	| (arr[index+1] & 255) << 16
		 	| (arr[index+2] & 255) << 8
		 	| (arr[index+3] & 255);
		return val;
	}

	/**
	 * Write a big-endian int to a data block at the given index.
	 */
	public static void writeInt(DataBlock out, int index, int value) throws IOException {
		out.writeByte(index,   (value >>> 24) & 0xFF);
		out.writeByte(index+1, (value >>> 16) & 0xFF);
		out.writeByte(index+2, (value >>> 8)  & 0xFF);
		out.writeByte(index+3, (value >>> 0)  & 0xFF);
	}
	
	public static void encodeInt(byte[] arr, int index, int val)
	{
		arr[index] = (byte)((val >>> 24) & 0xFF);
		arr[index+1] = (byte)((val >>> 16) & 0xFF);
		arr[index+2] = (byte)((val >>> 8) & 0xFF);
		arr[index+3] = (byte)(val & 0xFF);
	}

	// Binary search over the sorted ints stored in a data block, one every width bytes.
	// Returns the entry index, or -(insertion point + 1) if the key isn't found.
	public static int binarySearch(DataBlock l, int key, int width) throws IOException {
		// Values compare as signed ints, so the block must be sorted in that order. A block
		// smaller than width gives high = -1 and returns -1.
		int low = 0, high = l.size()/width-1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int midVal = BlockIndex.readInt(l, mid*width);
			if (midVal < key) low = mid + 1;
			else if (midVal > key) high = mid - 1;
			else return mid;
		}
		return -(low + 1);
	}
	
	
	// Count the entries whose value isn't -1.
	public static int countValid(DataBlock l, int width) throws IOException {
		int c = 0;
		for (int i=0; i<l.size()/width; i++) {
			if (BlockIndex.readInt(l, i*width) != -1) c++;
		}
		return c;
	}
	
	// Find the smallest line out of a list of entries.
    public static int smallestIndex(DataBlock[] entries) {
		// Ties keep the earlier index. An empty array returns -1.
		int index = -1;
		int minSize = Integer.MAX_VALUE;
		for (int i=0, len = entries.length; i<len; i++) {
			DataBlock line = entries[i];
			if (line.size() < minSize) {
				minSize = line.size();
				index = i;
			}
		}
		return index;
    }

	// Write our value into an array at the given offset.
	public void writeTo(byte[] arr, int offset) {
		BlockIndex.encodeInt(arr, offset, value);
	}
	
}
