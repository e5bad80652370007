/*
 * onStarted hands over a Runnable that cancels the search, and progress comes as done out of
 * total.
 */
package app.listener;

/**
 * Receives the progress and results of a full-text search.
 */
public interface FullTextListener {
	void onStarted(long id, Runnable cancel);
	void onProgress(int done, int total);
	void onResults(String matchText, String abstractText, String[] summaries, String[] sortedKeys, String[] reverseKeys);
	void onFinished(long id);
}
