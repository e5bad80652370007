package com.miroro.fora;

class TapTask implements Runnable {
	public final ButtonPress press;
	public final long token;
	public final long now;
	public final long last;
	
	TapTask(ButtonPress press, long token, long now, long last) {
		this.press = press;
        this.token = token;
		this.now = now;
		this.last = last;
	}
	
	@Override
	public void run() {
		// A stale token returns before the busy flag is touched.
		if (token != ForaApp.getTapToken(press.app)) return;
		ForaApp app = press.app;
		long now = this.now, last = this.last;
		int button = press.button;
		// pressed again within 500 ms of the previous press
		if (now - last < 500) {
			switch (button) {
			case 0:
				ForaApp.performSearch(app, ForaApp.getQueryText(app), false);
                break;
			case 1:
				ForaApp.performSearch(app, ForaApp.getQueryText(app), true);
                break;
			case 2:
				break;
			case 3:
				ForaApp.clearQuery(app);
                break;
			case 4:
				// Opens the menu only when no dictionary is current and no search is pending;
				// otherwise it goes back.
				if (ForaApp.getCurrentDictionary(app) == null && !ForaApp.hasPendingSearch(app)) {
					ForaApp.showMenu(app);
				} else ForaApp.goBack(app);
				break;
			case 5:
				ForaApp.toggleMenu(app);
				break;
			}
		} else {
			switch (button) {
			case 0:
				app.displayQuery(ForaApp.getQueryText(app));
				break;
			case 1:
				app.handleWebRequest("nav://list");
				break;
			case 2:
				app.handleWebRequest("nav://previous");
				break;
			case 3:
				app.handleWebRequest("nav://home");
				break;
			case 4:
				app.handleWebRequest("nav://next");
				break;
			case 5:
				app.handleWebRequest("nav://more");
				break;
			}

		}
		ForaApp.setBusy(app, false);
	}
}
