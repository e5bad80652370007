/*
 * Runs once the file chooser returns. It asks for the part size in MBs with 128 as the default and
 * hands the chosen file to PartSizeCallback. A null selection does nothing.
 */
package com.miroro.fora;

import java.io.File;

public class PartSizeInputHandler implements ForaApp.FileSelectionListener
{
    public final SplitActionHandler splitActionHandler;

    public PartSizeInputHandler(SplitActionHandler splitActionHandler)
    {
        this.splitActionHandler = splitActionHandler;
    }

    @Override
    public void onFileSelected(File stardictIfoFile)
    {
        if (stardictIfoFile != null) {
            splitActionHandler.splitTypeListener.listener.app.showInputDialog(
                    new PartSizeCallback(this, stardictIfoFile),
                    "Part Size",
                    "StarDict parts' size (in MBs):",
                    "128");
        }
    }
}
