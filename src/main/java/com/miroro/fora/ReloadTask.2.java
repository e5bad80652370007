package com.miroro.fora;

/**
 * Restarts the search only while it is still current: same token, searcher idle and query text
 * unchanged.
 */
class ReloadTask implements Runnable {
	public final CommandRunnable command;
	public final long token;
	public final String query;
	
	ReloadTask(CommandRunnable command, long token, String query) {
		this.command = command;
		this.token = token;
		this.query = query;
	}
	
	@Override
	public void run() {
		if (ForaApp.getSearchToken(command.app) != token) return;
		if (ForaApp.getSearcher(command.app).isRunning()) return;
		if (!query.equals(ForaApp.getQueryText(command.app))) return;
		ForaApp.startSearch(command.app, query, false, false);
	}
}
