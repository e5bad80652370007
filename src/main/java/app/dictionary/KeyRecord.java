/*
 * Parses a "name TAB first TAB last" line, decoding both times with AbstractImporter.parseBase64,
 * and lazily caches the name's UTF-8 bytes as a FixedBigInteger; equality and hashing use the name
 * alone.
 */
package app.dictionary;

import app.importer.AbstractImporter;
import app.util.FixedBigInteger;
import java.util.ArrayList;

public class KeyRecord {
  public ArrayList<Long> pastTimes = new ArrayList<Long>(8);
  public ArrayList<Long> recentTimes = new ArrayList<Long>(8);
  public FixedBigInteger byteString = null;
  public String name;
  public long firstSeen;
  public long lastSeen;

  /**
   * Needs two tabs: the name ends at the first, and the last field is everything after the second;
   * with one tab, k2 is -1 and substring throws.
   */
  public KeyRecord (String line) {
    int k, k2;

    k = line.indexOf("\t");
    k2 = line.indexOf("\t", k + 1);

    this.name = line.substring(0, k);
    this.firstSeen = AbstractImporter.parseBase64(line.substring(k + 1, k2));
    this.lastSeen = AbstractImporter.parseBase64(line.substring(k2 + 1));
  }

  public FixedBigInteger toByteString () {
    if (this.byteString != null) {
      return this.byteString;
    } else {
      byte[] bytes;

      try {
        bytes = this.name.getBytes("UTF-8");
      } catch (Exception ex) {
        // UTF-8 is always supported by Java, so this empty fallback is not reached in practice.
        bytes = new byte[0];
      }

      // Cached on first use, so changing name afterwards does not change the returned value.
      return (this.byteString = FixedBigInteger.ofSlice(bytes, 0, bytes.length));
    }
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KeyRecord keyRecord = (KeyRecord) o;
    return (name != null) ? name.equals(keyRecord.name) : (keyRecord.name == null);
  }

  @Override
  public int hashCode () {
    return (name != null) ? name.hashCode() : 0;
  }
}
