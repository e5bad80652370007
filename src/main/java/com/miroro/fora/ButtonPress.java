/*
 * Routes a button event: a tap either clears the busy flag or schedules a TapTask after 500 ms,
 * and a long press schedules a LongPressTask after the same delay.
 */
package com.miroro.fora;

class ButtonPress implements Runnable {
	public final ForaApp app;
	public final boolean tap;
	public final int button;

	ButtonPress(ForaApp app, boolean tap, int button) {
		this.app = app;
		this.tap = tap;
		this.button = button;
	}

	@Override
	public void run() {
		if (tap) {
			if (ForaApp.isBusy(app)) {
				ForaApp.setBusy(app, false);
			} else {
				long now = System.currentTimeMillis(), last = ForaApp.getLastPressTime(app);
				// a newer press replaces the token, so only the latest pending tap acts
				long token = app.nextOperationId();
				ForaApp.setTapToken(app, token);
				app.postDelayed(new TapTask(this, token, now, last), 500L);
			}
			// Stamped even when the tap only cleared the busy flag; LongPressTask compares its own
			// start time against this stamp.
			ForaApp.setLastPressTime(app, System.currentTimeMillis());
		} else {
			long now = System.currentTimeMillis();
			app.postDelayed(new LongPressTask(this, now), 500L);
		}
	}
}
