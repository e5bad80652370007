/*
 * onResults and onError both carry the search id, so answers can be matched to their search;
 * onStarted supplies the cancel Runnable.
 */
package app.listener;

/**
 * Receives the progress and the words of a wildcard or regular-expression search.
 */
public interface RegexListener {
	void onStarted(long id, Runnable cancel, String dictName);
	void onProgress(int percent);
	void onResults(long id, String[] words);
	void onError(long id, String message);
}
