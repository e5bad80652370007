/*
 * ArchiveTools.zipDirectory uses this filter for ArchiveExportTask and archives only the files
 * that FileUtils.isVisible accepts.
 */
package com.miroro.fora;

import java.io.File;
import java.io.FileFilter;

import app.archive.FileUtils;

public class ArchiveFileFilter implements FileFilter
{
    public final ArchiveExportTask task;

    public ArchiveFileFilter(ArchiveExportTask task)
    {
        this.task = task;
    }

    @Override
    public boolean accept(File file)
    {
        return FileUtils.isVisible(file);
    }
}
