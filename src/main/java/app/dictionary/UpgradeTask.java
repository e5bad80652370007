/*
 * Runs one index build on its own thread. It registers a random task id, reads language settings,
 * and opens the index file and an IndexWriter. It feeds the file through processStream until the
 * offset reaches the end or end of stream is signalled, then has the writer write with a
 * ListenerMonitor sharing the id. An exception finishes the writer and becomes the message logged
 * against the id; otherwise the listener gets the folder's status. The id is unregistered at the
 * end either way.
 */
package app.dictionary;

import static app.dictionary.DictionaryUpgrader.processStream;
import static app.dictionary.DictionaryUpgrader.readProperty;
import static app.dictionary.DictionaryUpgrader.registerTask;
import static app.dictionary.DictionaryUpgrader.unregisterTask;

import app.dictionary2.DictionaryInfo;
import app.util.AppUtils;
import app.util.EventLogger;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

class UpgradeTask implements Runnable {
    /**
     * Package-visible so ListenerMonitor can forward to it.
     */
    EventLogger listener;
    private File indexFile;
    private boolean withFts;

    public UpgradeTask(EventLogger listener, File indexFile, boolean withFts) {
        this.listener = listener;
        this.indexFile = indexFile;
        this.withFts = withFts;
    }

    @Override
    public void run() {
        // Registering makes isCancelled false; the callback given to runLater removes the id, so
        // running it makes the task read as cancelled.
        long taskId = AppUtils.newRandom().nextLong();
        registerTask(taskId);
        listener.runLater(taskId, new Runnable() {
            @Override
            public void run() {
                unregisterTask(taskId);
            }
        } );
        IndexWriter writer = null;
        BufferedInputStream in = null;
        String msg = null;
            int[] line;
            int[] offWrapper;
            long[] offWrapper2;
            long total;
            int last;
            byte[] buf;
            boolean[] eofWrapper;
            DictionaryInfo dictInfo = null;
        try {
            listener.logMessage("Starting");
            listener.setLevel(0);
            String srcLang = readProperty(indexFile.getParentFile(), "sourceLanguage", "en").toLowerCase(Locale.ENGLISH);
            // Only a source language of "en" enables stem records; lowercasing uses
            // targetLanguage, and both default to "en".
            boolean english = "en".equals(srcLang);
            srcLang = readProperty(indexFile.getParentFile(), "targetLanguage", "en");
            Locale locale = new Locale(srcLang);
            // Rejected because the bound on offsets below casts the length to int.
            if (indexFile.length() > Integer.MAX_VALUE)
                throw new RuntimeException("Index file too large, max: 2GB");
            in = new BufferedInputStream(new FileInputStream(indexFile));
            offWrapper = new int[] {0};
            offWrapper2 = new long[] { 0 };
            // At least 1, so the percentage in writeEntries never divides by zero on an empty
            // file.
            total = Math.max(1, indexFile.length());
            if (withFts)
                dictInfo = new DictionaryInfo(new FdbDictionary(indexFile.getParent(), true));
            // Full-text mode builds each entry's search HTML from this dictionary, so it must load
            // and be ready.
            if (dictInfo != null && (!dictInfo.loadFromFile() || !dictInfo.isReady()))
                throw new RuntimeException("Failed to initialize dictionary");
            writer = new IndexWriter(indexFile.getParent(), null,
                    withFts ? FdbDictionary.textFiles : FdbDictionary.extFiles);
            if (!writer.isFinished())
                throw new RuntimeException("Initialization failed");
            listener.logMessage(withFts ? "Creating FTS indexes" : "Upgrading");
            line = new int[1];
            buf = new byte[32768];
            last = (int) indexFile.length() - 1;
            eofWrapper = new boolean[1];
            eofWrapper[0] = false;
            // Ends when the next line's offset reaches the file's last byte, normally the final
            // newline, or when processStream flags end of stream.
            while (line[0] < last) {
                processStream(listener, withFts, taskId, in, writer, english, locale, dictInfo, offWrapper, offWrapper2, total, line, buf, eofWrapper);
                if (eofWrapper[0])
                    break;
            }
            listener.logMessage("Sorting");
            listener.setLevel(0);
            writer.write(new ListenerMonitor(this, taskId) );
            listener.logMessage("Finalizing");
            listener.setLevel(100);
        }
        catch (Exception e) {
            // A cancel arrives here as a RuntimeException with message "Cancelled", which then
            // becomes the reported message.
            if (writer != null)
                writer.finish();
            msg = e.getMessage();
            e.printStackTrace();
        }
        finally {
            if (dictInfo != null)
                try {
                    dictInfo.refreshIfAvailable();
                } catch (Exception e) {}
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
        if (msg == null)
            listener.logStatus(taskId, indexFile.getParent());
        else
            listener.logAt(taskId, msg);
        unregisterTask(taskId);
    }
}
