/*
 * Drives ForaActivity under Robolectric the way a user would. Each action runs the main looper
 * afterwards, and page() returns the last HTML loaded into the shadow WebView, so checks see the
 * screen after the UI thread has caught up. Links go through the WebViewClient's
 * shouldOverrideUrlLoading, and script messages go through the WebChromeClient's onJsAlert.
 * Toolbar buttons get synthetic touch events spaced by real sleeps. waitUntil advances the UI
 * clock and real time together, so work on the app's worker threads can finish while the screen
 * updates.
 */
package com.miroro.fora.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.DictionaryUtils;
import com.miroro.fora.DictionaryImportCallback;
import com.miroro.fora.ForaApp;
import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts ForaActivity under Robolectric and acts on it as the user does, through the
 * views, the page's links and the page script's messages; the last page loaded is the screen.
 */
public class AppDriver {
	public final ActivityController<ForaActivity> controller;
	public final ForaActivity activity;

	public AppDriver(Intent intent) {
		// setup() takes the activity through its start-up lifecycle before get() hands it out.
		controller = Robolectric.buildActivity(ForaActivity.class, intent).setup();
		activity = controller.get();
	}

	public AppDriver() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	public ForaApp app() {
		return activity.app;
	}

	/** The app's data folder, where dictionaries are imported. */
	public File dataDir() {
		return new File(ForaApp.getLookupServer(activity.app).getDataDirPath());
	}

	/**
	 * Imports the file with the project's importers into the app's data folder, reporting to the
	 * app's own import callback, and waits until the home page lists the dictionary.
	 */
	public void importDictionary(File file, DictionaryOptions options, String name) {
		// The import runs in the background. Completion is seen only when the home page lists a
		// link with this name, within waitFor's 10 seconds.
		DictionaryUtils.importFile(file, options, new DictionaryImportCallback(activity.app), true, dataDir().getPath());
		waitFor(">" + name + "</a>");
	}

	/** The HTML of the page on the screen. */
	public String page() {
		idle();
		// Only content loaded with loadDataWithBaseURL counts. Before any load this is null and
		// the page reads as empty.
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}

	/** Holds the app's engine worker until the returned latch is counted down. */
	public CountDownLatch holdEngine() throws InterruptedException {
		// held tells the caller the worker has entered the task, and hold keeps it there. Engine
		// work queued later waits until the caller counts hold down. Interrupts are swallowed, so
		// only that countDown frees the worker.
		CountDownLatch held = new CountDownLatch(1), hold = new CountDownLatch(1);
		ForaApp.getLookupServer(activity.app).enqueueRunnable(() -> {
			held.countDown();
			try { hold.await(); } catch (InterruptedException e) { }
		});
		held.await();
		return hold;
	}

	/** Runs what is due on the UI thread. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the UI thread and the app's worker threads run until the condition holds (10 s at most). */
	public void waitUntil(String what, Supplier<Boolean> condition) {
		// The deadline is in real time, 10 seconds from the call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The UI clock moves on too, so that delayed work (taps, the launch intent) comes due.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.get()) return;
			// The failure message carries the current page to show what was on screen.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "\n" + page());
			pause(10);
		}
	}

	/** Waits until the page shows the text, and returns the page. */
	public String waitFor(String text) {
		// The page is read again after the wait so the caller gets the HTML that matched.
		waitUntil("'" + text + "'", () -> page().contains(text));
		return page();
	}

	/** Follows the page's link with this text, as the WebView hands it to the app. */
	public void click(String linkText) {
		Matcher button = Pattern.compile("<button onclick=\"send\\('([^']*)'\\);\">" + Pattern.quote(linkText) + "</button>").matcher(page());
		if (button.find()) {
			alert(button.group(1));
			return;
		}
		// The hidden results list is not on the screen.
		String screen = page().replaceFirst("<div id=\"results\" style=\"display:none\">.*?<div id=\"content\">", "");
		// The first link in the page whose text is exactly linkText wins.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(linkText) + "</a>").matcher(screen);
		assertTrue("no link '" + linkText + "' on\n" + page(), m.find());
		// The href is taken from HTML, so entity escapes are undone before it becomes a URL.
		String href = m.group(1).replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'");
		open(href);
	}

	/** Follows a link, as ForaActivity's WebViewClient gets it. */
	public void open(final String url) {
		// The request looks like a user's GET in the main frame, with a gesture and no redirect.
		WebResourceRequest request = new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
		// The client's return value is ignored. Only what it does to the app matters, and the
		// looper runs it next.
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
		idle();
	}

	/** What the page script sends (alert) from the control with this text. */
	public void send(String controlText) {
		Matcher m = Pattern.compile("onclick=\"([^\"]*)\"[^>]*>" + Pattern.quote(controlText) + "<").matcher(page());
		assertTrue("no control '" + controlText + "' on\n" + page(), m.find());
		// Each send('...') argument in the handler is found, allowing backslash-escaped
		// characters. Several sends are delivered in order: send('a\'b') becomes alert("a'b").
		Matcher sent = Pattern.compile("send\\('((?:[^'\\\\]|\\\\.)*)'\\)").matcher(m.group(1));
		while (sent.find()) {
			alert(sent.group(1).replace("\\'", "'").replace("&amp;", "&").replace("&#39;", "'"));
		}
	}

	/** A message of the page script, through ForaActivity's WebChromeClient. */
	public void alert(String message) {
		// The result's listener does nothing, since no test reads how the alert was answered.
		JsResult result = new JsResult(r -> { });
		shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, ForaApp.baseUrl(), message, result);
		idle();
	}

	/** Types into the input field (one InputChange). */
	public void type(String text) {
		// One setText call fires the text watchers once.
		activity.editText.setText(text);
		idle();
	}

	/** Types the text and presses Enter. */
	public void submit(String text) {
		type(text);
		// IME_ACTION_SEARCH stands for the Enter key of the search field.
		activity.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** Opens the main menu (a double tap of the last toolbar button). */
	public void menu(String item) {
		doubleTap(R.id.tb4);
		choose(item);
	}

	/** The folder the file chooser starts in. */
	public File storage() {
		return new File(activity.getCurrentUrl());
	}

	/** Answers the input dialog showing with this text, as its OK sends it. */
	public void enter(String text) {
		waitFor("id=\"dialog_input\"");
		// The text follows the prefix directly, with no separator or encoding.
		alert("nav://dialog_entered" + text);
	}

	/**
	 * Sends the dictionary properties form with this name and its other fields as shown, as its
	 * button does (the request carries the form's id, the encoded texts and the chosen indexes).
	 */
	public void submitProperties(String name) {
		String page = waitFor("nav://propsOK");
		// The form's id is the number inside String(...) in the button's script.
		Matcher id = Pattern.compile("send\\('nav://propsOK' \\+ \\(String\\((\\d+)\\)").matcher(page);
		assertTrue(id.find());
		Matcher description = Pattern.compile("id='pf_1'[^>]*>([^<]*)<").matcher(page);
		assertTrue(description.find());
		// Entities are undone with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<".
		String desc = description.group(1).replace("&#10;", "\n").replace("&apos;", "'").replace("&quot;", "\"")
			.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		StringBuilder request = new StringBuilder("nav://propsOK").append(id.group(1)).append(',')
			.append(activity.encodeText(name)).append(',').append(activity.encodeText(desc));
		for (String field : new String[] {"pf_2", "pf_3", "pf_4"}) {
			// Without DOTALL, the select and its selected option must be on one line. A field with
			// no match is sent as "0".
			Matcher select = Pattern.compile("id='" + field + "'.*?<option value='(\\d+)' selected").matcher(page);
			request.append(',').append(select.find() ? select.group(1) : "0");
		}
		alert(request.toString());
	}

	/** Answers the dialog showing with its item of this text. */
	public void choose(String item) {
		Pattern choice = Pattern.compile("<a href=\"(nav://dialog_chosen\\d+)\">" + Pattern.quote(item) + "</a>");
		waitUntil("the choice '" + item + "'", () -> choice.matcher(page()).find());
		// The pattern is matched again on a fresh page, since waitUntil only reported that a match
		// existed.
		Matcher m = choice.matcher(page());
		m.find();
		open(m.group(1));
	}

	private void touch(View button, int action) {
		long now = SystemClock.uptimeMillis();
		// One event at (1,1) with no meta state. recycle hands it back to the MotionEvent pool
		// once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		button.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** The buttons tell taps apart by the wall clock, so a new gesture waits that long. */
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap of a button of main.xml (R.id.button, tb0 to tb4). */
	public void tap(int buttonId) {
		// The real 520 ms gap keeps this tap from pairing with an earlier one into a double tap.
		// The 600 ms of UI time afterwards lets delayed single-tap work run.
		pause(520);
		View button = activity.findViewById(buttonId);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	/** Two taps of a button of main.xml within half a second. */
	public void doubleTap(int buttonId) {
		// Both taps follow each other at once in real time, well within half a second. Only the UI
		// clock moves 100 ms between them.
		pause(520);
		View button = activity.findViewById(buttonId);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	/** The script the app last ran in the page. */
	public String lastScript() {
		idle();
		// This is the last string passed to evaluateJavascript, or null if none was.
		return shadowOf(activity.webView).getLastEvaluatedJavascript();
	}

	/** A long press (held for a second) of a button of main.xml. */
	public void hold(int buttonId) {
		View button = activity.findViewById(buttonId);
		// The real 1100 ms gap separates this press from earlier gestures. The UI clock is
		// advanced 600 ms while the button is down, so delayed work comes due before the release.
		pause(1100);
		touch(button, MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		touch(button, MotionEvent.ACTION_UP);
	}
}
