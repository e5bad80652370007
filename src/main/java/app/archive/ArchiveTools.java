/*
 * Unpacks zip, tar (gzip, bzip2 or xz wrapped) and single gzip or xz files into a directory, and
 * packs a directory tree into a zip stream. extractArchive picks the format from the lower-cased
 * file name. It reads entries through a counting wrapper on the file stream so progress can be
 * reported, and writes each entry below the output directory with copyStream. Packing goes through
 * zipDirectory or zipTree, which open a ZipOutputStream, call the listener's start, recurse
 * through addDirectoryToZip and close the stream before finish; the boolean returned by
 * updateProgress is polled to cancel.
 */
package app.archive;

import app.util.AppUtils;
import app.util.CountingInputStream;
import app.util.EventLogger;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ArchiveTools {
    /**
     * Accepts every directory as well as the files that FileUtils.isFileWithExtension matches to
     * ".zip".
     */
    public static final FileFilter ZIP_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory() || FileUtils.isFileWithExtension(f, ".zip");
        }
    };

    /**
     * Every suffix here has a branch in extractArchive, and it is compared against the lower-cased
     * name. In extractArchive the compound tar suffixes are tested before the bare ".gz" and
     * ".xz".
     */
    public static String[] ARCHIVE_SUFFIXES = new String[] {
        ".zip",
        ".tar.gz", ".tgz", ".gz",
        ".tar.bz2", ".tar.bzip2", ".tar.tar",
        ".tar.xz", ".txz", ".xz"
    };

    /**
     * Treats outFile as a directory: archive entries are written below it, and single-file gzip or
     * xz output goes into it under the archive name with its last extension removed. Errors while
     * reading or writing are logged and swallowed, and partial output is left in place. A name
     * matching no branch ends in UnsupportedFormatException, which is thrown after the try so the
     * catch does not absorb it.
     */
    public static void extractArchive(File archiveFile, File outFile, final EventLogger logger) {
        final String fileName = archiveFile.getName();
        final long totalSize = archiveFile.length();
        final String outPath = outFile.getAbsolutePath();
        // One 8 KB buffer is reused for every entry copied.
        byte[] buffer = new byte[8192];
        InputStream archiveInput = null;
        OutputStream entryOutput = null;
        try {
            // The wrapper sits on the raw file stream, so the count it reports reflects archive
            // bytes read, not extracted bytes written.
            final CountingInputStream counting = new CountingInputStream(new FileInputStream(archiveFile));
            archiveInput = counting;
            // Converts the count to a percentage of the archive's size, and Math.max keeps an
            // empty file from dividing by zero. Example: 512 of 2048 bytes gives 25. It runs once
            // per extracted file, so progress moves in steps between entries.
            final Runnable progressListener = new Runnable() {
                @Override
                public void run() {
                    if (logger != null)
                        logger.setLevel((int)(counting.getCount()*100/ Math.max(1L, totalSize)));
                }
            };
            // Zip is tested first, and because hasSuffix lower-cases the name, ".ZIP" also
            // matches.
            if (hasSuffix(fileName, ".zip")) {
                ZipArchiveInputStream reader = new ZipArchiveInputStream(counting);
                // archiveInput is repointed to the outermost reader so that the catch block closes
                // the whole chain of streams.
                archiveInput = reader;
                for (;;) {
                    ArchiveEntry entry = reader.getNextEntry();
                    if (entry == null) break;
                    String entryName = entry.getName();
                    // The raw entry name passes through FileUtils.requireInsideDirectory against
                    // outFile before it is joined onto the output path.
                    FileUtils.requireInsideDirectory(outFile, entryName);
                    File outputFile = new File(outPath + File.separatorChar + entryName);
                    // Directory entries only create the directory. File entries create missing
                    // parents first, because an archive need not list a file's directories before
                    // the file itself.
                    if (entry.isDirectory())
                        FileUtils.ensureDirectory(outputFile);
                    else {
                        FileUtils.ensureParentDirectory(outputFile);
                        FileOutputStream out = new FileOutputStream(outputFile);
                        entryOutput = out;
                        // The reader reports end of stream at the end of the current entry, so
                        // this copies exactly one entry.
                        copyStream(buffer, reader, out);
                        progressListener.run();
                        out.close();
                    }
                }
                reader.close();
                return;
            }
            // Compound tar suffixes are checked before the bare ".gz" and ".xz" branches, since
            // "x.tar.gz" also ends in ".gz" and would otherwise be written out as one undecoded
            // tar file.
            boolean gTarWrapped = hasSuffix(fileName, ".tar.gz") || hasSuffix(fileName, ".tgz");
            boolean bTarWrapped = hasSuffix(fileName, ".tar.bz2") || hasSuffix(fileName, ".tar.bzip2")
                || hasSuffix(fileName, ".tar.tar");
            boolean xTarWrapped = hasSuffix(fileName, ".tar.xz") || hasSuffix(fileName, ".txz");
            if(gTarWrapped || bTarWrapped || xTarWrapped) {
                // xz uses wrapXzInput, the bzip2 suffixes and .tar.tar use wrapBzip2Input, and
                // gzip uses wrapGzipInput, matching the single-file cases below.
                InputStream input = xTarWrapped ? AppUtils.wrapXzInput(counting) : bTarWrapped ? AppUtils.wrapBzip2Input(counting) : AppUtils.wrapGzipInput(counting);
                TarArchiveInputStream reader = new TarArchiveInputStream(input);
                archiveInput = reader;
                for (; ; ) {
                    ArchiveEntry entry = reader.getNextEntry();
                    if (entry == null) break;
                    String entryName = entry.getName();
                    FileUtils.requireInsideDirectory(outFile, entryName);
                    File outputFile = new File(outPath + File.separatorChar + entryName);
                    if (entry.isDirectory())
                        FileUtils.ensureDirectory(outputFile);
                    else {
                        FileUtils.ensureParentDirectory(outputFile);
                        FileOutputStream out = new FileOutputStream(outputFile);
                        entryOutput = out;
                        copyStream(buffer, reader, out);
                        progressListener.run();
                        out.close();
                    }
                }
                reader.close();
                return;
            }
            if (hasSuffix(fileName, ".gz")) {
                InputStream gzipInputStream = AppUtils.wrapGzipInput(counting);
                // A lone gzip stream carries no entry names, so the output is named after the
                // archive minus its last extension: "report.csv.gz" becomes "report.csv" inside
                // outFile.
                FileOutputStream out = new FileOutputStream(new File(outFile, stripExtension(fileName)));
                copyStream(buffer, gzipInputStream, out);
                progressListener.run();
                gzipInputStream.close();
                out.close();
                return;
            }
            if (hasSuffix(fileName, ".xz")) {
                InputStream xzInputStream = AppUtils.wrapXzInput(counting);
                FileOutputStream out = new FileOutputStream(new File(outFile, stripExtension(fileName)));
                copyStream(buffer, xzInputStream, out);
                progressListener.run();
                xzInputStream.close();
                out.close();
                return;
            }
            // None of the formats above: the archive is closed unread.
            counting.close();
        } catch (Exception e) {
            // Only the exception text is logged; the caller gets no sign that extraction failed.
            AppUtils.logLine(e.toString());
            // The entry being written and the archive are closed; what was written stays on disk.
            try {
                if (entryOutput != null) entryOutput.close();
                if (archiveInput != null) archiveInput.close();
            } catch (IOException ignored) {
            }
            return;
        }
        // Reached only after the fall-through close succeeds, which means no suffix branch
        // matched.
        throw new UnsupportedFormatException(fileName);
    }

    /**
     * Case-insensitive test against ARCHIVE_SUFFIXES; it is true for any name that extractArchive
     * has a branch for.
     */
    public static boolean isArchive(String name) {
        for (String suffix : ARCHIVE_SUFFIXES) if (hasSuffix(name, suffix)) return true;
        return false;
    }

    /**
     * Copies until read returns -1 and leaves both streams open, so closing them is up to the
     * caller. A read of zero bytes simply loops again.
     */
    public static void copyStream(byte[] buffer, InputStream in, OutputStream out) throws IOException {
        for (;;) {
            int bytesRead = in.read(buffer, 0, buffer.length);
            if (bytesRead == -1) break;
            writeChunk(out, buffer, bytesRead);
        }
    }

    public static void writeChunk(OutputStream out, byte[] buffer, int count) throws IOException {
        out.write(buffer, 0, count);
    }

    /**
     * Only fileName is lower-cased, so suffixes must be passed in lower case, as every caller here
     * does.
     */
    public static boolean hasSuffix(String fileName, String suffix) {
        return fileName.toLowerCase().endsWith(suffix);
    }

    /**
     * Cuts at the last dot only: "a.tar.gz" becomes "a.tar", and a name without a dot comes back
     * unchanged.
     */
    public static String stripExtension(String fileName) {
        int index = fileName.lastIndexOf(".");
        return index != -1 ? fileName.substring(0, index) : fileName;
    }

    /**
     * Creates destFile's parent directories, then hands a 32 KB buffered file stream to zipTree,
     * which closes it when done.
     */
    public static void zipDirectory(File dir, File destFile, String baseName, ArchiveListener listener, FileFilter filter)
        throws IOException {
        FileUtils.ensureParentDirectory(destFile);
        BufferedOutputStream bufferedOut = new BufferedOutputStream(new FileOutputStream(destFile), 32*1024);
        zipTree(dir, bufferedOut, baseName, listener, filter, false);
    }

    /**
     * Entry names start with baseName and a slash: baseName "backup" and dir/sub/a.txt give
     * "backup/sub/a.txt". NO_COMPRESSION keeps the deflate method but stores data at level 0.
     * finish runs only if the whole tree was added without an exception, and by then the stream is
     * already closed.
     */
    public static void zipTree(File dir, OutputStream out, String baseName, ArchiveListener listener, FileFilter filter, boolean noCompression)
        throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(out);
        if (noCompression) zipOut.setLevel(Deflater.NO_COMPRESSION);
        listener.start(zipOut);
        try {
            addDirectoryToZip(baseName + "/", dir, out, zipOut, listener, filter);
        } finally {
            // Closes the destination too, also when the zip is cancelled or fails.
            zipOut.close();
        }
        listener.finish();
    }

    /**
     * Recurses depth-first in listFiles order. Directories are always entered but get no entries
     * of their own, so an empty directory leaves nothing in the zip. The filter applies to files
     * only, and a null listing, such as for an unreadable directory, adds nothing.
     */
    public static void addDirectoryToZip(String dirName, File dir, OutputStream out, ZipOutputStream zipOut, ArchiveListener listener, FileFilter filter)
        throws IOException {
        // A fresh 256 KB buffer is allocated for each directory visited, at every recursion level.
        byte[] buffer = new byte[256*1024];
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    addDirectoryToZip(dirName + child.getName() + '/', child, out, zipOut, listener, filter);
                else {
                    if (filter.accept(child)) {
                        InputStream input = new BufferedInputStream(new FileInputStream(child), 32*1024);
                        try {
                            ZipEntry zipEntry = new ZipEntry(dirName + child.getName());
                            zipOut.putNextEntry(zipEntry);
                            int size;
                            while ((size = input.read(buffer)) != -1) {
                                writeZipChunk(zipOut, buffer, size);
                                // updateProgress(0) polls for cancellation after every chunk
                                // without adding anything to the progress total.
                                if (listener.updateProgress(0)) {
                                    // The zero byte goes to the raw stream beneath the zip stream,
                                    // outside zip framing; the streams are closed as the exception
                                    // propagates.
                                    out.write(0);
                                    throw new RuntimeException("Cancelled");
                                }
                            }
                            zipOut.closeEntry();
                        } finally {
                            input.close();
                        }
                    }
                    // Progress advances by the file's size even when the filter skipped the file,
                    // so every file in the tree counts toward progress, zipped or not.
                    if (listener.updateProgress(child.length())) {
                        out.write(0);
                        throw new RuntimeException("Cancelled");
                    }
                }
            }
        }
    }

    public static void writeZipChunk(ZipOutputStream out, byte[] buffer, int count) throws IOException {
        out.write(buffer, 0, count);
    }

    /**
     * start receives the ZipOutputStream before any entry is written. updateProgress gets a byte
     * delta and returns true to cancel, and finish follows a successful close.
     */
    public interface ArchiveListener {
        void start(OutputStream archiveStream);

        void finish();

        boolean updateProgress(long diff);
    }

    public static class UnsupportedFormatException extends RuntimeException {
        public UnsupportedFormatException(String fileName) {
            super("Compressed file \"" + fileName + "\" is not supported");
        }
    }
}
