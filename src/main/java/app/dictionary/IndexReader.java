/*
 * Looks up keys in a sorted, tab-separated index file and reads their records from a data file.
 * open must run first: it opens the index and picks the data source, which is the primary file
 * when present and otherwise the secondary file through DictZipReader. findLine binary-searches
 * the index by byte offset and returns whole lines near the probed key. lookupAll, lookup and
 * suggest then parse those lines as key, pointer and length. All calls share the buffer and the
 * index file's position.
 */
package app.dictionary;

import app.importer.AbstractImporter;
import dictzip.DictZipReader;
import dictzip.RandomAccessFileSource;
import dictzip.SeekableSource;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class IndexReader {
  /**
   * Window read by findLine; lines beyond it are invisible to the lookups.
   */
  public final byte[] buffer = new byte[1 << 12];

  public File             directory;
  public String           indexName;
  public String           primaryName;
  public String           secondaryName;
  public RandomAccessFile file;
  public long             length;
  public SeekableSource   source;

  public static String decodeUtf8(byte[] bytes, int start, int width) throws UnsupportedEncodingException {
    return new String(bytes, start, width, "UTF-8");
  }

  /**
   * Compares the characters of key in [start, end) with the whole string, so a mere prefix does
   * not match.
   */
  public static boolean regionMatches(String key, int start, int end, String string) {
    if (end - start != string.length()) return false;
    for (int i = start, j = 0; i < end; i++, j++) {
      if (key.charAt(i) != string.charAt(j)) {
        return false;
      }
    }
    return true;
  }

  public IndexReader(File directory, String[] names) {
    super();
    this.directory     = directory;
    this.indexName     = names[0];
    this.primaryName   = names[1];
    this.secondaryName = names[2];
  }

  /**
   * Closes both handles separately, so a failure on one still lets the other close; a field is
   * cleared only if its close succeeds.
   */
  public void close() {
    try {
      if (file != null) file.close();
      file = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (source != null) source.close();
      source = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts bytes from pos up to the next tab, then rereads them and decodes them as UTF-8, giving
   * the key of a line starting at pos.
   */
  public String readLine(int pos) throws IOException {
    file.seek(pos);
    int length = 0;
    while (file.read() != '\t') {
      length++;
    }
    byte[] bytes = new byte[length];
    file.seek(pos);
    file.read(bytes, 0, length);
    return decodeUtf8(bytes, 0, length);
  }

  public boolean isOpen() {
    return (file != null);
  }

  public boolean open() {
    try {
      file   = new RandomAccessFile(new File(directory, indexName), "r");
      length = file.length();
      {
        File primaryFile = new File(directory, primaryName);
        if (primaryFile.isFile()) {
          source = new RandomAccessFileSource(primaryFile);
          return true;
        }
        else {
          File secondaryFile = new File(directory, secondaryName);
          if (secondaryFile.isFile()) {
            source = new DictZipReader(secondaryFile);
            return true;
          }
          else {
            return false;
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the records of every line in findLine's window whose key equals key, in file order.
   * Only matches inside that window are found, and an empty array means no match or a read
   * failure.
   */
  public String[] lookupAll(String key) {
    ArrayList<String> list = new ArrayList<>(4);

    try {
      String slice  = findLine(key, -1);
      int slice_len = slice.length();

      int i = 0, j;
      while (i < slice_len) {
        // match upto next line or end of slice
        j = i + 1;
        while (j < slice_len && slice.charAt(j) != '\n') j++;
        // A one-character line, or reaching the window's last character, ends the scan.
        if (j == i + 1) {
          break;
        }
        else {
          // match field separators
          int a = i;
          while (a < slice_len && slice.charAt(a) != '\t') a++;

          int x = a + 1;
          while (x < slice_len && slice.charAt(x) != '\t') x++;

          if (regionMatches(slice, i, a, key)) {
            // x++ passes the second tab as the pointer field's end, then moves past it so the
            // length field runs from there to j.
            long pointer = AbstractImporter.parseBase64Range(slice, a + 1, x++);
            long buffer  = AbstractImporter.parseBase64Range(slice, x, j);

            byte[] bytes = new byte[(int) buffer];
            source.seek(pointer);
            source.read(bytes, 0, bytes.length);

            list.add(decodeUtf8(bytes, 0, bytes.length));
          }
        }
        i = j + 1;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return list.toArray(new String[0]);
  }

  /**
   * Returns the first line whose key equals key, or null when none is in the window or reading
   * fails. The DataBlock either holds the bytes already read or the source, offset and length to read
   * later.
   */
  public DataBlock lookup(String key, boolean read_pointer_immediately) {
    try {
      String slice  = findLine(key, -1);
      int slice_len = slice.length();

      int i = 0, j;
      while (i < slice_len) {
        // match upto next line or end of slice
        j = i + 1;
        while (j < slice_len && slice.charAt(j) != '\n') j++;
        if (j == i + 1) {
          break;
        }
        else {
          // match field separators
          int a = i;
          while (a < slice_len && slice.charAt(a) != '\t') a++;

          int x = a + 1;
          while (x < slice_len && slice.charAt(x) != '\t') x++;

          if (regionMatches(slice, i, a, key)) {
            long pointer = AbstractImporter.parseBase64Range(slice, a + 1, x++);
            long buffer  = AbstractImporter.parseBase64Range(slice, x, j);

            if (read_pointer_immediately) {
              byte[] bytes = new byte[(int) buffer];
              source.seek(pointer);
              source.read(bytes, 0, bytes.length);

              return new DataBlock(bytes, buffer);
            }
            else {
              return new DataBlock(source, pointer, buffer);
            }
          }
        }
        i = j + 1;
      }
      return null;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Binary search over byte offsets: each probe backs up to its line start, reads the key up to
   * the tab and compares it with String.compareTo, so the file must be sorted in that order. It
   * stops on an exact match, an empty range, or a pass that leaves the range size unchanged; c
   * then holds the last probed line's start.
   */
  public final String findLine(String key, int round) throws IOException {
    long a = 0, b = length, c = 0, f = 0;
    main: do {
      if (a >= b) break;

      f = b - a;
      long p = (b + a) >> 1;

      // search for nearest newline and seek

      file.seek(p);
      // When the probe lies in the first line, p ends at -1, giving c = 0.
      while (0 <= p && file.read() != '\n') {
        p -= 1;
        if (0 <= p) {
          file.seek(p);
        }
      }
      c = p + 1;
      file.seek(c);

      long end = c;
      while (end < length && file.read() != '\t') {
        end += 1;
        if (end < length) {
          file.seek(end);
        }
      }

      {
        // read the probed line

        byte[] bytes = new byte[(int) (end - c)];

        file.seek(c);
        file.read(bytes, 0, bytes.length);

        int order = key.compareTo(decodeUtf8(bytes, 0, bytes.length));

             if (order < 0) b = c;
        else if (order > 0) a = c;
        else break main;
      }
    } while (b - a != f);

    {
      boolean backwards = round == -1;
      // read in the vicinity of the last probed line, *c*
      long offset = backwards ? Math.max(0, c - (buffer.length / 2)) : c;
      file.seek(offset);
      int read = file.read(buffer, 0, (int) Math.min(buffer.length, length - offset));

      // unless *offset* is zero, it may fall inside a line, so skip the partial one
      int head = 0, tail = read - 1; /* indices of buffer */
      if (backwards && offset != 0) {
        while (head < buffer.length && buffer[head] != '\n') head++;
        head++;
      }
      while (tail >= 0            && buffer[tail] != '\n') tail--;

      return decodeUtf8(buffer, head, (tail + 1) - head);
    }
  }

  /**
   * Takes up to round keys from the probed line onward, keeps those starting with key, and returns
   * them sorted without duplicates. round must not be negative, because the collection
   * constructors throw on it outside the try.
   */
  public String[] suggest(String key, int round) {
    HashSet<String> results = new HashSet<String>(round);
    ArrayList<String> strings = new ArrayList<>(round * 2);

    try {
      String slice  = findLine(key, round);
      int slice_len = slice.length();

      {
        int i = 0, j;
        while (i < slice_len) {
          // match upto next line or end of slice
          j = i + 1;
          while (j < slice_len && slice.charAt(j) != '\n') j++;
          if (j == i + 1) {
            break;
          }
          else {
            // match field separators
            int a = i;
            while (a < slice_len && slice.charAt(a) != '\t') a++;

            int x = a + 1;
            while (x < slice_len && slice.charAt(x) != '\t') x++;

            strings.add(slice.substring(i, a));

            // With round 0 one key is still read.
            if (strings.size() >= round) break;
          }
          i = j + 1;
        }
      }
      {
        // keep the keys starting with *key*, from its exact match onward when present
        int ki = strings.indexOf(key);
        if (ki != -1) {
          while (ki < strings.size()) {
            String k = strings.get(ki);

            if (k.startsWith(key)) {
              results.add(k);
            }
            ki++;
          }
        }
        else {
          for (String k : strings) {
            if (k.startsWith(key)) {
              results.add(k);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    ArrayList<String> lines = new ArrayList<>(results);
    Collections.sort(lines);
    return lines.toArray(new String[0]);
  }
}
