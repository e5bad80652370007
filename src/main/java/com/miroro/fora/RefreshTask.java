/*
 * Calls refreshData on the command's app when run.
 */
package com.miroro.fora;

class RefreshTask implements Runnable {
	public final CommandRunnable command;
	
	RefreshTask(CommandRunnable command) {
		this.command = command;
	}
	
	@Override
	public void run() {
		ForaApp.refreshData(command.foraApp);
	}
}
