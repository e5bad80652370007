/*
 * Captures the token and query when it is queued; a later keystroke, a lookup (which sets the
 * token to 0) or a running search task turns the delayed run into a no-op.
 */
package com.miroro.fora;

/**
 * Restarts the search only while it is still current: same token, searcher idle and query text
 * unchanged.
 */
class DelayedSearchTask implements Runnable {
	public final CommandRunnable command;
	public final long token;
	public final String query;
	
	DelayedSearchTask(CommandRunnable command, long token, String query) {
		this.command = command;
		this.token = token;
		this.query = query;
	}
	
	@Override
	public void run() {
		if (ForaApp.getSearchToken(command.foraApp) != token) return;
		if (ForaApp.getLookupServer(command.foraApp).hasSearchTasks()) return;
		if (!query.equals(ForaApp.getQueryText(command.foraApp))) return;
		// showEmpty is false here, so startSearch returns at once when suggestions are turned off
		// in the settings.
		ForaApp.startSearch(command.foraApp, query, false, false);
	}
}
