/*
 * Looks in the chosen folder for a fixed set of names that can be compressed, or decompressed when
 * the listener says so. It then asks the user to confirm the job.
 */
package com.miroro.fora;

import dictzip.DictZipCodec;

import java.io.File;
import java.util.ArrayList;

public class CollectFilesTask implements Runnable {
    public final CompressFolderListener outer;
    public final File folder;

    public CollectFilesTask(CompressFolderListener outer, File folder) {
        this.outer = outer;
        this.folder = folder;
    }

    @Override
    public void run() {
        // Only these listed names are checked; other files in the folder are never looked at.
        String[] reference = outer.decompress ? DictZipCodec.dzFileNames : DictZipCodec.dataFileNames;
        ArrayList files = new ArrayList(8);
        long size = 0;

        for (String name : reference) {
            File file = new File(folder, name);
            if (file.isFile()) {
                files.add(file);
                size += file.length();
            }
        }

        // Matches of zero length add nothing to the size, so if only those are found the folder
        // counts as having no files.
        if (size == 0) {
            outer.app.showToast(outer.decompress ? "No decompressible files" : "No compressible files");
        } else {
            outer.app.showConfirm(new ConfirmCompressListener(this, files), outer.decompress ? "Decompress" : "Compress", files.size() + (outer.decompress ? " file(s) will be decompressed" : " file(s) will be compressed"));
        }
    }
}
