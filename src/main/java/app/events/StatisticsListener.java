/*
 * One callback carries all four counts together in a single Bounds.
 */
package app.events;

import app.dictionary2.Bounds;

/**
 * Receives the statistics: left = dictionaries of the profile, top = their articles,
 * right = all dictionaries, bottom = all articles.
 */
public interface StatisticsListener {
	void onStatistics(Bounds stats);
}
