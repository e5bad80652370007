/*
 * Ends a search on the UI thread. When success is false, it renders the collected results, or a
 * no-results page if there are none, and adds one row per result. In every case it then removes
 * the popup-search entry whose timestamp matches this run.
 */
package com.miroro.fora;

import app.dictionary2.SearchResult;

import java.util.Map;

class ShowResultsTask implements Runnable {
	final QuerySearchListener listener;
	final boolean success;
	final long time;
	
	ShowResultsTask(QuerySearchListener listener, boolean success, long timestamp) {
		this.listener = listener;
		this.success = success;
		this.time = timestamp;
	}
	
	@Override
	public void run() {
		if (!success) {
			final String contents;
			if (listener.getResults().size() != 0) {
				final StringBuilder html = new StringBuilder();
				for (int i = 0; i < listener.getResults().size(); i++) {
					html.append("<div class=\"result result_center border\">");
					html.append(listener.getResults().get(i).html);
					html.append("</div>");
					// A <br> goes only between result blocks, so two results give div, br, div
					// with nothing after the last.
					if (i != listener.getResults().size() - 1) {
						html.append("<br>");
					}
				}
				contents = html.toString();
			} else {
				contents = ForaApp.buildNoResultsHtml(listener.command.foraApp, listener.query, false);
			}
			listener.command.foraApp.setResultsHtml(contents);
			for (int i = 0; i < listener.getResults().size(); i++) {
				SearchResult result = listener.getResults().get(i);
				listener.command.foraApp.addResultRow(result.url, result.title, i, true);					
			}
		}
		Long found = null;
		for (Map.Entry<Long, Long> entry : ForaApp.getPopupSearches(listener.command.foraApp).entrySet()) {
			// The stored Long is unboxed for a numeric comparison; only the first matching token
			// is removed.
			if (entry.getValue() == time) {
				found = entry.getKey();
				break;
			}
		}
		if (found != null) ForaApp.getPopupSearches(listener.command.foraApp).remove(found);
	}
}
