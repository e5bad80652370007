/*
 * Runs the dictionary's Android screen, made of an input field, a choice list, a web view and
 * toolbar buttons, and implements BrowserView so the ForaApp built in onCreate can drive them.
 * Typing, submits, button presses, web view links and alerts, and incoming intents go to the app
 * as requests or lookups. The app calls back through the BrowserView methods, many of which post
 * their work to the main thread through handler. The storage directory is read from shared
 * preferences once at creation; the storage dialogs rewrite that preference, and a restart through
 * reload is needed before it is used. The class also plays audio, opens files in viewer apps and
 * holds a wake lock.
 */
package com.miroro.fora.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.FileUtils;
import app.archive.StringTools;
import app.codec.TextCodec;
import app.text.TextPatterns;
import app.util.AppUtils;

import com.miroro.fora.BrowserView;
import com.miroro.fora.ForaApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ForaActivity extends Activity implements BrowserView {
    /**
     * Backs the "config" preferences file, which holds the "configDir" storage choice plus any key
     * written by storeValue and read by getSetting.
     */
    public SharedPreferences prefs;
    public PowerManager.WakeLock wakeLock = null;
    public MediaPlayer mediaPlayer = null;
    public ForaEditText editText = null;
    public ListView listView = null;
    public ForaWebView webView = null;
    public Handler handler;
    public ForaApp app;
    /**
     * Set when the clear button requests focus, so the focus listener shows the keyboard again
     * once focus actually arrives; the listener resets it when it uses it.
     */
    public boolean focusPending = false;
    /**
     * Makes the delayed replay of the launch intent in showToast("home") run at most once per
     * activity instance.
     */
    public boolean homeHandled = false;
    /**
     * The config directory captured in onCreate and passed to ForaApp. It is not reassigned, so
     * isStorageChanged compares it with the current preference to detect a pending change.
     */
    public File storageDir;

    @Override
    public void attachApp(ForaApp app) {

    }

    /**
     * Posted so that focus and the keyboard request run on the main thread; focus is requested
     * first because showKeyboard acts on editText.
     */
    @Override
    public void resume() {
        postToUi(new Runnable() {
            public void run() {
                editText.requestFocus();
                showKeyboard(ForaActivity.this, editText);
            }
        });
    }

    /**
     * When the saved preference now resolves to a different directory than the running app uses,
     * the message's callback calls reload, which ends the process so the next launch builds
     * ForaApp on the new directory. Otherwise only a plain notice is passed to app.showMessage.
     * The work is posted to the UI thread and skipped while app is null.
     */
    public final void triggerStorageSettingDialog() {
        postToUi(new Runnable() {
            public void run() {
                if (null == app) {
                    return;
                }
                if (isStorageChanged()) {
                    app.showMessage(new BrowserView.Callback() {
                        @Override
                        public void onResult() {
                            reload();
                        }
                    }, "Restart", "Restart is required. The app will exit now.");
                } else {
                    app.showMessage("Current storage setting");
                }
            }
        });
    }

    /**
     * Uses the theme-aware getDrawable overload from API 21 and the older single-argument one
     * below it.
     */
    public final Drawable getClearIcon() {
        if (Build.VERSION.SDK_INT >= 21) {
            return getResources().getDrawable(R.drawable.clear_input, null);
        } else {
            return getResources().getDrawable(R.drawable.clear_input);
        }
    }

    /**
     * Defaults to a ".fora" folder under getExternalStoragePath(). A saved "configDir" wins only
     * if isWritableDir accepts it; otherwise the default is used without notice.
     */
    public File getConfigDir() {
        File dir = new File(getExternalStoragePath(), ".fora");
        String path = prefs.getString("configDir", null);
        if (path != null) {
            File savedDir = new File(path);
            if (isWritableDir(savedDir)) {
                dir = savedDir;
            }
        }
        return dir;
    }

    /**
     * On API 29 and above, returns the first app-specific external files directory that is both
     * readable and writable. Below 29, or if no directory qualifies, returns the shared external
     * storage root.
     */
    public String getExternalStoragePath() {
        if (Build.VERSION.SDK_INT >= 29) {
            File[] dirs = getExternalFilesDirs(null);
            for (File dir : dirs) {
                if ((dir != null) && dir.canRead() && dir.canWrite()) {
                    return dir.getAbsolutePath();
                }
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Becomes true after a storage choice is saved in this process, because storageDir keeps the
     * value from onCreate while getConfigDir rereads the preference.
     */
    public boolean isStorageChanged() {
        return !storageDir.equals(getConfigDir());
    }

    /**
     * Checks the parent, not configDir itself, so a ".fora" that is not created yet still passes. A
     * null configDir throws inside the try and yields false.
     */
    public final boolean isWritableDir(File configDir) {
        boolean writable = false;
        try {
            File dir = configDir.getParentFile();
            if ((dir != null) && dir.canRead() && dir.canWrite()) {
                writable = true;
            }
        } catch (Exception e) {
            // ignore
        }
        return writable;
    }

    @Override
    public String encodeText(String text) {
        return TextCodec.parse(text).encode();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the viewer as a separate task.
     */
    public final void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * WebView calls must run on the main thread, so the script is posted; the null callback
     * discards the script's result.
     */
    @Override
    public void runScript(final String script) {
        postToUi(new Runnable() {
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Each step is wrapped on its own, so a failing stop() still lets release() run, and the field
     * is cleared either way.
     */
    public final void stopMediaPlayer() {
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
            } catch (Throwable ignore) {
                // Do nothing
            }
            // Released as well, so that its native player is freed at once.
            try {
                mediaPlayer.release();
            } catch (Throwable ignore) {
            }
            mediaPlayer = null;
        }
    }

    @Override
    public void reload() {
        // finish() alone would leave the process running. Killing the process makes the next
        // launch run onCreate again, which rereads the storage preference into storageDir.
        finish();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Saves the directory as "configDir" only when its parent is readable and writable (see
     * isWritableDir), so the folder itself need not exist yet. The choice takes effect only after
     * a restart, since onCreate reads it into storageDir once.
     */
    public void setStorageDir(File dir) {
        if (isWritableDir(dir)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != dir) {
                editor.putString("configDir", dir.getAbsolutePath());
            } else {
                editor.clear();
            }
            editor.apply();
        } else {
            // A rejected path leaves the preference unchanged.
            app.showMessage("Invalid storage directory.");
        }
    }

    @Override
    public void loadUrl(String url) {
        // Only the "setStorage" request is acted on; any other value is ignored.
        if ("setStorage".equals(url)) {
            showStorageInfo();
        }
    }

    /**
     * Lists usable external storage locations. On API 29 and above these are the full app-specific
     * directories. Below that, each usable app-specific directory is cut down to its storage root
     * by removing the primary directory's path under the external storage root. Returns null if
     * that computation throws.
     */
    @Override
    public String[] getLines() {
        if (Build.VERSION.SDK_INT >= 29) {
            File[] dirs = getExternalFilesDirs(null);
            ArrayList<String> results = new ArrayList<>(dirs.length);
            for (File dir : dirs) {
                if ((dir != null) && dir.canRead() && dir.canWrite()) {
                    results.add(dir.getAbsolutePath());
                }
            }
            String[] list = new String[results.size()];
            results.toArray(list);
            return list;
        }
        try {
            File currentDir = getExternalFilesDir(null);
            File[] dirs = getExternalFilesDirs(null);
            // relativeCurrent is the primary files directory below the storage root; for example,
            // "/Android/data/pkg/files" when the root is "/storage/emulated/0".
            String relativeCurrent = relativePath(Environment.getExternalStorageDirectory(), currentDir);
            ArrayList<String> results = new ArrayList<>(dirs.length);
            for (File dir : dirs) {
                if ((dir != null) && dir.canRead() && dir.canWrite()) {
                    String relative = relativePath(new File("/"), dir);
                    // For example, "/storage/sdcard1/Android/data/pkg/files" ends with
                    // relativeCurrent, so "/storage/sdcard1" is added; directories with a
                    // different tail are skipped.
                    if ((null != relative) && (null != relativeCurrent) && relative.endsWith(relativeCurrent)) {
                        results.add(relative.substring(0, relative.length() - relativeCurrent.length()));
                    }
                }
            }
            String[] list = new String[results.size()];
            results.toArray(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the Storage Info text from the usable app-specific directories and shows it with a
     * StorageSettingAction, which opens the choice dialog. The lists paths and labels are filled
     * together, so index i names the same directory in both, and StorageChoiceListener relies on
     * that index. Nothing happens while app is null.
     */
    public final void showStorageInfo() {
        if (null == app) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Recommended directories to store dictionary data are:\n");
        builder.append("\n");
        ArrayList<String> paths, labels;
        File[] dirs = getExternalFilesDirs(null);
        paths = new ArrayList<>(dirs.length);
        labels = new ArrayList<>(dirs.length);
        for (File externalDir : dirs) {
            if ((externalDir != null) && externalDir.canRead() && externalDir.canWrite()) {
                String path = externalDir.getAbsolutePath();
                paths.add(path);
                if (Build.VERSION.SDK_INT >= 21) {
                    String separator = File.separator;
                    // Splitting "/storage/emulated/0/Android/data/pkg/files" on "/" gives "",
                    // "storage", "emulated", and so on. The first three parts rebuild to
                    // "/storage/emulated", and since more parts follow, the label becomes
                    // "/storage/emulated/...".
                    ArrayList<String> parts = new ArrayList<>(Arrays.asList(path.split(separator)));
                    String[] subParts = new String[Math.min(3, parts.size())];
                    parts.subList(0, subParts.length).toArray(subParts);
                    String shortPath = resolvePath(new File(separator), subParts).getAbsolutePath();
                    if (parts.size() > 2) {
                        shortPath = shortPath + separator + "...";
                    }
                    // Emulated storage is labelled Internal and removable storage Removable.
                    // Anything else shows its full path, as does every entry below API 21, where
                    // these File-based checks are unavailable.
                    if (Environment.isExternalStorageEmulated(externalDir)) {
                        labels.add("Internal (" + shortPath + ")");
                    } else if (Environment.isExternalStorageRemovable(externalDir)) {
                        labels.add("Removable (" + shortPath + ")");
                    } else {
                        labels.add(path);
                    }
                } else {
                    labels.add(path);
                }
            }
        }
        String[] top = new String[paths.size()];
        paths.toArray(top);
        String[] strings = new String[labels.size()];
        labels.toArray(strings);

        if (strings.length != 0) {
            for (int i = 0; i < strings.length; i++) {
                builder.append(i + 1);
                builder.append(". ");
                builder.append(strings[i]);
                builder.append("\n");
                builder.append("(Full Path: ");
                // The full path shown is the ".fora" folder that choosing this entry would save.
                final File foraDir = new File(top[i], ".fora");
                builder.append(foraDir.getAbsolutePath());
                builder.append(")\n");
                builder.append("\n");
            }
        } else {
            builder.append("None.\n");
            builder.append("\n");
        }

        if (Build.VERSION.SDK_INT >= 29) {
            builder.append("Android 10+ require using one of those recommended directories. You may need to relocate previous configuration (if any) using a file manager.\n");
            builder.append("\n");
        }

        builder.append("Notes:\n");
        builder.append("\n");
        builder.append("1. Those recommended directories are deleted automatically when you uninstall the app (intentionally or unintentionally). You should make backups to avoid losing your dictionaries.\n");
        builder.append("\n");
        builder.append("2. After switching, profiles may need to be recreated using the 'Add to Profile' menu.");

        // The labels and paths arrays go to StorageSettingAction in the same order, which keeps
        // index i aligned for the later choice.
        app.showMessage(new StorageSettingAction(this, strings, top), "Storage Info", builder.toString());
    }

    @Override
    public int getScrollPosition() {
        return 2;
    }

    @Override
    public String getCurrentUrl() {
        return getExternalStoragePath();
    }

    @Override
    public void setTitle(final String s) {
        postToUi(new Runnable() {
            public void run() {
                // Changes the text only when it differs, because setText fires the TextWatcher
                // that sends "InputChange" to the app; after a change, the cursor is moved to the
                // end.
                if (!editText.getText().toString().equals(s)) {
                    editText.setText(s);
                    editText.setSelection(s.length());
                }
            }
        });
    }

    @Override
    public String getMemoryUsage() {
        // A garbage collection is requested first so that collectable objects are less likely to
        // be counted. Used heap is total minus free; for example, 64 MB total and 40 MB free gives
        // 24 MB for AppUtils.formatMegabytes.
        System.gc();
        final long totalMemory = Runtime.getRuntime().totalMemory();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        return AppUtils.formatMegabytes(totalMemory - freeMemory);
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public boolean setFullscreen(boolean fullscreen) {
        // True makes the choice list and its separator visible, and false removes both from the
        // layout; the method always returns true.
        listView.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        findViewById(R.id.separator).setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public void hideKeyboard() {
        // Posted so it also works when called off the main thread; it hands editText to the static
        // helper.
        postToUi(new Runnable() {
            public void run() {
                hideKeyboard(ForaActivity.this, editText);
            }
        });
    }

    /**
     * Rows use editText's current text color on white, which the adapter may swap for contrast. A
     * tap first submits the row text as an "InputSubmit" request and then reports the index
     * through selectChoice; taps while app is null are dropped.
     */
    @Override
    public void showChoices(final String[] s) {
        listView.setBackgroundColor(Color.WHITE);
        listView.setCacheColorHint(Color.WHITE);
        listView.setAdapter(new TextListAdapter(this, s, editText.getCurrentTextColor(), Color.WHITE));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (app != null) {
                    app.handleWebRequest("InputSubmit" + s[i]);
                    app.selectChoice(i);
                }
            }
        });
    }

    @Override
    public void postToUi(Runnable runnable) {
        // handler is bound to the main looper in onCreate, so any thread can queue UI work here
        // once onCreate has run.
        handler.post(runnable);
    }

    @Override
    public boolean showTextDialog(final BrowserView.StringCallback callback, final String title,
                                  final String message, final String text) {
        // Shows a single-line input dialog on the main thread and returns true at once; the result
        // arrives later through callback. Cancel gives null and OK gives the trimmed text. If
        // building the dialog throws, the error is only printed and the callback is not called.
        postToUi(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForaActivity.this);
                    if (title != null) {
                        builder.setTitle(title);
                    }
                    if (message != null) {
                        builder.setMessage(message);
                    }
                    final EditText input = new EditText(ForaActivity.this);
                    input.setSingleLine(true);
                    if (text != null) {
                        input.setText(text);
                        input.setSelection(text.length());
                    }
                    builder.setView(input);
                    // Below API 21 the positive and negative buttons swap roles
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                callback.onResult(null);
                            }
                        });
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                callback.onResult(input.getText().toString().trim());
                            }
                        });
                    } else {
                        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                callback.onResult(null);
                            }
                        });
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                callback.onResult(input.getText().toString().trim());
                            }
                        });
                    }
                    AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(ForaActivity.this);
                    dialog.show();
                    // Posted again so that focus and the keyboard are requested only after the
                    // current task, including dialog.show(), has finished.
                    postToUi(new Runnable() {
                        public void run() {
                            input.requestFocus();
                            showKeyboard(ForaActivity.this, input);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != app) {
            app.onConfigChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        {
            // Creates ".fora" and "Documents" in every readable, writable app-specific external
            // directory, so each listed storage choice already has its folders; failures are only
            // logged.
            File[] dirs = getExternalFilesDirs(null);
            for (File dir : dirs) {
                if ((dir != null) && dir.canRead() && dir.canWrite()) {
                    File foraDir = new File(dir, ".fora");
                    if (!foraDir.isDirectory()) {
                        boolean result = foraDir.mkdirs();
                        if (!result) {
                            System.err.println("mkdirs() failed: " + foraDir.getAbsolutePath());
                        }
                    }
                    final File documentsDir = new File(dir, "Documents");
                    if (!documentsDir.isDirectory()) {
                        final boolean result = documentsDir.mkdirs();
                        if (!result) {
                            System.err.println("mkdirs() failed: " + documentsDir.getAbsolutePath());
                        }
                    }
                }
            }
        }
        setContentView(R.layout.main);

        editText = findViewById(R.id.editText);

        final ForaButton button = findViewById(R.id.button);

        webView = findViewById(R.id.webView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        listView = findViewById(R.id.listView);

        // Read only once; later storage changes are detected by isStorageChanged and need a
        // restart.
        storageDir = getConfigDir();
        app = new ForaApp(storageDir.getAbsolutePath(), this);

        webView.setWebChromeClient(new WebChromeClient() {
            // Page script talks to the app through alert(): the message becomes a request, and
            // calling confirm() and returning true stops the alert dialog from appearing.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                app.handleWebRequest(message);
                result.confirm();
                return true;
            }
        });

        // API 24 added the WebResourceRequest overload, and below it only the String variant is
        // called. In both cases, a true result from handleWebRequest stops the WebView from
        // loading the URL itself.
        if (Build.VERSION.SDK_INT >= 24) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return app.handleWebRequest(request.getUrl().toString());
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return app.handleWebRequest(url);
                }
            });
        }

        // A change in the web view's size is reported to the app the same way as a configuration
        // change.
        webView.setResizeListener(new ForaWebView.ResizeListener() {
            @Override
            public void onResize(View v) {
                app.onConfigChanged();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Every edit reaches the app as "InputChange" followed by the full text, including
            // programmatic setText calls such as those from setTitle and the clear button.
            public void afterTextChanged(Editable editable) {
                app.handleWebRequest("InputChange" + editText.getText().toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView arg0, int actionID, KeyEvent key) {
                // The Enter key reports IME_NULL and the keyboard's search action reports
                // IME_ACTION_SEARCH. Both submit the full text as "InputSubmit" and consume the
                // event; other actions get default handling.
                switch (actionID) {
                    // Handle pressing "Enter" key here
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_SEARCH:
                        app.handleWebRequest("InputSubmit" + editText.getText().toString());
                        return true;
                }
                return false;
            }
        });

        // Covers a clear-button focus request that completes later: the keyboard is shown once, on
        // that focus gain.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && focusPending) {
                    focusPending = false;
                    showKeyboard(ForaActivity.this, editText);
                }
            }
        });

        // After the clear button empties the field, focus returns to it and the keyboard is shown;
        // focusPending repeats the keyboard request if focus arrives later.
        setupClearButton(editText, getClearIcon(), new Runnable() {
                    public void run() {
                        focusPending = true;
                        editText.requestFocus();
                        showKeyboard(ForaActivity.this, editText);
                    }
        });

        // Sends key code 0 with false on press and with true on release. Returning false leaves
        // the button's normal touch handling in place.
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    button.performClick();
                    app.sendKey(0, false);
                }
                if (me.getAction() == MotionEvent.ACTION_UP) {
                    button.performClick();
                    app.sendKey(0, true);
                }
                return false;
            }
        });

        // NO_SUGGESTIONS turns off keyboard suggestions for this field.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // buttons[i] and codes[i] pair by index, so tb0 sends 1 and so on up to tb4, which sends
        // 5; each uses the same press and release pattern as the main button.
        int[] buttons = new int[]{R.id.tb0, R.id.tb1, R.id.tb2, R.id.tb3, R.id.tb4};
        final int[] codes = new int[]{1, 2, 3, 4, 5};

        for (int i = 0; i < buttons.length; i++) {
            final ForaButton toolbarButton = findViewById(buttons[i]);
            final int index = i;
            toolbarButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent me) {
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        toolbarButton.performClick();
                        app.sendKey(codes[index], false);
                    }
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        toolbarButton.performClick();
                        app.sendKey(codes[index], true);
                    }
                    return false;
                }
            });
        }

        // A launch carrying a search, a share, the LOOKUP action or a HEADWORD extra keeps the
        // soft keyboard hidden. The intent itself is acted on only through onNewIntent, which
        // showToast("home") calls with it.
        Intent intent = getIntent();
        if ((intent != null)
                && (Intent.ACTION_SEARCH.equals(intent.getAction())
                || Intent.ACTION_SEND.equals(intent.getAction())
                || "com.miroro.fora.action.LOOKUP".equals(intent.getAction())
                || (intent.getStringExtra("HEADWORD") != null)
        )) {
            setSoftInputHidden(this);
        }

        // The runtime storage permission applies from API 23 through 28. The request is made only
        // from the message callback, and onRequestPermissionsResult forwards its outcome to the
        // app.
        if (Build.VERSION.SDK_INT < 29) {
            if ((Build.VERSION.SDK_INT >= 23)
                    && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                app.showMessage(new BrowserView.Callback() {
                    @Override
                    public void onResult() {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }, "Storage Permission",
                        "The app requires Storage permission to store dictionary files. " +
                                "Please grant it and restart the app.");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown errors are printed rather than thrown, so destruction still completes.
        try {
            if (app != null) {
                app.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back is consumed when the app handles it; otherwise, as for every other key, the default
        // Activity handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((app != null) && app.handleBack()) {
                result = true;
            }
        }

        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (null != app) {
            app.trimMemory();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Turns incoming intents into lookups: search uses the QUERY extra, share extracts text,
        // and the LOOKUP action uses the HEADWORD extra. A null intent, or a null app, does
        // nothing.
        if ((app != null) && (intent != null)) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                app.lookup(intent.getStringExtra(SearchManager.QUERY));
            }
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Shared text is taken from the first of these that is present: EXTRA_TEXT as a
                // String, then as a CharSequence, then EXTRA_HTML_TEXT in the same two forms.
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (null == text) {
                    CharSequence query = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (null != query) {
                        text = query.toString();
                    }
                }
                if (null == text) {
                    text = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
                }
                if (null == text) {
                    CharSequence query = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
                    if (null != query) {
                        text = query.toString();
                    }
                }
                // Text matching TextPatterns.CONVERTIBLE is rewritten by StringTools.convertText
                // before the lookup; blank text is not looked up.
                if (null != text) {
                    if (TextPatterns.CONVERTIBLE.matcher(text).find()) {
                        text = StringTools.convertText(text);
                    }
                }
                if ((null != text) && (text.trim().length() != 0)) {
                    app.lookup(text);
                }
            }
            if ("com.miroro.fora.action.LOOKUP".equals(intent.getAction())) {
                app.lookup(intent.getStringExtra("HEADWORD"));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (app != null) {
            app.pauseApp();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the system options menu from being shown, and the menu request is
        // handed to app.prepareMenu instead.
        super.onPrepareOptionsMenu(menu);
        if (app != null) {
            app.prepareMenu();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != app) {
            app.onPermissionsResult();
        }
    }

    @Override
    public void saveFile(File file) {
        // Audio files, judged by file name, play in an internal MediaPlayer; any other file goes
        // to a viewer app through ACTION_VIEW. The path is lower-cased with a fixed locale only
        // for these name checks, and the file itself is opened by its real path.
        final String path = file.getAbsolutePath().toLowerCase(Locale.ENGLISH);
        if (FileUtils.isAudioFileName(path)) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    app.showMessage("Failed to play audio.");
                }
            };
            try {
                stopMediaPlayer();
                // The new player is stored in mediaPlayer before setup, so stopMediaPlayer reaches
                // this player whether it is called from the catch below or later.
                final MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                // Releases this particular player on the main thread; both the error and the
                // completion listeners use it.
                final Runnable release = new Runnable() {
                    public void run() {
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    player.release();
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    }
                };
                player.setDataSource(file.getAbsolutePath());
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        runnable.run();
                        release.run();
                        return true;
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        release.run();
                    }
                });
                // prepare() blocks until the player is ready and throws on failure, which leads to
                // the catch below.
                player.prepare();
                player.start();
            } catch (Exception e) {
                runnable.run();
                System.err.println(e.toString());
                // The new player that could not play is released.
                stopMediaPlayer();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Keeps the viewer out of the recent-apps list.
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setData(Uri.fromFile(file));
                // The MIME type is chosen by extension. The checks cover separate extensions, so
                // at most one applies, and an unknown extension leaves only the data URI for the
                // system to match.
                if (path.endsWith(".png")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/png");
                }
                if (path.endsWith(".tif") || path.endsWith(".tiff")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/tiff");
                }
                if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
                }
                if (path.endsWith(".gif")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/gif");
                }
                if (path.endsWith(".bmp")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/x-ms-bmp");
                }
                if (path.endsWith(".pcx") || path.endsWith(".dcx")) {
                    intent.setDataAndType(Uri.fromFile(file), "image/x-pcx");
                }
                if (path.endsWith(".avi")) {
                    intent.setDataAndType(Uri.fromFile(file), "video/avi");
                }
                if (path.endsWith(".mpg") || path.endsWith(".mpeg")) {
                    intent.setDataAndType(Uri.fromFile(file), "video/mpeg");
                }
                if (path.endsWith(".mp4")) {
                    intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                }
                if (path.endsWith(".ogv")) {
                    intent.setDataAndType(Uri.fromFile(file), "video/ogg");
                }
                // Any failure here, including having no matching viewer, ends in the "Error
                // viewing file." message.
                startActivity(intent);
            } catch (Exception e) {
                System.err.println(e.toString());
                app.showMessage("Error viewing file.");
            }
        }
    }

    @Override
    public void showMessage(final String s) {
        postToUi(new Runnable() {
            public void run() {
                // Shows s as a page in the web view with ForaApp.baseUrl() as its base, so
                // relative links and resources in it resolve against that base; a null MIME type
                // defaults to HTML.
                webView.loadDataWithBaseURL(ForaApp.baseUrl(), s, null, null, null);
            }
        });
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void copyText(String s) {
        try {
            // Opens s as a URI in a viewer app; parse or start failures are only printed.
            openUri(Uri.parse(s));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSelection() {
        // Returns the platform release and the device model in one line.
        return "Android v" + Build.VERSION.RELEASE + " on " + Build.MODEL;
    }

    @Override
    public boolean isVisible() {
        return isLargeScreen(this);
    }

    @Override
    public String getSetting(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void showToast(final String message) {
        // Only "home" does anything: it focuses the input and stops audio, and 100 ms later it
        // replays the launch intent through onNewIntent, once. Because of setIntent(null), any
        // later getIntent() returns null, which onNewIntent ignores.
        postToUi(new Runnable() {
            @Override
            public void run() {
                if ("home".equals(message)) {
                    if (null != editText) {
                        editText.requestFocus();
                    }
                    postDelayed(new Runnable() {
                        public void run() {
                            if (!homeHandled) {
                                onNewIntent(getIntent());
                                setIntent(null);
                                homeHandled = true;
                            }
                        }
                    }, 100);
                    stopAudioStatic(ForaActivity.this);
                }
            }
        });
    }

    @Override
    public void setKeepScreenOn(final boolean on) {
        // Holds at most one partial wake lock, which keeps the CPU running, and repeated true
        // calls keep the existing lock. The acquire timeout is 1000*60*60*24 = 86,400,000 ms, so
        // the system drops the lock after 24 hours even without a false call.
        postToUi(new Runnable() {
            public void run() {
                try {
                    if (on) {
                        if (wakeLock == null) {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (null != pm) {
                                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fora Dictionary Pro Progress");
                                wakeLock.acquire(1000 * 60 * 60 * 24);
                            }
                        }
                    } else {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void storeValue(String key, String value) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // getSetting sees the value immediately.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public int getVersionCode() {
        return (Build.VERSION.SDK_INT >= 21) ? 0 : 2;
    }

    /**
     * Static accessors expose the fields and instance methods to other classes; the setters return
     * the value they assign.
     */
    public static ForaApp getApp(ForaActivity a) {
        return a.app;
    }

    public static ForaEditText getEditText(ForaActivity a) {
        return a.editText;
    }

    public static boolean isFocusPending(ForaActivity a) {
        return a.focusPending;
    }

    public static boolean setFocusPending(ForaActivity a, boolean b) {
        return a.focusPending = b;
    }

    public static void triggerStorageSettingDialog(ForaActivity a) {
        a.triggerStorageSettingDialog();
    }

    public static ForaWebView getWebView(ForaActivity a) {
        return a.webView;
    }

    public static PowerManager.WakeLock getWakeLock(ForaActivity a) {
        return a.wakeLock;
    }

    public static PowerManager.WakeLock setWakeLock(ForaActivity a, PowerManager.WakeLock l) {
        return a.wakeLock = l;
    }

    public static boolean isHomeHandled(ForaActivity a) {
        return a.homeHandled;
    }

    public static boolean setHomeHandled(ForaActivity a, boolean b) {
        return a.homeHandled = b;
    }

    public static void stopAudioStatic(ForaActivity a) {
        a.stopMediaPlayer();
    }

    public static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout. The size constants rise from small to
        // extra-large, so >= LARGE accepts large and extra-large layouts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows icon at the right end of editText whenever the field holds text, and makes taps on
     * that area clear it. The bounds are set first because setCompoundDrawables uses a drawable's
     * existing bounds.
     */
    public static void setupClearButton(final ForaEditText editText, final Drawable icon, final Runnable onClear) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        final Runnable clear = new Runnable() {
            public void run() {
                // The right-hand slot (index 2) gets the icon only for non-empty text. This runs
                // once now, again after each clear and after every edit.
                editText.setCompoundDrawables(null, null, editText.getText().toString().equals("") ? null : icon, null);
            }
        };

        clear.run();

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The icon zone is the strip to the right of width - paddingRight - iconWidth; for
                // example, 600 - 16 - 48 = 536, so touches at x > 536 hit it. Every touch there is
                // consumed, which keeps the cursor from moving, and only ACTION_UP clears the
                // text.
                if ((editText.getCompoundDrawables()[2] != null)
                        && (event.getX() > editText.getWidth()
                        - editText.getPaddingRight() - icon.getIntrinsicWidth())) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            editText.performClick();
                            // setText("") fires every TextWatcher on the field, so the icon
                            // watcher hides the icon and any request-sending watcher reports the
                            // empty text.
                            editText.setText("");
                            if (null != onClear) {
                                onClear.run();
                            }
                            clear.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                clear.run();
            }
        });
    }

    public static void setSoftInputHidden(Activity activity) {
        try {
            // ALWAYS_HIDDEN keeps the keyboard from appearing when the window gains focus; any
            // failure is ignored.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks child upward, adding each name to the front, until it equals parent. For example,
     * parent "/storage/emulated/0" and child "/storage/emulated/0/Android/data" give
     * "/Android/data". Equal files give "/", and a parent not found among child's ancestors gives
     * null.
     */
    public static String relativePath(File parent, File child) {
        StringBuilder result = new StringBuilder();
        while (!parent.equals(child)) {
            result.insert(0, "/" + child.getName());
            child = child.getParentFile();
            if (child == null) {
                return null;
            }
        }
        String str = result.toString();
        if (!str.startsWith("/")) {
            str = "/" + str;
        }
        return str;
    }

    /**
     * Appends the names one by one. An empty name leaves the path unchanged, so the leading ""
     * from splitting an absolute path has no effect.
     */
    public static File resolvePath(File parent, String[] names) {
        File result = parent;
        for (String name : names) {
            result = new File(result, name);
        }
        return result;
    }

    /**
     * Uses the view's window token to hide the keyboard; any exception is ignored.
     */
    public static void hideKeyboard(Activity context, View view) {
        try {
            Object service = context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (null != service) {
                ((InputMethodManager) service).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callers in this class give focus to the view before calling this; any exception is ignored.
     */
    public static void showKeyboard(Activity context, View view) {
        try {
            Object service = context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (null != service) {
                ((InputMethodManager) service).showSoftInput(view, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A plain string adapter whose item ids are the positions. getView inflates R.layout.list_item
     * on each call and casts it, so that layout's root must be a TextView.
     */
    public static class TextListAdapter extends BaseAdapter {
        public String[] items;
        public int textColor;
        public int backgroundColor;
        public Context context;

        public TextListAdapter(Context context, final String[] items, final int textColor, final int backgroundColor) {
            this.context = context;
            this.items = items;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            View result = inflater.inflate(R.layout.list_item, parent, false);
            TextView textView = (TextView) result;
            textView.setTextColor(textColor);
            textView.setText((String) getItem(position));
            // Runs after setTextColor, so on very light or very dark backgrounds the contrast
            // color replaces textColor.
            setTextColorForBackground(textView, backgroundColor);
            return result;
        }
    }

    public static void setTextColorForBackground(TextView textView, int backColor) {
        // Brightness Y weights red, green and blue by 299, 587 and 114 per thousand, giving a
        // value from 0 to 255. Y <= 25 forces white text, Y >= 230 forces black, and anything in
        // between keeps the current color; for example, white (255,255,255) gives Y = 255 and so
        // black text.
        double Y = (Color.red(backColor) * 299.0F + Color.green(backColor) * 587.0F + Color.blue(backColor) * 114.0F) / 1000.0F;
        if (Y <= 25.0) {
            textView.setTextColor(Color.WHITE);
        }
        if (230.0 <= Y) {
            textView.setTextColor(Color.BLACK);
        }
    }
}
