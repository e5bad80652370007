/*
 * Acts on a long press 500 ms after it started, choosing an action by button index and then
 * setting the busy flag.
 */
package com.miroro.fora;

import app.archive.StringTools;

class LongPressTask implements Runnable {
	public final ButtonPress press;
	public final long time;
	
	LongPressTask(ButtonPress press, long time) {
		this.press = press;
		this.time = time;
	}
	
	@Override
	public void run() {
		// A tap stamped after this press began, or up to 1000 ms before it, cancels the action and
		// leaves the busy flag unchanged.
		if (time - ForaApp.getLastPressTime(press.app) <= 1000) return;
		ForaApp app = press.app;
		int button = press.button;
		switch (button) {
		case 0:
			String query = ForaApp.getQueryText(app);
			// An empty query or a query without a wildcard is searched directly; only a query with
			// a wildcard asks for a mode.
			if (query.length() == 0 || !StringTools.containsWildcard(query)) {
				ForaApp.startSearch(app, ForaApp.getQueryText(app), true, false);
			} else {
				ForaApp.getBrowserView(app).hideKeyboard();
				final String[] modes = new String[3];
				modes[0] = "Normal";
				modes[1] = "Wildcard";
				modes[2] = "RegExp";
				app.showChoiceDialog(new SuggestModeChooser(this, modes), "Suggest Mode", modes, null, false);
			}
			break;
		case 1:
			ForaApp.searchAgain(app, ForaApp.getQueryText(app));
			break;
		case 2:
			ForaApp.showHistory(app);
			break;
		case 3:
			ForaApp.showSettings(app);
			break;
		case 4:
			ForaApp.showAbout(app);
			break;
		case 5:
			ForaApp.showHelp(app);
			break;
		}
		// the tap that ends this long press is then ignored
		ForaApp.setBusy(app, true);
	}
}
