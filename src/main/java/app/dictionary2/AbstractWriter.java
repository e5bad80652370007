/*
 * Defines the contract for writers that take dictionary entries, as one raw term or a batch of
 * terms mapped to a result, are then finished, and are written out through an event logger.
 */
package app.dictionary2;

import app.util.EventLogger;
import java.io.IOException;

public abstract class AbstractWriter {
    public String name;
    public String variant;

    public AbstractWriter(String name, String variant) {
        this.name = name;
        this.variant = variant;
    }

    /**
     * Identity mapping: returns the term unchanged, null included.
     */
    public static String normalize(String term) {
        return term;
    }

    public abstract void addEntry(String rawTerm, String result) throws IOException;
    public abstract void addWords(String[] terms, String result) throws IOException;
    public abstract void finish();
    public abstract void write(EventLogger logger) throws IOException;
    public abstract boolean isFinished();
}
