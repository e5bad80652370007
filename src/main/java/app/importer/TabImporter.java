/*
 * Imports a tab-separated text file. importFile reads it line by line in the configured encoding,
 * and handleLine turns each line that has a tab into one entry: the text before the first tab,
 * lowercased, is the key and the rest is the article. importFile stores the options in info first,
 * because handleLine uses its locale.
 */
package app.importer;

import app.core.Platform;

import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryOptions;

import app.formatter.PlainFormatter;

import app.util.AppUtils;
import app.util.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TabImporter extends AbstractImporter {
    public DictionaryOptions info;
    public int entryCount = 0;

    public TabImporter(String directory, String fileName, AbstractWriter cache, boolean withDatabase,
                       EventLogger monitor) {
        super(directory, fileName, cache, withDatabase, monitor);
    }

    /**
     * Empty lines and lines without a tab add nothing but still count toward progress. Example:
     * the line Cat, tab, feline, tab, animal becomes key "cat" with article "feline, animal".
     */
    public final void handleLine(String line) throws IOException {
        if (line.length() == 0) {
            // ignore
        } else {
            int c = line.indexOf("\t");
            if (c == -1) {
                // lines without a tab are skipped
            } else {
                String title = line.substring(0, c).toLowerCase(info.locale);
                String article = line.substring(c + 1).replaceAll("\t", ", ");
                cache.addEntry(title, article);
                entryCount++;
            }
        }

        // getBytes uses the platform default charset and the +1 assumes a one-byte line ending, so
        // the summed progress only approximates the file length used as the total.
        advanceProgress(line.getBytes().length + 1, false); // +1 for newline
    }

    public String importFile(File dictionaryFile, DictionaryOptions info) {
        if (tryBegin()) {
            return null;
        }
        BufferedReader in = null;
        try {
            this.info = info;
            this.title = info.label;
            this.description = info.description;
            this.locale = info.locale;
            this.sortLocale = info.collatorLocale;
            InputStream inputStream = new FileInputStream(dictionaryFile);
            in = AppUtils.newBufferedReader(inputStream, info.encoding, 32768);
            setTotal(dictionaryFile.length());
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                handleLine(line);
            }
            in.close();
            articleCount = entryCount;
            outputFormat = new PlainFormatter().getName();
            return writeDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
            return failWith(Platform.describeThrowable(ex));
        } finally {
            // The file is closed on every path.
            if (in != null) try { in.close(); } catch (Exception e) { }
        }
    }
}
