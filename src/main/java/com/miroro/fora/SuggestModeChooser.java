/*
 * Searches the current query text in the mode picked from the Suggest Mode dialog: Normal runs a
 * plain search, while Wildcard and RegExp run a pattern search with the flag true or false.
 * Cancelling (-1) does nothing.
 */
package com.miroro.fora;

class SuggestModeChooser implements BrowserView.IntCallback {
	private final LongPressTask task;
	final String[] modes;
		
	SuggestModeChooser(LongPressTask task, final String[] modes) {
		this.task = task;
		this.modes = modes;
	}
	
	@Override
	public void onResult(int index) {
		if (index == -1) return;
	String mode = modes[index];
	if ("Normal".equals(mode)) {
		ForaApp app = task.press.app;
		ForaApp.startSearch(app, ForaApp.getQueryText(app), true, false);
	}
	if ("Wildcard".equals(mode)) {
		ForaApp app = task.press.app;
		ForaApp.startPatternSearch(app, ForaApp.getQueryText(app), true);
	}
	if ("RegExp".equals(mode)) {
		ForaApp app = task.press.app;
		ForaApp.startPatternSearch(app, ForaApp.getQueryText(app), false);
	}
	}
}
