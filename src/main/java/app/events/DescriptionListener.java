/*
 * A single-method callback, so an anonymous class can implement it inline.
 */
package app.events;

/**
 * Receives the text that describes one or all dictionaries.
 */
public interface DescriptionListener {
	void onDescription(String text);
}
