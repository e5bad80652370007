/*
 * Base for dictionaries kept under one directory: subclasses supply lookup, suggestions, the file
 * list and readiness checks, while delete and getMainFile build on prepare and getFiles.
 */
package app.dictionary2;

import app.archive.FileUtils;
import app.dictionary.NamedValues;
import app.dictionary.RankedItem;
import java.io.File;
import java.util.ArrayList;

public abstract class BaseDictionary {
    public File directory;

    public BaseDictionary(String path) {
        directory = new File(path);
    }
    public abstract NamedValues lookup(String[] forms, int limitLength);
    public abstract void suggest(ArrayList<RankedItem> items, String query, int maxWords, int limitLength);
    public abstract void prepare();
    public void delete() {
        prepare();
        FileUtils.deleteRecursively(directory);
    }
    public abstract File[] getFiles();
    /**
     * Returns null unless the directory exists and every file from getFiles is a readable regular
     * file; otherwise the first listed file counts as the main one.
     */
    public File getMainFile() {
        if(!directory.isDirectory())
            return null;
        for(File file : getFiles()) {
            if(!file.isFile() || !file.canRead())
                return null;
        }
        return getFiles()[0];
    }
    public abstract boolean isSupported();
    public abstract boolean isReady();
}
