/*
 * Walks a directory tree depth-first, adding each file the caller's filter accepts to files, and
 * stops descending once the visit count passes 2048, setting truncated.
 */
package app.dictionary2;

import java.io.File;
import java.util.ArrayList;

public class FileFinder {
    public int visitCount = 0;
    public boolean truncated = false;
    public ArrayList<File> files;

    public interface FileFilter {
        boolean accept(File file);
    }

    public File [] listFiles(File dir, FileFilter filter) {
// Limit search to 2048 entries.
        files = new ArrayList<>();
        collectFiles(dir, filter);

        return files.toArray(new File[0]);
    }

    public final void collectFiles(File dir, FileFilter filter) {
        if(truncated)
            return;
        // The node that trips the limit is still processed and only later calls return at once, so
        // up to 2050 nodes are visited; listFiles resets neither counter nor flag.
        if(visitCount++ > 2048)
            truncated = true;
        if(dir.isFile()) {
            if(filter.accept(dir))
                files.add(dir);
        }
        else {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
// Leaf or internal nodes.
                    collectFiles(child, filter);
                }
            }
        }
    }
}
