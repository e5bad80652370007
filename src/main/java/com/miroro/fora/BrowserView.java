/*
 * Declares what the app needs from its web-page host: loading and reloading pages, running
 * scripts, dialogs and messages, posting work to the UI thread, clipboard and selection, stored
 * settings, and device details. The nested interfaces are one-method callbacks that return
 * nothing, a string, an int or a boolean.
 */
package com.miroro.fora;

import java.io.File;

public interface BrowserView {
  boolean setFullscreen(boolean enabled);

  void setTitle(String title);

  void loadUrl(String url);

  void reload();

  void attachApp(ForaApp app);

  void hideKeyboard();

  /**
   * Takes script source as text. CommandRunnable passes calls such as "RESULTS();" and
   * "NEXT_RESULT();" through ForaApp's view.
   */
  void runScript(String script);

  void showMessage(String message);

  boolean showTextDialog(StringCallback callback, String caption, String text, String defaultValue);

  void showChoices(String[] options);

  void postToUi(Runnable runnable);

  void postDelayed(Runnable runnable, long delay);

  void saveFile(File file);

  String[] getLines();

  String getMemoryUsage();

  String getUserAgent();

  void copyText(String text);

  String getSelection();

  String encodeText(String text);

  void resume();

  String getCurrentUrl();

  void showToast(String toast);

  boolean isVisible();

  int getScrollPosition();

  void storeValue(String key, String value);

  String getSetting(String key, String defaultValue);

  void setKeepScreenOn(boolean keepScreenOn);

  int getVersionCode();


  interface StringCallback {
    void onResult(String v);
  }

  interface Callback {
    void onResult();
  }

  interface IntCallback {
    void onResult(int v);
  }

  interface BooleanCallback {
    void onResult(boolean v);
  }

}
