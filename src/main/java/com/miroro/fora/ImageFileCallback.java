package com.miroro.fora;

import callbacks.FileCallback;

import java.io.File;

/**
 * Keeps the source, so the image is later loaded as that source's HTML.
 */
class ImageFileCallback implements FileCallback {
	final CommandRunnable command;
	final String source;
	
	ImageFileCallback(CommandRunnable command, String source) {
		this.command = command;
		this.source = source;
	}
	
	@Override
	public void onFileReady(File file) {
		command.app.runOnUi(new ImageEmbedTask(this, file));
	}
}
