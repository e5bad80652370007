/*
 * Collects the results of one search run and sends every callback to the UI thread, so this
 * listener's tasks touch the result list and popup-search map there. Start stores the timestamp
 * under the token, each result is appended, and finish hands the list to ShowResultsTask; progress
 * is ignored.
 */
package com.miroro.fora;

import app.dictionary2.SearchResult;
import app.listener.SearchListener;

import java.util.ArrayList;

class QuerySearchListener implements SearchListener {
	public final CommandRunnable command;
	public final long token;
	public final String query;
	private final ArrayList<SearchResult> results;
	
	QuerySearchListener(CommandRunnable command, long token, String query) {
		this.command = command;
		this.token = token;
		this.query = query;
		this.results = new ArrayList<SearchResult>(4);
	}
	
	ArrayList<SearchResult> getResults() {
		return results;
	}
	
	@Override
	public void onStart(long timestamp, Runnable u) {
		command.foraApp.runOnUi(new PutTimestampTask(this, timestamp));
	}
	
	@Override
	public void onProgress(int percent, int index) {}

	@Override
	public void onResult(SearchResult result) {
		command.foraApp.runOnUi(new AddResultTask(this, result));		
	}

	@Override
	public void onFinished(long timestamp, boolean success) {
		command.foraApp.runOnUi(new ShowResultsTask(this, success, timestamp));
	}
}
