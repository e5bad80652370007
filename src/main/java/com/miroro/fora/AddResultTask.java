/*
 * Appends one search result to its listener's result list; QuerySearchListener posts it through
 * runOnUi, so the appends happen there.
 */
package com.miroro.fora;

import app.dictionary2.SearchResult;

class AddResultTask implements Runnable {
	final QuerySearchListener listener;
	final SearchResult result;
	
	AddResultTask(QuerySearchListener listener, final SearchResult result) {
		this.listener = listener;
		this.result = result;
	}
	
	@Override
	public void run() {
		listener.getResults().add(result);
	}
}
