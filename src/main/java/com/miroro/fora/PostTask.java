/*
 * Moves to the UI thread, where InnerRunTask calls onPostComplete for the command's app.
 */
package com.miroro.fora;

class PostTask implements Runnable {
	public final CommandRunnable command;
	
	PostTask(CommandRunnable command) {
		this.command = command;
	}
	
	@Override
	public void run() {
		command.foraApp.runOnUi(new InnerRunTask(this));
	}
}
