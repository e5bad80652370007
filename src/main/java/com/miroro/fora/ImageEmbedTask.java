/*
 * Shows a resolved image file as HTML for the callback's source, scaled to at most the full width;
 * a null file shows nothing.
 */
package com.miroro.fora;

import java.io.File;

class ImageEmbedTask implements Runnable {
	final ImageFileCallback callback;
	final File file;
	
	ImageEmbedTask(ImageFileCallback callback, File file) {
		this.callback = callback;
		this.file = file;
	}
	
	@Override
	public void run() {
		if (file != null) {
			callback.command.foraApp.loadHtml(callback.source,
					"<img style=\"max-width:100%;\" src=\"" +
					callback.command.foraApp.toImageUri(file) + "\"/>");
		}
	}
}
