/*
 * Splits a large XML file into parts, each holding the original header up to the first marker
 * element, a run of whole marker elements, and the original footer after the last one.
 * splitXmlFile works on a background thread: it finds the first opening and the last closing
 * marker tag with findMarker, cuts the range between them at closing tags roughly every
 * newFileSize bytes, and copies each part with copySectionChecked. Cancellation is shared state: a
 * task id stays in ACTIVE_TASKS while the run is live, and once it is removed the copy loops
 * throw.
 */
package app.archive;

import app.util.AppUtils;
import app.util.EventLogger;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class XmlSplitter {
    /**
     * Accepts every directory as well as the files that FileUtils.isFileWithExtension matches to
     * ".xml".
     */
    public static final FileFilter XML_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory() || FileUtils.isFileWithExtension(f, ".xml");
        }
    };

    // A task counts as cancelled once it is no longer registered.
    public static boolean isCancelled(long taskId) {
        // Scans the whole list under LOCK, so adds and removes made by other threads are seen
        // consistently; once taskId is seen, the flag stays set.
        synchronized (LOCK) {
            boolean changed = false;
            for (long curr : ACTIVE_TASKS) {
                if (changed || curr == taskId) changed = true;
            }
            return !changed;
        }
    }

    public static void register(long taskId) {
        addTask(taskId);
    }

    public static void unregister(long taskId) {
        removeTask(taskId);
    }

    public static void copySection(RandomAccessFile f, long start, long end, OutputStream stream, byte[] buffer, long taskId)
        throws IOException {
        copySectionChecked(f, start, end, stream, buffer, taskId);
    }

    /**
     * Returns at once, and results reach the caller only through logger. marker is the bare
     * element name, and newFileSize is only a target, since each cut moves back to the last
     * closing tag before it.
     */
    public static void splitXmlFile(final File file, final String marker, final long newFileSize, final EventLogger logger) {
        AppUtils.startNamedThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long[]> sections = new ArrayList<>(32);
                // This random id keys the run both in ACTIVE_TASKS and in the logger calls.
                final long taskId = AppUtils.newRandom().nextLong();
                register(taskId);
                RandomAccessFile f1 = null;
                OutputStream out = null;
                String resultMsg = null;
                File outputDir = null;
                try {
                    // Hands logger a callback that unregisters the task; whenever that callback
                    // runs, the next isStopped or isCancelled check throws "Cancelled".
                    logger.runLater(taskId, new Runnable() {
                        @Override
                        public void run() {
                            unregister(taskId);
                        }
                    });
                    logger.setLevel(0);
                    long originalSize = file.length();
                    char[] markerArray = marker.toCharArray();
                    // f0 and f1 are one RandomAccessFile. Every findMarker and copySection call
                    // seeks before reading, so no call depends on where the previous one left the
                    // file pointer.
                    RandomAccessFile f0 = f1 = new RandomAccessFile(file, "r");
                    logger.logMessage("Analyzing file");
                    logger.setLevel(0);
                    // startPos is where the first opening marker tag begins, found by searching
                    // forward from byte 0. endPos is just past the last closing tag, found by
                    // searching backward from the final byte. Bytes before startPos form the
                    // header, and bytes from endPos on form the footer.
                    long startPos = findMarker(f0, originalSize, 0, markerArray, false, false);
                    long endPos = findMarker(f1, originalSize, originalSize - 1, markerArray, true, true);
                    if (startPos ==-1 || endPos ==-1)
                        throw new RuntimeException("Unknown file format");
                    long pos = startPos;
                    while (pos < endPos) {
                        // Aims newFileSize bytes ahead, capped at endPos, then backs up to the end
                        // of the last closing tag that starts at or before that point. Example
                        // with marker "page", startPos 100 and newFileSize 1000: the aim is 1100;
                        // a "</page>" starting at 1050 gives the section 100 to 1057, and the next
                        // section begins at 1057.
                        long endSectionPos = Math.min(pos + newFileSize, endPos);
                        endSectionPos = findMarker(f1, originalSize, endSectionPos, markerArray, true, true);
                        // True when no closing tag lies between pos and the aim, meaning one
                        // element is longer than newFileSize; it also catches -1 from a failed
                        // search.
                        if (endSectionPos <= pos)
                            throw new RuntimeException("Invalid part size");
                        sections.add(new Long[] { pos, endSectionPos });
                        pos = endSectionPos;
                    }
                    int numSections = sections.size();
                    // The list is empty when startPos is not before endPos, such as when the only
                    // closing tag comes before the first opening one.
                    if (numSections == 0) {
                        throw new RuntimeException("Unknown file format");
                    }
                    logger.logMessage("Creating output directory");
                    logger.setLevel(0);
                    String parentPath = file.getParent();
                    String nameWithoutExt = FileUtils.stripExtension(file.getName());
                    outputDir = new File(parentPath, nameWithoutExt);
                    // Picks the first free directory name beside the input: the bare name first,
                    // then the name with " (1)", " (2)" and so on appended.
                    for (int i = 1;; i++) {
                        if (!outputDir.isDirectory()) break;
                        outputDir = new File(parentPath, nameWithoutExt + " (" + i + ")");
                    }
                    if (!outputDir.mkdirs())
                        throw new RuntimeException("Can't create output directory: " + outputDir.getAbsolutePath());
                    byte[] copyBuffer = new byte[1024*1024];
                    for (int i = 0; i< numSections; i++) {
                        logger.logMessage("Copying new files " + (i+1) + "/" + numSections);
                        // Progress runs from i*100/numSections to (i+1)*100/numSections for each
                        // part. With 3 parts it reads 0, 33, 66 before each copy and 33, 66, 100
                        // after.
                        logger.setLevel(i*100/numSections);
                        // Checked before each part; copySectionChecked also checks after every
                        // chunk it copies.
                        if (isStopped(taskId)) throw new RuntimeException("Cancelled");
                        Long[] section = sections.get(i);
                        // Parts are numbered from 1 and get a "-p" suffix before ".xml".
                        File partFile = new File(outputDir, nameWithoutExt + "-p" + (i + 1) + ".xml");
                        if (out != null) out.close();
                        out = new BufferedOutputStream(new FileOutputStream(partFile), 8*1024*1024);
                        // Each part gets the original header, its own section and the original footer.
                        copySection(f0, 0, startPos, out, copyBuffer, taskId);
                        copySection(f0, section[0], section[1], out, copyBuffer, taskId);
                        copySection(f0, endPos, originalSize, out, copyBuffer, taskId);
                        out.close();
                        logger.setLevel((i+1)*100/numSections);
                    }
                    logger.setLevel(100);
                } catch (Exception e) {
                    // Checked exceptions such as I/O errors also print a stack trace. A failure's
                    // message, including "Cancelled", becomes resultMsg, and the finally block
                    // then deletes any output directory already chosen.
                    if (!(e instanceof RuntimeException))
                        e.printStackTrace();
                    resultMsg = e.getMessage();
                } finally {
                    try {
                        if (f1 != null) f1.close();
                    } catch (Exception e) { }
                    try {
                        if (out != null) out.close();
                    } catch (Exception e) { }
                    if (resultMsg != null && outputDir != null) {
                        FileUtils.deleteRecursively(outputDir);
                    }
                }
                // Unregistering here after the logger callback may already have done so changes
                // nothing, since removing an absent id leaves the list as it was.
                if (resultMsg == null)
                    logger.logStatus(taskId, null);
                else
                    logger.logAt(taskId, resultMsg);
                unregister(taskId);
            }
        }, "XML Splitter");
    }

    /**
     * Guards every read and write of ACTIVE_TASKS in this class.
     */
    public static final Object LOCK = new Object();

    /**
     * Ids of live runs. This is a plain list, so duplicate ids are kept and each removeTask call
     * drops one occurrence.
     */
    public static ArrayList<Long> ACTIVE_TASKS = new ArrayList<>(4);

    public static void addTask(long taskId) {
        synchronized (LOCK) {
            ACTIVE_TASKS.add(taskId);
        }
    }

    /**
     * Seeks to start and copies the range from start to end; an early end of file stops the copy
     * short without an error. Example with a 1 MB buffer and a 2.5 MB range: reads of 1 MB, 1 MB
     * and 0.5 MB, with a cancel check after each.
     */
    public static void copySectionChecked(RandomAccessFile f, long start, long end, OutputStream stream, byte[] buffer, long taskId)
        throws IOException {
        long remainingBytes = end - start;
        f.seek(start);
        while (remainingBytes > 0) {
            int requestSize = (int)Math.min(remainingBytes, buffer.length);
            int readSize = f.read(buffer, 0, requestSize);
            if (readSize == -1) break;
            stream.write(buffer, 0, readSize);
            remainingBytes -= readSize;
            if (isCancelled(taskId)) throw new RuntimeException("Cancelled");
        }
    }

    // Steps one byte at a time from startPos looking for "<marker...>" (isEnd false) or "</marker>" (isEnd true).
    // Returns the tag's start, or the position just after it for a closing tag, or -1 if none is found.
    public static long findMarker(RandomAccessFile f, long originalSize,
                           long startPos, char[] marker, boolean isEnd, boolean backward)
        throws IOException {
        // Both pattern forms are markerLen + 3 characters long: "</page>" or "<page*>".
        final int markerLen = marker.length;
        final int endPatternLen = markerLen + 3;

        char[] endPattern = new char[endPatternLen];
        if (isEnd) {
            endPattern[0] = '<';
            endPattern[1] = '/';
            System.arraycopy(marker, 0, endPattern, 2, marker.length);
            endPattern[markerLen + 2] = '>';
        } else {
            endPattern[0] = '<';
            System.arraycopy(marker, 0, endPattern, 1, marker.length);
            // '*' matches any run of characters other than '<' and '>'
            endPattern[markerLen + 1] = '*';
            endPattern[markerLen + 2] = '>';
        }

        // backward only changes which start positions are tried, one byte lower each time; the
        // match itself is always read forward from each start.
        int delta = backward ? -1 : 1;
        long absPos = startPos;
        long maxPos = originalSize;

        boolean foundLen = false;
        do {
            int relPos = -1;
            int matchLen = 0;
            for (;;) {
                relPos += 1;
                long absRelPos = absPos + relPos;
                if (absRelPos >= maxPos) break;
                f.seek(absRelPos);
                // Each compared character costs its own seek and one-byte read. The byte value, 0
                // to 255, is compared directly against the pattern's chars, so the marker is
                // matched as single-byte text.
                int c = f.read();
                char exp = endPattern[matchLen];
                if (exp == '*') {
                    char exp2 = endPattern[matchLen + 1];
                    if (c == exp2) {
                        matchLen++;
                        // For "<page*>" the wildcard sits at index markerLen + 1, so matching '>'
                        // brings matchLen to endPatternLen - 1 and completes the tag, as in "<page
                        // id=3>" or "<page/>".
                        if (matchLen == endPatternLen - 1) {
                            foundLen = exp2 == '>';
                            break;
                        }
                    } else if (c == '<' || c == '>' || (relPos == markerLen + 1 && c != '/' && !Character.isWhitespace(c))) {
                        // Right after the name only '>', '/' or a space may follow: "<pages>" is
                        // no "<page>".
                        break;
                    }
                } else if (exp == c) {
                    matchLen++;
                    if (matchLen == endPatternLen) {
                        foundLen = exp == '>';
                        break;
                    }
                } else {
                    break;
                }
            }
            // On a mismatch the start moves one byte in the search direction and matching begins
            // again from the first pattern character; the loop ends at either end of the file.
            if (!foundLen) absPos += delta;
        } while (0 <= absPos && absPos < maxPos && !foundLen);
        if (foundLen) {
            // An opening tag reports where it begins, and a closing tag reports the byte just
            // after its '>': "</page>" at 4990 gives 4997.
            return isEnd ? absPos + endPatternLen : absPos;
        }
        return -1;
    }

    /**
     * A long argument cannot narrow to the int index overload, so this calls remove(Object) with a
     * boxed Long and drops the first equal id, or nothing if there is none.
     */
    public static void removeTask(long taskId) {
        synchronized (LOCK) {
            ACTIVE_TASKS.remove(taskId);
        }
    }

    /**
     * Same test as isCancelled.
     */
    public static boolean isStopped(long taskId) {
        return isCancelled(taskId);
    }
}
