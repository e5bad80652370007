/*
 * Receives a resolved resource file, possibly null, and hands it to LoadFileTask on the UI thread.
 */
package com.miroro.fora;

import app.listener.ResourceListener;

import java.io.File;

class FileLoadCallback implements ResourceListener {
	final CommandRunnable command;
	
	FileLoadCallback(CommandRunnable command) {
		this.command = command;
	}
	
	@Override
	public void onResource(File file) {
		command.foraApp.runOnUi(new LoadFileTask(this, file));
	}
}
