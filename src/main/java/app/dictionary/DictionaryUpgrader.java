/*
 * Indexes a dictionary's key file line by line on a background thread, and keeps a lock-guarded
 * registry of running task ids that serves as the cancellation signal. startUpgrade hands an
 * UpgradeTask to a named thread. That task registers its id and calls processStream repeatedly;
 * each call goes to writeEntries, which reads one line, turns its key into IndexWriter records and
 * advances counters passed in one-element arrays. In full-text mode the records are positioned
 * words of the entry's search HTML. Otherwise they are the key, its folded forms, parts, suffixes
 * and English stems. Removing an id makes isCancelled true, and writeEntries then throws.
 */
package app.dictionary;

import app.archive.StringTools;
import app.dictionary2.DictionaryInfo;
import app.text.Folder;
import app.text.Morphology;
import app.util.AppUtils;
import app.util.EventLogger;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class DictionaryUpgrader {
    /**
     * Every method here that touches tasks does so inside this lock.
     */
    public static final Object LOCK = new Object();
    /**
     * Ids of builds still running; any id absent from this list reads as cancelled.
     */
    public static ArrayList<Long> tasks = new ArrayList<>(4);

    // A task counts as cancelled once it is no longer registered.
    public static boolean isCancelled(long taskId) {
        synchronized (LOCK) {
            boolean found = false;
            // Linear scan in which the flag, once set, stays set, so the method returns true only
            // when no entry equals taskId.
            for (Long l : tasks)
                if (found || l == taskId)
                    found = true;
            return !found;
        }
    }

    /**
     * Forwards every argument unchanged to writeEntries, so each call handles exactly one line.
     */
    public static void processStream(EventLogger listener, boolean withFts, long taskId, BufferedInputStream in, IndexWriter writer,
            boolean english, Locale locale, DictionaryInfo dictInfo,
            int[] offWrapper, long[] offWrapper2, long total, int[] line, byte[] buf, boolean[] eofWrapper) throws IOException {
        writeEntries(listener, withFts, taskId, in, writer, english, locale, dictInfo, offWrapper, offWrapper2, total, line, buf, eofWrapper);
    }

    public static void registerTask(long taskId) {
        synchronized (LOCK) {
            tasks.add(taskId);
        }
    }

    public static void upgradeWithFts(File file, EventLogger listener) {
        startUpgrade(file, listener, true);
    }

    /**
     * Returns at once; the work runs on a new thread named "Dictionary Upgrader", and results
     * reach the caller only through the listener.
     */
    public static void startUpgrade(File indexFile, EventLogger listener, boolean withFts) {
        UpgradeTask task = new UpgradeTask(listener, indexFile, withFts);
        AppUtils.startNamedThread(task, "Dictionary Upgrader");
    }

    /**
     * A missing file, malformed XML or absent key all yield defaultValue; any exception's stack
     * trace is printed.
     */
    public static String readProperty(File folder, String key, String defaultValue) {
        FileInputStream in = null;
        String result = defaultValue;
        try {
            in = new FileInputStream(new File(folder, "fdblite.properties"));
            Properties prop = new Properties();
            prop.loadFromXML(in);
            result = prop.getProperty(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Close errors are swallowed so they cannot replace the value already read.
            if (in != null)
                try {
                    in.close();
                }
                catch (Exception e) {}
        }
        return result;
    }

    public static void unregisterTask(long taskId) {
        synchronized (LOCK) {
            tasks.remove(taskId);
        }
    }

    public static void upgrade(File file, EventLogger listener) {
        startUpgrade(file, listener, false);
    }

    /**
     * The arrays carry state across calls: offWrapper counts lines, offWrapper2 sums bytes read,
     * line holds the current line's byte offset that goes into every record, and eofWrapper is set
     * when the stream ends. buf must hold the longest line including its newline, or the byte
     * store overflows it.
     */
    public static void writeEntries(EventLogger listener, boolean withFts, long taskId, BufferedInputStream in, IndexWriter writer,
            boolean english, Locale locale, DictionaryInfo dictInfo,
            int[] offWrapper, long[] offWrapper2, long total, int[] line, byte[] buf, boolean[] eofWrapper) throws IOException {

        int abs, i, size;
        byte[] posRec;
        String html, word, folded, keyword, sub, sub2;
        ArrayList<String> parts;
        ArrayList<Integer> byName;
        KeyRecord parser;

        // Read line
        abs = 0;
        // Reads byte by byte up to and including the newline, so abs ends as the line's length
        // with the newline counted.
        while (true) {
            i = in.read();
            if (i == -1)
                break;
            buf[abs++] = (byte) i;
            if (i == '\n')
                break;
        }
        // If the stream ends before a newline, the bytes read in this call yield no records and
        // only the end flag is set.
        if (i == -1) {
            eofWrapper[0] = true;
            return;
        }
        // Decodes as UTF-8 without the final byte, the newline; only the parsed name is used
        // below.
        parser = new KeyRecord(new String(buf, 0, abs-1, "UTF-8"));
        keyword = parser.name;
        // Each word's PositionedItem pairs this line's offset with the word's index in the split
        // HTML.
        if (withFts) {
            html = DictionaryInfo.buildSearchHtml(dictInfo, keyword);
            html = StringTools.convertText(html);
            parts = StringTools.splitToStringList(html);
            size = parts.size();
            for (i=0; i<size; i++) {
                word = parts.get(i);
                // Lowercasing uses the passed-in locale, so case mapping follows that language's
                // rules.
                word = word.toLowerCase(locale);
                folded = Folder.fold(word);
                posRec = new PositionedItem(line[0], i).toBytes();
                // When folding leaves the word unchanged, addRecord gets it alone; otherwise
                // writeRecord gets both forms with one position record.
                if (word.equals(folded))
                    writer.addRecord(word, posRec);
                else
                    writer.writeRecord(new String[] { word, folded }, posRec);
            }
        } else {
            // Phrase only
            sub = Folder.fold(keyword);
            // Like every record here that does not belong to a single part, this one carries index
            // 255.
            if (!keyword.equals(sub))
                writer.addRecord(sub, new KeyEntry(line[0], 2, 255).toBytes());
            // Words and phrase
            if (StringTools.containsSeparator(keyword)) {
                parts = StringTools.splitToStringList(keyword);
                if (parts.size() != 0) {
                    // byName pairs each entry of parts with an index: its position for split
                    // parts, 0xFF for suffixes appended below.
                    byName = new ArrayList<Integer>(parts.size() * 2);
                    for (int k = 0; k < parts.size(); k++)
                        byName.add(k);
                    ArrayList<String> extra = new ArrayList<>(parts.size());
                    // For example, if "a b c" splits into a, b and c, part b is found at 2 and
                    // adds "b c", part c adds nothing since "c" is already a part, and the first
                    // part at 0 adds nothing.
                    for (int k = 0;k < parts.size(); k++) {
                        // indexOf finds the first occurrence, so a part repeated earlier in the
                        // keyword yields the suffix from that earlier spot.
                        int pos = keyword.indexOf(parts.get(k));
                        if (pos > 0) {
                            String suffix = keyword.substring(pos);
                            if (!parts.contains(suffix))
                                extra.add(suffix);
                        }
                    }
                    if (extra.size() != 0) {
                        for (String item : extra) {
                            parts.add(item);
                            byName.add(0xFF);
                        }
                    }
                    // Each part and suffix gets code 5 with its byName index, and its folded form
                    // gets code 6 when folding changes it.
                    for (int k = 0; k < parts.size(); k++) {
                        sub = parts.get(k);
                        writer.addRecord(sub, new KeyEntry(line[0], 5, byName.get(k)).toBytes());
                        sub2 = Folder.fold(sub);
                        if (!sub.equals(sub2))
                            writer.addRecord(sub2, new KeyEntry(line[0], 6, byName.get(k)).toBytes());
                    }

                    // The keyword with separators removed gets code 3, its differing folded form
                    // code 4; an empty result writes nothing.
                    sub = StringTools.removeSeparators(keyword);
                    if (sub.length() != 0) {
                        writer.addRecord(sub, new KeyEntry(line[0], 3, 255).toBytes());
                        sub2 = Folder.fold(sub);
                        if (!sub.equals(sub2))
                            writer.addRecord(sub2, new KeyEntry(line[0], 4, 255).toBytes());
                    }
                }
            }
            // stems[0] is used without a null check, while stems[1] is written only when non-null;
            // both use code 7.
            if (english) {
                String[] stems = Morphology.lookupStems(keyword);
                if (stems != null) {
                    sub = stems[0];
                    if (sub.length() != 0)
                        writer.addRecord(sub, new KeyEntry(line[0], 7, 255).toBytes());
                    sub = stems[1];
                    if (sub != null && sub.length() != 0)
                        writer.addRecord(sub, new KeyEntry(line[0], 7, 255).toBytes());
                }
            }
        }
        // Progress goes out on the first line and every 32nd after it, e.g. 16384 of 65536 bytes
        // gives level 25, and cancellation is checked at the same points.
        offWrapper2[0] += abs;
        if (offWrapper[0]++ % 32 == 0) {
            listener.setLevel((int) (offWrapper2[0] * 100 / total));
            if (isCancelled(taskId))
                throw new RuntimeException("Cancelled");
        }
        // line now holds the next line's starting offset, which UpgradeTask compares with the file
        // length.
        line[0] += abs;
    }
}
