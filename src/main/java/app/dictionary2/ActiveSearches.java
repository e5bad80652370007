/*
 * Holds a process-wide list of active search ids behind one lock; running work, through
 * CancelCheck, polls isUnregistered to learn whether its id is still listed.
 */
package app.dictionary2;

import java.util.ArrayList;

public class ActiveSearches {
    public static ArrayList<Long> activeIds = new ArrayList<>(4);
    public final static Object lock = new Object();

    /**
     * True when the id is absent; the loop visits every entry even after a match.
     */
    public static boolean isUnregistered(long id) {
        synchronized(lock) {
            boolean found = false;
            for (long searchId : activeIds) {
                if (found || searchId == id)
                    found = true;
            }
            return !found;
        }
    }
    public static void register(long id) {
        synchronized(lock) {
            activeIds.add(id);
        }
    }
    public static void unregister(long id) {
        synchronized(lock) {
            // The boxed Long selects remove(Object), so this drops the first matching id, not an
            // index.
            activeIds.remove(id);
        }
    }
}
