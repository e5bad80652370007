/*
 * onStart supplies the cancel Runnable, and onResult carries the matching words.
 */
package app.listener;

/**
 * Receives the word list of a suggestion (type-ahead) task.
 */
public interface TaskListener {
	void onStart(long id, Runnable cancel);
	void onResult(String[] matches);
	void onFinished(long id);
}
