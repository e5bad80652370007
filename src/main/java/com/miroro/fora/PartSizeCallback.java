/*
 * Parses the part size the user typed in MBs. A valid value starts an operation and runs
 * StarDictSplitter.split on the chosen file. Progress and the outcome arrive through
 * SplitProgressListener.
 */
package com.miroro.fora;

import java.io.File;

import app.archive.StarDictSplitter;

public class PartSizeCallback implements BrowserView.StringCallback
{
    public final PartSizeInputHandler sizeInputHandler;
    public final File stardictIfoFile;

    public PartSizeCallback(PartSizeInputHandler sizeInputHandler, File stardictIfoFile)
    {
        this.sizeInputHandler = sizeInputHandler;
        this.stardictIfoFile = stardictIfoFile;
    }

    @Override
    public void onResult(String requestedPartSizeInMBs)
    {
        long sizeInMBs;
        long parsedSize;
        // A null result means the dialog returned nothing, so no split starts.
        if (requestedPartSizeInMBs != null) {
            // -1 marks input that failed to parse, and an entry of "-1" is treated the same way.
            sizeInMBs = -1;
            try {
                parsedSize = Long.parseLong(requestedPartSizeInMBs);
                sizeInMBs = parsedSize;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (sizeInMBs != -1) {
                // Zero or negative entries are raised to 1 MB.
                sizeInMBs = Math.max(1, sizeInMBs);
                long taskId, splitSize;
                SplitProgressListener progressListener;
                taskId = sizeInputHandler.splitActionHandler.splitTypeListener.listener.app.nextOperationId();
                ForaApp.startOperation(sizeInputHandler.splitActionHandler.splitTypeListener.listener.app, taskId);
                progressListener = new SplitProgressListener(this, taskId);
                // part size is entered in MBs
                splitSize = sizeInMBs * 1024L * 1024L;
                StarDictSplitter.split(stardictIfoFile, splitSize, progressListener);
            }
        }
    }
}
