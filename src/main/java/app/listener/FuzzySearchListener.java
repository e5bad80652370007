/*
 * Events carry the search id and dictionary name, and onStarted supplies the Runnable that cancels
 * the search.
 */
package app.listener;

/**
 * Receives the progress (the best words so far, one per line) and the words of a fuzzy search.
 */
public interface FuzzySearchListener {
	void onStarted(long id, Runnable cancel, String dictName);
	void onProgress(int percent, String bestSoFar);
	void onResults(long id, String[] words);
}
