/*
 * Holds everything the properties step needs and starts FilePropertiesTask. For the form, the task
 * is handed to runOnWorker and is also run here. For an encoding pick, it is only run here.
 */
package com.miroro.fora;

import java.io.File;

public class ShowPropertiesTask implements Runnable {
    public final ForaApp app;
    public final boolean pickEncoding;
    public final int index;
    /**
     * label, description, fromLang and toLang may be null. FilePropertiesTask then falls back to
     * the file name, empty text or English.
     */
    public final String label;
    public final File file;
    public final String description;
    public final String fromLang;
    public final String toLang;
    public final boolean saveMode;

    public ShowPropertiesTask(ForaApp app, boolean pickEncoding, int index, String label, File file, String description, String fromLang, String toLang, boolean saveMode) {
        this.app = app;
        this.pickEncoding = pickEncoding;
        this.index = index;
        this.label = label;
        this.file = file;
        this.description = description;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.saveMode = saveMode;
    }

    @Override
    public void run() {
        Runnable r = new FilePropertiesTask(this);
        if (!pickEncoding) {
            ForaApp.runOnWorker(app, r);
        }
        r.run();
    }
}
