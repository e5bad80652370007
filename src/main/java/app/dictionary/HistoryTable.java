/*
 * Keeps a history as a UTF-8 text file of "timestamp TAB text" lines, expected newest first. Every
 * read or rewrite runs on its own named thread while holding the static LOCK, so work on the file
 * does not overlap. Rewrites stream the file into a sibling ".tmp" file, then delete the original
 * and rename the temp over it, and the temp is deleted afterwards if still present. Failures are
 * printed and swallowed, and callbacks run afterwards on the worker thread. Lines that fail to
 * parse are dropped on rewrite and skipped on load.
 */
package app.dictionary;

import app.archive.FileUtils;
import app.util.AppUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HistoryTable {
  public final static Object LOCK = new Object();

  /**
   * Newer timestamps sort first, e.g. 9 before 5; equal timestamps fall back to ascending text,
   * with Integer.compare reducing the string comparison to -1, 0 or 1.
   */
  public static Comparator<HistoryEntry> entryOrder = new Comparator<HistoryEntry> () {
    @Override
    public int compare (HistoryEntry a, HistoryEntry b) {
      if (b.t > a.t) return 1;
      else
      if (b.t < a.t) return -1;
      return Integer.compare(a.text.compareTo(b.text), 0);
    }
  };

  public static class HistoryEntry {
    public long t;
    public String text;

    public HistoryEntry (long timestamp, String s) {
      t = timestamp;
      // Tabs and line breaks become spaces so the entry stays on one line and the first tab in
      // toLine still separates timestamp from text.
      text = s.replaceAll("[\r\n\t]", " ");
    }

    /**
     * Splits at the first tab; with no tab, k is -1 and substring throws, as does a non-numeric
     * timestamp, and callers catch this and drop the line.
     */
    public HistoryEntry (String line) {
      int k = line.indexOf("\t");

      t = Long.parseLong(line.substring(0, k));
      text = line.substring(k + 1);
    }

    public String toLine () {
      return t + "\t" + text;
    }

    @Override
    public boolean equals (Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      HistoryEntry that = (HistoryEntry) o;
      return t == that.t &&
              text.equals(that.text);
    }

    @Override
    public int hashCode () {
      // Folds the 64-bit timestamp into an int the same way Long.hashCode does, then mixes in the
      // text hash.
      return (int) (t ^ (t >>> 32)) * 31 + text.hashCode();
    }
  } // end of HistoryEntry


  public static Comparator getEntryOrder () {
    return entryOrder;
  }


  /// Modification

  public static void addEntry (
          File file, final HistoryEntry entry, final Runnable callback) {
    // Inserts one entry in timestamp order while copying the file. Trace with file times 9, 7, 4
    // and a new 5: the window grows to [9,7,4], 7 >= 5 > 4 holds, so 5 goes before 4 and the
    // output is 9, 7, 5, 4. A new entry with a timestamp equal to an existing one lands after the
    // existing entry.
    runAsync(new Runnable () {
      @Override public void run () {
        synchronized (LOCK) {
          FileUtils.touchFile(file);

          // copying old entries while finding a place for new entry
          BufferedReader r = null;
          BufferedWriter w = null;

          try {
            r = AppUtils.newBufferedReader(new FileInputStream(file), "UTF-8", 32768);
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFileOf(file)), "UTF-8"), 32768);

            String line;
            HistoryEntry entryFromLine;
            boolean entryAdded = false;

            // A sliding window of the last two parsed entries, plus the new entry once placed;
            // older entries are written out as the window moves.
            ArrayList<HistoryEntry> entrySlot = new ArrayList<HistoryEntry>(3);

            while ((line = r.readLine()) != null) {
              if (line.length() != 0) {
                try { entryFromLine = new HistoryEntry(line); } catch (Exception e) { entryFromLine = null; }

                if (entryFromLine != null) {
                  entrySlot.add(entryFromLine);
                }
              }

              if (entrySlot.size() != 0) {
                // Newer than the oldest entry still held, which only happens at the first parsed
                // line, so the new entry goes to the very top.
                if (!entryAdded && (entry.t > entrySlot.get(0).t)) {
                  entrySlot.add(0, entry);
                  entryAdded = true;
                }

                // Checks whether the new timestamp falls between the last two entries read; t1 >=
                // t2 puts it after older entries with the same time.
                if (!entryAdded && entrySlot.size() > 1) {
                  long t1 = entrySlot.get(entrySlot.size() - 2).t;
                  long t2 = entry.t;
                  long t3 = entrySlot.get(entrySlot.size() - 1).t;

                  if ((t1 >= t2) && (t2 > t3)) {
                    entrySlot.add(entrySlot.size() - 1, entry);
                    entryAdded = true;
                  }
                }
              }

              // Keeps only two entries buffered, so the comparison at the next line always sees
              // the latest pair.
              while (entrySlot.size() > 2) {
                entryFromLine = entrySlot.get(0);
                entrySlot.remove(0);

                w.write(entryFromLine.toLine());
                w.write("\n");
              }
            }

            // Older than every entry, or the file had none, so it goes last.
            if (!entryAdded) {
              entrySlot.add(entry);
            }

            for (HistoryEntry e : entrySlot) {
              w.write(e.toLine());
              w.write("\n");
            }

            // Both streams are closed and nulled before commitFile, so the temp file is fully
            // written and the finally block does not close them twice.
            r.close();
            r = null;
            w.close();
            w = null;

            commitFile(file);
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            if (r != null) try { r.close(); } catch (Exception e) {}
            if (w != null) try { w.close(); } catch (Exception e) {}
            // After a successful commit the temp has been renamed away, so this only removes what
            // a failed rewrite left behind.
            discardTempFile(file);
          }

          if (callback != null) callback.run();
        }
      }
    }, "historyTable-add");
  }


  public static void clearHistory (final File file, final Runnable callback) {
    runAsync(new Runnable () {
      @Override
      public void run () {
        synchronized (LOCK) {
          AppUtils.deleteQuietly(file);

          if (callback != null) callback.run();
        }
      }
    }, "historyTable-clear");
  }


  public interface CountCallback { public void onCount (int count); }

  public static void countEntries (final File file, final CountCallback callback) {
    // Loads every entry, from offset 0 with no limit, only to report how many parsed.
    loadEntries(file, 0, Integer.MAX_VALUE, new HistoryTable.EntriesCallback () {
      @Override public void onEntries (HistoryEntry[] entries) {
        if (callback != null) callback.onCount(entries.length);
      }
    });
  }

  /**
   * Drops every entry with exactly this timestamp, which may be more than one.
   */
  public static void removeEntry (final File file, final long timestamp, final Runnable callback) {
    filterEntries(file, new EntryFilter() {
              @Override
              public boolean accept(HistoryEntry entry) {
                return entry.t != timestamp;
              }
            },
            callback);
  }

  public interface EntryFilter { public boolean accept (HistoryEntry entry); }

  public static void filterEntries (final File file, final EntryFilter filter, final Runnable callback) {
    runAsync(new Runnable () {
      @Override
      public void run () {
        synchronized (LOCK) {
          FileUtils.touchFile(file);

          // copying the entries accepted by the filter
          BufferedReader r = null;
          BufferedWriter w = null;

          try {
            r = AppUtils.newBufferedReader(new FileInputStream(file), "UTF-8", 32768);
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFileOf(file)), "UTF-8"), 32768);

            String line;
            HistoryEntry entryFromLine;

            while ((line = r.readLine()) != null) {
              if (line.length() != 0) {
                try { entryFromLine = new HistoryEntry(line); } catch (Exception e) { entryFromLine = null; }

                if ((entryFromLine != null) && filter.accept(entryFromLine)) {
                  w.write(entryFromLine.toLine());
                  w.write("\n");
                }
              }
            }

            r.close();
            r = null;
            w.close();
            w = null;

            commitFile(file);
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            if (r != null) try { r.close(); } catch (Exception e) {}
            if (w != null) try { w.close(); } catch (Exception e) {}
            discardTempFile(file);
          }

          if (callback != null) callback.run();
        }
      }
    }, "historyTable-copy");
  }

  /**
   * The current time is read here, when the call is made, not when the worker thread runs.
   */
  public static void removeOlderThan (final File file, final long timestamp, final Runnable callback) {
    final long time = System.currentTimeMillis();

    filterEntries(file, new EntryFilter() {
      @Override
      public boolean accept(HistoryEntry entry) {
        // Keeps entries whose age is at most timestamp: with a current time of 1000 and timestamp
        // 300, t = 800 (age 200) is kept and t = 600 (age 400) is dropped.
        return timestamp >= time - entry.t;
      }
    }, callback);
  }


  /// Temporary files

  public static File tempFileOf (File file) {
    return buildTempFile(file);
  }

  public static File buildTempFile (File file) {
    return new File(file.getParent(), file.getName() + ".tmp");
  }

  public static void commitFile (File file) {
    replaceFromTemp(file);
  }

  public static void replaceFromTemp (File file) {
    AppUtils.deleteQuietly(file);
    // The original is deleted before the rename; a failed rename throws, which the rewrite methods
    // catch and print.
    if (!buildTempFile(file).renameTo(file)) throw new RuntimeException("Can't rename temp file");
  }

  public static void discardTempFile (File file) {
    deleteTempFile(file);
  }

  public static void deleteTempFile (File file) {
    if (buildTempFile(file).isFile()) AppUtils.deleteQuietly(buildTempFile(file));
  }


  public interface EntriesCallback { public void onEntries (HistoryEntry[] entries); }

  /**
   * The offset counts only entries that parsed. Reading stops as soon as limit entries are
   * collected, so only that slice of the file is sorted; a limit of 0 stops after the first line
   * with an empty result.
   */
  public static void loadEntries (
          final File file, final int offset, final int limit,
          final EntriesCallback callback) {
    runAsync(new Runnable() {
      @Override
      public void run() {
        synchronized (LOCK) {

          ArrayList<HistoryEntry> lst = new ArrayList<HistoryEntry>();
          int i;
          BufferedReader r = null;

          FileUtils.touchFile(file);
          // Guesses about 24 bytes per line to presize the list.
          lst.ensureCapacity((int) (file.length() / 24));

          try {
            r = AppUtils.newBufferedReader(new FileInputStream(file), "UTF-8", 32768);

            String line;
            HistoryEntry entry;

            for (i = 0; (line = r.readLine()) != null; ) {
              if (line.length() != 0) {
                try { entry = new HistoryEntry(line); } catch (Exception e) { entry = null; }

                if (entry != null) {
                  if (i++ >= offset) lst.add(entry);
                }
              }

              if (lst.size() >= limit) break;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            if (r != null) try { r.close(); } catch (Exception e) {}
          }

          Collections.sort(lst, getEntryOrder());
          if (callback != null) callback.onEntries(lst.toArray(new HistoryEntry[0]));
        }
      }
    }, "historyTable-get");
  }


  /// Asynchronous execution

  public static void runAsync (final Runnable task, String name) {
    // Starts a new thread per call, so the order in which queued operations acquire LOCK is not
    // guaranteed to match the order of the calls.
    AppUtils.startNamedThread(new Runnable () {
      @Override
      public void run() {
        try {
          task.run();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }, name);
  }
}
