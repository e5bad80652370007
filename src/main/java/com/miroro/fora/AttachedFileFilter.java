/*
 * Accepts only regular files that the archive ZIP filter also accepts, so a directory whose name
 * matches is left out of the attachment list.
 */
package com.miroro.fora;

import app.archive.ArchiveTools;

import java.io.File;
import java.io.FileFilter;

public class AttachedFileFilter implements FileFilter {
    public final AttachmentFolderListener outer;

    public AttachedFileFilter(AttachmentFolderListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean accept(File file) {
        return ArchiveTools.ZIP_FILTER.accept(file) && file.isFile();
    }
}
