/*
 * Saves a resolved resource file through the browser view, or shows a "Resource not found" toast
 * when the file is null.
 */
package com.miroro.fora;

import java.io.File;

class LoadFileTask implements Runnable {
	final FileLoadCallback callback;
	final File file;
	
	LoadFileTask(FileLoadCallback callback, File file) {
		this.callback = callback;
		this.file = file;
	}
	
	@Override
	public void run() {
		ForaApp app;
		if (file != null) {
			app = callback.command.foraApp;
			ForaApp.getBrowserView(app).saveFile(file);
		}
		else {
			app = callback.command.foraApp;
			app.showToast("Resource not found");
		}
	}
}
