/*
 * Static file helpers for the archive package: reading and writing text and XML property files,
 * copying files, streams and folder trees, deleting and sizing trees, and turning files into
 * names, file URLs and base64 data URIs. The only shared state is the constant extension and MIME
 * tables and the directory filter. Most I/O methods catch their own exceptions, print the stack
 * trace, and report failure through a null or false result or not at all. The folder-creating
 * helpers and requireInsideDirectory throw instead. The higher-level helpers build on the lower
 * ones: copyDirectory uses ensureDirectory and copyFile, toDataUri reads through copyFileToStream,
 * and toFileUrl falls back to replaceSeparators.
 */
package app.archive;

import android.util.Base64;
import app.core.Platform;
import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class FileUtils {

    /**
     * Accepts only directories, for use with File.listFiles to list subfolders.
     */
    public static FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    /**
     * A name starting with a dot counts as hidden; this test looks at the name only, not at any
     * hidden attribute of the file system.
     */
    public static boolean isVisible(File pathName) {
        return ! pathName.getName().startsWith(".");
    }
    
    public static boolean isVideoFileName(String name) {
        return hasExtension(name, videoExtensions);
    }
    
    public static boolean isAudioFileName(String name) {
        return hasExtension(name, audioExtensions);
    }

    /**
     * Entries line up by index with audioExtensions: index 0 pairs audio/mpeg with .mp3, and index
     * 4 pairs audio/mp4 with .m4a.
     */
    public static final String audioMimeTypes[] = {
        "audio/mpeg",
        "audio/wav",
        "audio/ogg",
        "audio/webm",
        "audio/mp4",
        "audio/aac",
        "audio/flac"
    };

    /**
     * Suffixes include the leading dot, so "song.mp3" matches ".mp3" but a file named just "mp3"
     * does not.
     */
    public static final String audioExtensions[] = {
        ".mp3",
        ".wav",
        ".ogg",
        ".webm",
        ".m4a",
        ".aac",
        ".flac"
    };

    public static final String videoExtensions[] = new String[] {".mpg", ".mpeg",  ".mp4", ".avi", ".ogv"};

    /**
     * Load an XML file as a property list.
     * @param inFile An XML file in property list format.
     * @return The properties in this XML file in a Java properties object, or null on failure.
     */
    public static Properties loadProperties(File inFile) {
        BufferedInputStream inStream = null;
        Properties properties = null;

        try {
          properties = new Properties();
          inStream = new BufferedInputStream(new FileInputStream(inFile), 2048);
          properties.loadFromXML(inStream);
        } catch (Exception ex) {
          ex.printStackTrace();
          // Any failure, including a missing file or malformed XML, gives null rather than a
          // partly filled object.
          properties = null;
        } finally {
          if (inStream != null) {
            try { inStream.close(); } catch (Exception ex) {}
          }
        }
        return properties;
    }

    public static String readTextFile(File inFile) {
        // Always decodes as UTF-8; use readText for any other encoding.
        return readText(inFile, "UTF-8");
    }

    public static String readText(File inFile, String charSet) {
      Reader reader = null;
      String text = null;
      try {
        // The file's byte length sizes the buffer and caps the read. The String below keeps only
        // the chars actually read, so a 10-byte UTF-8 file holding 8 chars gives an 8-char string.
        char[] buff = new char[(int) inFile.length()];
        reader = AppUtils.newCharReader(new FileInputStream(inFile), charSet);
        // A read may return fewer chars than asked, so reads go on until the end.
        int readChars = 0;
        for (int n; readChars < buff.length && (n = reader.read(buff, readChars, buff.length - readChars)) != -1; readChars += n);
        text = new String(buff, 0, readChars);
      } catch (Exception ex) {
        // On any failure text stays null, so callers get null rather than partial text.
        ex.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      return text;
    }

    public static String stripExtension(String fileName) {
        // Only the last dot counts: "a.idx.gz" gives "a.idx", ".hidden" gives "", and "README"
        // comes back unchanged.
        int lastDotPos = fileName.lastIndexOf(".");
        if(lastDotPos != -1) return fileName.substring(0, lastDotPos);
        return fileName;
    }

    /**
     * Strips count trailing extensions: "a.idx.gz" with 2 gives "a".
     */
    public static String stripExtensions(String fileName, int count) {
        for (int i = 0; i < count; i++) fileName = stripExtension(fileName);
        return fileName;
    }

    public static void deleteOldestFiles(File dir, int maxItems) {
        // Each pass rescans the folder and deletes the single oldest regular file, so with
        // maxItems 3 and five files, two passes remove the two oldest. Subfolders count toward the
        // total but are never picked; if only they are left, i stays -1 and the loop stops.
        while(dir.list().length > maxItems) {
            long minDate = Long.MAX_VALUE;
            int i = -1;
            File[] files = dir.listFiles();
            if(files != null) {
                for(int j = 0; j < files.length; j++) {
                    File file = files[j];
                    if(file.isFile() && file.lastModified() < minDate) {
                        minDate = file.lastModified();
                        i = j;
                    }
                }
            }
            if(i != -1) {
                File file = files[i];
                boolean deleted = file.delete();
                // A failed delete gets one more try through AppUtils.deleteQuietly and then ends
                // the loop, so a file that can't be removed doesn't keep the loop going.
                if(! deleted) {
                    AppUtils.deleteQuietly(file);
                    break;
                }
            }
            else break;
        }
    }

    public static void requireInsideDirectory(File parent, String fileName) {
        boolean isInsideParent = false;
        try {
            File file = new File(parent, fileName);
            // Canonical paths resolve "." and "..", so a name like "../x" lands outside parent and
            // is rejected.
            String parentPath = parent.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Compare whole path components so that a sibling like "dir2" does not pass for "dir"
            isInsideParent = path.equals(parentPath)
                    || path.startsWith(parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator);
        } catch (Exception ex) {
            // If either path can't be resolved, isInsideParent stays false and the name is
            // rejected below.
            ex.printStackTrace();
        }
        // A name that resolves to parent itself, such as ".", passes through the equals test; the
        // exception message is the rejected name as given.
        if(! isInsideParent) {
            throw new IllegalArgumentException(fileName);
        }
    }

    /**
     * Save a Java properties object in an XML file.
     */
    public static boolean saveProperties(Properties properties, File outFile, String headerComments) {
        BufferedOutputStream outStream = null;
        File parentDir = outFile.getParentFile();
        boolean success = false;
        try {
            // Missing parent folders are created first; if that fails, the RuntimeException is
            // caught below and the method returns false.
            if(parentDir.isDirectory() || parentDir.mkdirs()) {
                outStream = new BufferedOutputStream(new FileOutputStream(outFile, false), 2048);
                properties.storeToXML(outStream, headerComments);
                outStream.flush();
                success = true;
            }
            else throw new RuntimeException("Can't create dir: "+parentDir.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outStream != null) {
                try { outStream.close(); } catch (Exception ex) {}
            }
        }
        return success;
    }

    public static boolean isFileWithExtension(File file, String ext) {
        // The name is lowercased but ext is not, so ext must be lowercase: "A.PNG" matches ".png"
        // but never ".PNG". Hidden and non-regular files are rejected before the suffix test.
        return file != null && file.isFile() && isVisible(file) && file.getName().toLowerCase(Locale.ENGLISH).endsWith(ext);
    }

    public static boolean hasExtension(Object fileOrName, String extensions[]) {
        if(fileOrName != null) {
            String name = null;
            // A File is matched by its name alone, not its path; anything else falls back to
            // toString. The name and each extension both go through Platform.normalize, so they
            // are compared in the same form.
            if(fileOrName instanceof File) name = ((File)fileOrName).getName();
            name = Platform.normalize(name != null ? name : fileOrName.toString());
            for(String ext : extensions) {
                if(name.endsWith(Platform.normalize(ext))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void writeTextFile(String text, File outFile, String inCharset) {
        OutputStreamWriter writer = null;
        try {
            // The charset is given by name; an unknown name fails here, and, like any other error,
            // it is only printed.
            writer = new OutputStreamWriter(new FileOutputStream(outFile, false), inCharset);
            writer.write(text, 0, text.length());
            writer.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Errors are only printed, so callers can't tell whether the copy finished; dest is
     * overwritten, not appended to.
     */
    public static void copyFile(File source, File dest) {
        BufferedInputStream inStr = null;
        BufferedOutputStream outStr = null;
        try {
            inStr = new BufferedInputStream(new FileInputStream(source));
            outStr = new BufferedOutputStream(new FileOutputStream(dest, false));
            // The file is read in 16 KB chunks, and every chunk goes out through writeBytes.
            byte buff[] = new byte[1024*16];
            int readBytes;
            while ( (readBytes = inStr.read(buff, 0, buff.length)) != -1) {
                writeBytes(outStr, buff, readBytes);
            }
            outStr.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (outStr != null) {
                try { outStr.close(); } catch (Exception ex) { ex.printStackTrace(); }
            }
            if (inStr != null) {
                try { inStr.close(); } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }


    /**
     * Writes only the first nBytes of buff, so a short final read doesn't repeat stale bytes from
     * the previous chunk.
     */
    public static void writeBytes(OutputStream outStr, byte buff[], int nBytes) throws IOException {
        outStr.write(buff, 0, nBytes);
    }

    /**
     * Closing outStr in the finally block also closes the caller's os. toDataUri passes a
     * ByteArrayOutputStream, whose bytes stay readable after close.
     */
    public static boolean copyFileToStream(File inFile, OutputStream os) {
        boolean success = false;
        BufferedInputStream inStr = null;
        BufferedOutputStream outStr = null;
        try {
            inStr = new BufferedInputStream(new FileInputStream(inFile), 2048);
            outStr = new BufferedOutputStream(os, 2048);
            byte buff[] = new byte[1024];
            int nBytesRead;
            while ( (nBytesRead = inStr.read(buff, 0, buff.length)) != -1 ) {
                outStr.write(buff, 0, nBytesRead);
            }
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inStr != null) {
                try { inStr.close(); } catch (Exception ex) {}
            }
            if (outStr != null) {
                try { outStr.close(); } catch (Exception ex) {}
            }
        }
        return success;
    }

    public static boolean copyStreamToFile(InputStream is, File outFile) {
        boolean success = false;
        BufferedInputStream inStr = null;
        BufferedOutputStream outStr = null;
        try {
            inStr = new BufferedInputStream(is, 2048);
            outStr = new BufferedOutputStream(new FileOutputStream(outFile, false), 2048);
            byte buff[] = new byte[1024];
            int nBytesRead;
            while ( (nBytesRead = inStr.read(buff, 0, buff.length)) != -1 ) {
                outStr.write(buff, 0, nBytesRead);
            }
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inStr != null) {
                try { inStr.close(); } catch (Exception ex) {}
            }
            if (outStr != null) {
                try { outStr.close(); } catch (Exception ex) {}
            }
            // After a failed copy, the partly written outFile is deleted.
            if(! success) AppUtils.deleteQuietly(outFile);
        }
        return success;
    }

    /**
     * Both of the caller's streams are closed at the end, whether or not the copy worked.
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        boolean success = false;
        BufferedInputStream inStr = null;
        BufferedOutputStream outStr = null;
        try {
            inStr = new BufferedInputStream(is, 2048);
            outStr = new BufferedOutputStream(os, 2048);
            byte buff[] = new byte[1024];
            int nBytesRead;
            while ( (nBytesRead = inStr.read(buff, 0, buff.length)) != -1 ) {
                outStr.write(buff, 0, nBytesRead);
            }
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inStr != null) {
                try { inStr.close(); } catch (Exception ex) {}
            }
            if (outStr != null) {
                try { outStr.close(); } catch (Exception ex) {}
            }
        }
        return success;
    }

    public static void copyDirectory(File sourceRootDir, File liveRootDir) {
        if(sourceRootDir != null && liveRootDir != null) {
            // The destination folder is created even when the source is empty or can't be listed.
            // ensureDirectory throws if it can't make the folder.
            ensureDirectory(liveRootDir);
            File[] files = sourceRootDir.listFiles();
            if(files != null  && files.length != 0) {
                for(File file : files) {
                    File dest = new File(liveRootDir, file.getName());
                    if(file.isFile()) {
                        copyFile(file, dest);
                    }
                    else {
                        // Anything that isn't a regular file is treated as a folder and copied
                        // recursively into a subfolder of the same name.
                        copyDirectory(file, dest);
                    }
                }
            }
        }
    }

    /**
     * Counts entries that have a non-empty segment after their last "/": {"a/b", "c", "d/"} gives
     * 1.
     */
    public static int countFileNames(String[] fileNames) {
        int nCount = 0;
        for(String fileName : fileNames) {
            String segment = lastPathSegment(fileName);
            if(segment != null) nCount++;
        }
        return nCount;
    }


    public static void createDirectory(File dir) {
        // mkdirs returns false when the folder already exists, so this throws for an existing
        // folder; ensureDirectory checks first.
        if(! dir.mkdirs()) {
            throw new RuntimeException("Can't create dirs: "+dir.getAbsolutePath());
        }
    }

    public static void ensureDirectory(File dir) {
        // A null dir is ignored, and an existing folder is left as it is.
        if(dir != null && ! dir.isDirectory()) {
            if(! dir.mkdirs()) {
                throw new RuntimeException("Can't create dir");
            }
        }
    }

    public static void deleteRecursively(File file) {
        // Children are removed before their folder so that the folder is empty when its own delete
        // runs; delete failures aren't reported.
        if(! file.exists()) return;
        if(file.isFile()) {
            AppUtils.deleteQuietly(file);
            return;
        }
        else {
            File children[] = file.listFiles();
            if(children != null) {
                for(File child : children) {
                    deleteRecursively(child);
                }
            }
            AppUtils.deleteQuietly(file);
            return;
        }
    }

    public static String toDataUri(File file) {
        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            // An unreadable file falls through to the plain-text URI below, as an unknown extension does.
            if (!FileUtils.copyFileToStream(file, baOut)) throw new java.io.IOException("Can't read " + file);
            // An unknown extension skips the encoded data and falls through to a plain-text URI
            // holding only the file name. data: URIs take the standard alphabet on one line.
            String dataB64 = Base64.encodeToString(baOut.toByteArray(), Base64.NO_WRAP);
            // The name goes through Platform.normalize before the suffix tests, the same way
            // hasExtension compares names.
            String fileName = Platform.normalize(file.getName());
            if(fileName.endsWith(".png")) {
                return "data:image/png;base64,"+dataB64;
            }
            else if(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                return "data:image/jpeg;base64,"+dataB64;
            }
            else if(fileName.endsWith(".gif")) {
                return "data:image/gif;base64,"+dataB64;
            }
            else if(fileName.endsWith(".tif") || fileName.endsWith(".tiff")) {
                return "data:image/tiff;base64,"+dataB64;
            }
            else if(fileName.endsWith(".bmp")) {
                return "data:image/x-ms-bmp;base64,"+dataB64;
            }
            else if(fileName.endsWith(".webp")) {
                return "data:image/webp;base64,"+dataB64;
            }
            else if(fileName.endsWith(".pcx") || fileName.endsWith(".dcx")) {
                return "data:image/x-pcx;base64,"+dataB64;
            }
            else if(fileName.endsWith(".svg")) {
                return "data:image/svg+xml;base64,"+dataB64;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "data:text/plain,"+file.getName();
    }

    public static void mkdirIfMissing(File dir) {
        // The result of mkdirs is ignored, so a folder that can't be made goes unnoticed here.
        if(! dir.exists() || ! dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static String[] listCharsets(String mostCommonCharset) {
        // Charset.availableCharsets is sorted by name, so the result is mostCommonCharset followed
        // by every other charset in that order. If mostCommonCharset isn't among them, remove
        // changes nothing and it is still put first.
        List<String> sortedCharSets = new ArrayList(Charset.availableCharsets().keySet());
        sortedCharSets.remove(mostCommonCharset);
        String[] arr = new String[sortedCharSets.size()+1];
        System.arraycopy(sortedCharSets.toArray(new String[] {}), 0, arr, 1, sortedCharSets.size());
        arr[0] = mostCommonCharset;
        return arr;
    }

    public static String toFileUrl(File file) {
        try {
            return file.toURI().toURL().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            String s = FileUtils.replaceSeparators(file.getAbsolutePath(), "/");
            return "file://"+s.replaceAll(" ", "%20");
        }
    }


    /**
     * Splits on both '/' and '\', drops empty segments and puts separator before each kept one:
     * C:\x\\y with "/" gives "/C:/x/y". An empty or all-separator path gives "".
     */
    public static String replaceSeparators(String srcPath, String separator) {
        char[] chArray = srcPath.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder subStr = new StringBuilder(srcPath.length());
        for(int i = 0; i < chArray.length; i++) {
            char ch = chArray[i];
            boolean iterationEnd = (ch == '/' || ch == '\\');
            if(! iterationEnd) {
                subStr.append(ch);
            }
            // The last char flushes the pending segment, because no separator follows it.
            if(iterationEnd || i == chArray.length-1) {
                if(subStr.length() != 0) {
                    sb.append(separator);
                    sb.append(subStr);
                    subStr.delete(0, subStr.length());
                }
            }
        }
        return sb.toString();
    }
    
    public static String lastPathSegment(String path) {
        String segment = null;
        // Only "/" counts as a separator: "a/b.txt" gives "b.txt", while "b.txt" and "a/" both
        // give null.
        int lastSlashPos = path.lastIndexOf("/");
        if(lastSlashPos != -1 && lastSlashPos < path.length()-1) {
            segment = path.substring(lastSlashPos+1);
        }
        return segment;
    }

    public static String[] lastPathSegments(String[] paths) {
        String[] segments = new String[paths.length];
        for(int i = 0; i < segments.length; i++) {
            String path = paths[i];
            String segment = lastPathSegment(path);
            // An entry with no segment keeps its full path, so the result always holds one string
            // per input.
            if(segment != null) path = segment;
            segments[i] = path;
        }
        return segments;
    }

    public static String getDisplayName(File file, boolean withExtension) {
        String displayName;
        File parent = file.getParentFile();
        // A file with no parent shows just its name; otherwise one folder level is added, e.g.
        // "music/track.mp3".
        if(parent == null) displayName = file.getName();
        else displayName = parent.getName()+File.separator+file.getName();
        if(! withExtension) {
            // Only the file's own name loses its extension, not a dotted folder name.
            displayName = displayName.substring(0, displayName.length() - file.getName().length()) + stripExtension(file.getName());
        }
        return displayName;
    }

    public static void touchFile(File file) {
        // Only a path that isn't a regular file gets created, empty, along with its parent
        // folders; an existing file is left untouched, timestamps included.
        if(! file.isFile()) {
            ensureParentDirectory(file);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                if(os != null) {
                    try { os.close(); } catch(Exception ex) {}
                }
            }
        }
    }

    public static void ensureParentDirectory(File file) {
        // getParentFile is used without a null check, so file must have a parent path.
        if(! file.getParentFile().isDirectory()) {
            createDirectory(file.getParentFile());
        }
    }

    public static long computeSize(File file) {
        // A missing path counts as 0, and a folder's size is the sum of its files' lengths, found
        // recursively.
        if(! file.exists()) return 0;
        if(file.isDirectory()) {
            long size = 0;
            File[] contents = file.listFiles();
            if(contents != null) {
                for(File child : contents) {
                    size += computeSize(child);
                }
            }
            return size;
        }
        else return file.length();
    }

    public static long computeSizeSafe(File file) {
        try {
            return computeSize(file);
        } catch(Exception ex) {
            ex.printStackTrace();
            // -1 marks a failure, kept apart from the 0 that a missing or empty path gives.
            return -1;
        }
    }

    public static String toCacheBustedUrl(File file) {
        // A random query value makes each call return a different URL, so a cache treats it as a
        // new resource.
        int cacheId = Math.abs(AppUtils.newRandom().nextInt());
        return toFileUrl(file)+"?cacheId="+cacheId;
    }
    
}
