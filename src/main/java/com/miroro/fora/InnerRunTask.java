/*
 * Calls onPostComplete for the app; PostTask runs it on the UI thread.
 */
package com.miroro.fora;

class InnerRunTask implements Runnable {
	final PostTask task;
	
	InnerRunTask(PostTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		ForaApp.onPostComplete(task.command.foraApp);
	}
}
