/*
 * Opens the path picked in the Storage Devices dialog with the original browse settings;
 * cancelling (-1) does nothing, so no selection is reported.
 */
package com.miroro.fora;

class FileChoiceListener implements BrowserView.IntCallback {
	final FileChoiceHandler handler;
	final String[] lines;
	
	FileChoiceListener(FileChoiceHandler handler, String[] lines) {
		this.handler = handler;
		this.lines = lines;
	}
	
	@Override
	public void onResult(int i) {
		if (i != -1) {
			handler.task.app.browseDirectory(handler.task.listener, lines[i],
					handler.task.parentPath, handler.task.filter, handler.task.canSelectEmpty);
		}
	}
}
