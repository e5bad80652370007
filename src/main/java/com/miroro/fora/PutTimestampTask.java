/*
 * Stores on the UI thread the search's start timestamp in the popup-search map, keyed by the
 * listener's token.
 */
package com.miroro.fora;

class PutTimestampTask implements Runnable {
	final QuerySearchListener listener;
	final long time;
	
	PutTimestampTask(QuerySearchListener listener, long timestamp) {
		this.listener = listener;
		time = timestamp;
	}
	
	@Override
	public void run() {
		ForaApp.getPopupSearches(listener.command.foraApp).put(listener.token, time);
	}
}
