/*
 * A six-byte record of a four-byte position, held in the inherited value, followed by a 16-bit
 * big-endian count. Equality and hashing use the position only, while positionOrder breaks
 * position ties by count.
 */
package app.dictionary;

import java.io.IOException;
import java.util.Comparator;

public class PositionedItem extends BlockIndex {
  public int count;

  public PositionedItem (int position, int count) {
    super();

    this.value = position;
    this.count = count;
  }

  public final static Comparator<PositionedItem> positionOrder = new Comparator<PositionedItem> () {
    @Override
    public int compare (PositionedItem a, PositionedItem b) {
      int av = a.value, bv = b.value, ac = a.count, bc = b.count;

      if (av < bv) return -1;
      if (av > bv) return 1;

      if (ac < bc) return -1;
      if (ac > bc) return 1;
      return 0;
    }
  };

  public PositionedItem (DataBlock r, int offset) throws IOException {
    this.value = BlockIndex.readInt(r, offset);
    this.count = (r.readByte(offset + 4) << 8) + r.readByte(offset + 5);
  }

  public PositionedItem (byte[] chunk, int offset) {
    super(chunk, offset);

    // Masking with 0xFF reads the bytes as unsigned, so 0x01 and 0x2C give 300.
    this.count = ((chunk[offset + 4] & 0xFF) << 8) + (chunk[offset + 5] & 0xFF);
  }

  @Override
  public void writeTo (byte[] chunk, int offset) {
    super.writeTo(chunk, offset);

    // Only the low 16 bits are stored: 300 writes 0x01 then 0x2C, and counts above 65535 lose
    // their high bits.
    chunk[offset + 4] = (byte) ((this.count >>> 8) & 0xFF);
    chunk[offset + 5] = (byte) (this.count & 0xFF);
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PositionedItem item = (PositionedItem) o;
    return (value == item.value);
  }

  @Override
  public int hashCode () {
    return value;
  }

  public byte[] toBytes () {
    byte[] bytes = new byte[6];
    this.writeTo(bytes, 0);
    return bytes;
  }
}
