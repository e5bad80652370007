/*
 * onFinished's cancelled flag tells a stopped lookup from one that ran through; onStart supplies
 * the Runnable that stops it.
 */
package app.listener;

import app.dictionary2.SearchResult;

/**
 * Receives the articles of a lookup, one per answering dictionary.
 */
public interface SearchListener {
	void onStart(long id, Runnable cancel);
	void onProgress(int done, int total);
	void onResult(SearchResult result);
	void onFinished(long id, boolean cancelled);
}
