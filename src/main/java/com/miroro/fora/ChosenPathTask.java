/*
 * Reopens the browser at the chosen directory, reusing the listener, root, filter and
 * empty-selection flag of the FileBrowseTask behind the dialog.
 */
package com.miroro.fora;

import java.io.File;

class ChosenPathTask implements Runnable {
	final FileChoiceHandler handler;
	final File path;
	
	ChosenPathTask(FileChoiceHandler handler, File path) {
		this.handler = handler;
		this.path = path;
	}
	
	@Override
	public void run() {
		handler.task.app.browseDirectory(handler.task.listener, path.getAbsolutePath(),
				handler.task.parentPath, handler.task.filter, handler.task.canSelectEmpty);
	}
}
