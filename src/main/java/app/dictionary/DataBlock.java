package app.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import dictzip.SeekableSource;

/**
 * Represent a portion of data.
 * The data is either stored directly in memory, spilled to a file, or read
 * from a seekable source when needed.
 */

public class DataBlock
{
	// Reference to the source to retrieve the data from.
	public SeekableSource source = null;
	// The byte offset in the source where this data starts.
	public long offset = -1;
	// The data as a byte array in memory, or null if it must be retrieved
	// from elsewhere when needed.
	public byte[] data = null;
	// Alternatively, if the data was spilled to disk, the file we wrote to and
	// offset where we wrote it.
	public RandomAccessFile file = null;
	public long fileOffset = -1;
	// The number of bytes of this data.
	public long length;

	/**
	 * Create a DataBlock representing this entrys data.
	 * Offset and length in bytes describe where the data comes from.
	 *
	 * @param ns The source to retrieve the data from.
	 * @param off The offset in the source where this data starts.
	 * @param len The number of bytes in the data.
	 */
	public DataBlock(SeekableSource ns, long off, long len)
	{
		source = ns;
		offset = off;
		length = len;
	}

	/**
	 * Create a DataBlock with the data directly stored in memory.
	 *
	 * @param src The byte array where the data is stored.
	 * @param len The number of bytes in the data.
	 */
	public DataBlock(byte[] src, long len)
	{
		data = src;
		length = len;
	}

	/**
	 * Spill the largest of a group of data blocks to a temporary file until
	 * the rest fits into the memory limit, and load the rest into memory.
	 *
	 * @param dataLines Array of the data blocks.
	 * @param memLimit Number of bytes we may keep in memory.
	 * @param tempFile The file to spill the data to.
	 * @return The file the data was spilled to, or null if nothing was spilled.
	 */
	public static RandomAccessFile spillToFile(DataBlock[] dataLines, long memLimit, File tempFile) throws IOException {
		// How many bytes of data we've saved total.
		long totalSize = 0;
		// Sizes are summed into a long, but each term is size(), which is the length cast to int.
		for (DataBlock line : dataLines) totalSize += line.size();
		long totalMemory = totalSize;
		// Whether or not the i-th line has been spilled to disk.
		boolean[] lineSpilled = new boolean[dataLines.length];
		// Spill the largest datalines first,
		// till our remaining memory is cleared.
		while (totalMemory > memLimit) {
			// Each pass spills the largest block not yet spilled, with ties going to the lowest
			// index. The loop stops once the unspilled total is at or under memLimit. For example,
			// with sizes 5, 9 and 3 and a limit of 10, the total of 17 is over, so only the 9-byte
			// block is spilled, leaving 8.
			int largestSize = Integer.MIN_VALUE;
			int largestIndex = -1;
			for (int i = 0; i < dataLines.length; i++) {
				if (!lineSpilled[i] && dataLines[i].size() > largestSize) {
					largestSize = dataLines[i].size();
					largestIndex = i;
				}
			}
			lineSpilled[largestIndex] = true;
			// Recalculate memory.
			totalMemory = totalSize;
			for (int i = 0; i < dataLines.length; i++) {
				if (lineSpilled[i]) totalMemory -= dataLines[i].size();
			}
		}

		// File we're writing the data to.
		RandomAccessFile tempData = null;
		// Spill the specified datalines to disk.
		long offset = 0;
		for (int i = 0; i < dataLines.length; i++) {
			DataBlock dataLine = dataLines[i];
			if (lineSpilled[i]) {
				// First time we touch the file, we need to create it.
				if (tempData == null) {
					// The file is created only when at least one block is spilled. Otherwise the
					// method returns null and every block is loaded into memory.
					tempData = new RandomAccessFile(tempFile, "rw");
					// Set the size we expect the file to be at first.
					tempData.setLength(totalSize);
				}
				// Spilled blocks are written back to back in array order, so their file ranges
				// never overlap.
				dataLine.writeToFile(tempData, offset);
				offset += dataLine.size();
			} else {
				dataLine.loadData();
			}
		}
		// Return the file we wrote to so we can delete it later.
		return tempData;
	}

	public static boolean allPresent(DataBlock[] dl) {
		for (DataBlock l : dl) {
			if (l == null) return false;
		}
		return true;
	}

	/**
	 * Instruct this block to load and store its data in memory.
	 */
	public void loadData() throws IOException {
		// The block is sized to the length cast to int and filled by as many reads as it takes.
		data = new byte[(int) length];
		source.seek(offset);
		for (int n = 0, read; n < data.length; n += read) {
			if ((read = source.read(data, n, data.length - n)) <= 0) break;
		}
	}

	/**
	 * Instruct this block to write its data to a location on disk.
	 * Ensure that the offsets were created in such away that they won't collide between blocks.
	 *
	 * @param outputFile The file to write to
	 * @param outputOffset The offset in the file to write this block's data to.
	 * @throws IOException If something happens when seeking around the source.
	 */
	public void writeToFile(RandomAccessFile outputFile, long outputOffset) throws IOException {
		// The spill location is recorded before copying. The in-memory data is left as it is, and
		// readByte checks memory before the file.
		file = outputFile;
		fileOffset = outputOffset;
		// The data is copied through a 2048-byte buffer. The loop stops early if the source
		// returns no bytes, so fewer than length bytes may reach the file.
		byte[] buffer = new byte[2048];
		// Bytes left to write
		long left = length;
		// Seek to where in the source the data was
		source.seek(offset);
		// Point the file to where we're writing the data to.
		outputFile.seek(outputOffset);
		// Read and write until all bytes are read.
		while (left > 0) {
			int read = source.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (read <= 0) break;
			outputFile.write(buffer, 0, read);
			left -= read;
		}
	}

	/**
	 * Get the number of bytes of this data.
	 * @return The number of bytes of this data.
	 */
	public int size() {
		return (int) length;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DataBlock d = (DataBlock) o;

		// Equality uses only source, offset and length; in-memory data and spill location are
		// ignored. hashCode uses the same three fields.
		if (length != d.length) return false;
		if (offset != d.offset) return false;
		if (source != null ? !source.equals(d.source) : d.source != null) return false;

		return true;
	}

	/**
	 * Read a byte from this data.
	 * Index 0 is the first byte of this block.
	 *
	 * @param index What index of this block's data to read.
	 * @return Returns the unsigned byte at that position.
	 */
	public int readByte(int index) throws IOException {
		// Lookup order is memory, then the spill file, then a load from the source followed by a
		// retry, which will then hit memory.
		if (data != null) return data[index] & 0xFF;
		if (file != null) {
			file.seek(fileOffset + index);
			return file.read();
		}
		loadData();
		return readByte(index);
	}

	/**
	 * Update the byte at a given index of our data.
	 * Call this at your peril.
	 */
	public void writeByte(int index, int b) throws IOException {
		// Writes go to memory or to the spill file, never back to the source.
		if (data != null) data[index] = (byte) b;
		else if (file != null) {
			file.seek(fileOffset + index);
			file.write(b);
		} else {
			loadData();
			writeByte(index, b);
		}
	}

	public int hashCode() {
		int result = source != null ? source.hashCode() : 0;
		// Folds the high and low 32 bits of the long into the int hash.
		result = 31 * result + (int) (offset ^ (offset >>> 32));
		result = 31 * result + (int) (length ^ (length >>> 32));
		return result;
	}

}
