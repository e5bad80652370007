package com.miroro.fora;

import callbacks.FileCallback;

import java.io.File;

/**
 * Passes the ready file to the UI thread; null there means it was not found.
 */
class FileLoadCallback implements FileCallback {
	final CommandRunnable command;
	
	FileLoadCallback(CommandRunnable command) {
		this.command = command;
	}
	
	@Override
	public void onFileReady(File file) {
		command.app.runOnUi(new LoadFileTask(this, file));
	}
}
