package app.dictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * An entry packed as 6 bytes: a 4-byte int value followed by two single bytes.
 */
public class KeyEntry extends BlockIndex
{

	/**
	 * Only the low 8 bits of flags and extra are stored when the entry is written.
	 */
	public int flags;
	public int extra;
	
	
	/**
	 * Create a new KeyEntry.
	 *
	 * @param wordIndex The int value of the entry
	 * @param definitionPos The first trailing byte
	 * @param extra The second trailing byte
	 */
	public KeyEntry(int wordIndex, int definitionPos, int extra)
	{
		this.value = wordIndex;
		this.flags = definitionPos;
		this.extra = extra;
	}
	
		
	/**
	 * Read a KeyEntry of 6 bytes from a data block at a given offset.
	 *
	 * @param block The data block with the key entry in.
	 * @param offset Offset to start reading the entry from.
	 */
	public KeyEntry(DataBlock block, int offset) throws IOException {
		value = BlockIndex.readInt(block, offset);
		flags = block.readByte(offset + 4);
		extra = block.readByte(offset + 5);
	}
	
	/**
	 * Read a KeyEntry of 6 bytes from an array at a given offset.
	 *
	 * @param data Byte array to read this entry from.
	 * @param offset Offset to start reading from.
	 */
	public KeyEntry(byte[] data, int offset) {
		// The first 4 bytes become the value; masking makes the two trailing bytes 0 to 255.
		super(data, offset);
		flags = data[offset + 4] & 0xFF;
		extra = data[offset + 5] & 0xFF;
	}

	public static ArrayList<KeyEntry> readAll(DataBlock block) throws IOException {
		// A null block yields an empty list. Trailing bytes short of a full entry are ignored, so
		// a 20-byte block yields 3 entries.
		if (block == null) return new ArrayList<KeyEntry>(0);
		int count = block.size()/6;
		ArrayList<KeyEntry> entries = new ArrayList<KeyEntry>(count);
		for (int i = 0; i < count; i++) {
			KeyEntry e = new KeyEntry(block, i*6);
			entries.add(e);
		}
		return entries;
	}

	
	/**
	 * Write this entry to an array.
	 *
	 * @param data The array to write to.
	 * @param offset Index to start writing to.
	 */
	public void writeTo(byte[] data, int offset)
	{
		super.writeTo(data, offset);
		data[offset + 4] = (byte)flags;
		data[offset + 5] = (byte)extra;
	}

	/*
	 * Orders entries by value, then by the first and then the second trailing byte.
	 */
	public static final Comparator<KeyEntry> ORDER = new Comparator<KeyEntry>() {
		// Trailing bytes compare as 0 to 255 once read back, since both constructors that read
		// bytes mask them.
		public int compare(KeyEntry ref1, KeyEntry ref2) {
			int h1 = ref1.value, h2 = ref2.value;
			int d1 = ref1.flags, d2 = ref2.flags;
			int e1 = ref1.extra, e2 = ref2.extra;
			if (h1 < h2) return -1;
			if (h1 > h2) return 1;
			if (d1 < d2) return -1;
			if (d1 > d2) return 1;
			if (e1 < e2) return -1;
			if (e1 > e2) return 1;
			return 0;
		}
	};

	/**
	 * Equality and hashCode use only the value, while ORDER also compares the trailing bytes.
	 * Entries that are equal here can therefore still sort apart.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		KeyEntry r = (KeyEntry) o;
		if (value != r.value) return false;
		return true;
	}

	public int hashCode() {
		return value;
	}

	public byte[] toBytes() {
		byte[] data = new byte[6];
		writeTo(data, 0);
		return data;
	}
	
}
