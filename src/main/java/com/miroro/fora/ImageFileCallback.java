/*
 * Keeps the source that requested an image and, once the file is resolved, moves the embedding to
 * the UI thread through ImageEmbedTask.
 */
package com.miroro.fora;

import app.listener.ResourceListener;

import java.io.File;

class ImageFileCallback implements ResourceListener {
	final CommandRunnable command;
	final String source;
	
	ImageFileCallback(CommandRunnable command, String source) {
		this.command = command;
		this.source = source;
	}
	
	@Override
	public void onResource(File file) {
		command.foraApp.runOnUi(new ImageEmbedTask(this, file));
	}
}
