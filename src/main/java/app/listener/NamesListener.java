/*
 * names[i] and ids[i] describe the same dictionary, so both arrays have the same length.
 */
package app.listener;

/**
 * Receives the names and ids (parallel arrays) of the dictionaries a search may use.
 */
public interface NamesListener {
	void onNames(String[] names, long[] ids);
}
