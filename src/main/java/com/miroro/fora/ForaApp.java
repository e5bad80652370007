/*
 * Holds all UI state in fields and rebuilds the whole HTML page on every change: render assembles
 * the note, progress box, dialogs, popup, hidden results list and content, and browser.showMessage
 * loads the result. Requests arrive as URL-like strings in handleWebRequest and are run by
 * CommandRunnable; engine callbacks post their state changes to the UI thread through runOnUi
 * before touching fields. Dialogs wait in four queues, and a set callback field marks the head of
 * its queue as showing. The properties form is the one place an engine thread blocks:
 * openDictionary waits on a FlagMonitor until applyProperties or cancelProperties answers.
 */
package com.miroro.fora;

import android.text.Html;
import android.util.Base64;

import app.archive.ArchiveTools;
import app.archive.FileUtils;
import app.archive.LocaleList;
import app.core.HtmlBuilder;
import app.core.VersionInfo;
import app.dictionary.HistoryTable;
import app.dictionary2.DictionaryData;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.LookupServer;
import app.dictionary2.SearchResult;
import app.dictionary2.Settings;
import app.formatter.DslConverter;
import app.events.DescriptionListener;
import app.listener.FullTextListener;
import app.search.FullSearchParams;
import app.search.FullTextParams;
import app.search.SearchParams;
import app.sync.FlagMonitor;
import app.util.EventLogger;
import app.util.NoOpLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dictzip.DictZipCodec;
import zip.IndexedZipFile;

/**
 * The app's hub, made by ForaActivity. It owns the dictionary engine (a LookupServer on the data
 * folder under the storage folder), answers the page's requests (CommandRunnable) and keeps in
 * Java what the page shows: the content, results, dialogs, progress and notes. Every change loads
 * the whole page again through BrowserView.showMessage. Page controls are links whose href is
 * the request; the page script holds only the functions the code calls.
 */
public class ForaApp {

    /**
     * Whether pages use the wide layout while the settings do not say.
     */
    public static boolean defaultWideLayout = false;

    /**
     * The folder pages resolve relative references against.
     */
    private static String baseDir = "/";

    /**
     * The main menu; MainMenuListener acts on these labels.
     */
    public static final String[] MENU_LABELS = {"Import Dictionary", "Export Dictionary", "Add to Profile",
            "Add All to Profile", "New Profile", "Delete Profile", "Switch Profile", "Show Size", "Statistics",
            "Change Storage", "Split File", "Delete File"};

    /**
     * The id of the element that holds content, and the only view name that setViewContent and
     * appendViewContent accept.
     */
    private static final String RESULT_VIEW = "content";
    /**
     * History entries per page; one more than this is loaded to tell whether a Next link is
     * needed.
     */
    private static final int HISTORY_PAGE_SIZE = 20;
    /**
     * DOTALL lets a tag's text span lines, and the reluctant .*? stops at the first closing tag,
     * so two hyperlinks on one line stay separate.
     */
    private static final Pattern HYPERLINK = Pattern.compile("<hyperlink>(.*?)</hyperlink>", Pattern.DOTALL);
    private static final Pattern MULTIMEDIA = Pattern.compile("<multimedia>(.*?)</multimedia>", Pattern.DOTALL);
    /**
     * Only the first dictId attribute in an article's HTML is used; the optional minus sign admits
     * negative ids such as -1.
     */
    private static final Pattern DICT_ID = Pattern.compile("dictId=\"(-?\\d+)\"");

    /**
     * Built on first use by the synchronized getters and kept for the life of the process.
     */
    private static LocaleList localeList = null;
    private static String[] encodingNames = null;

    /**
     * send raises an alert carrying the request, and encode64 writes base64 of the UTF-8 bytes
     * that decode reads back. NEXT_RESULT steps R through the div[dictId] elements modulo their
     * count, so with 3 results it visits 0, 1, 2, then 0 again. Because every render loads the
     * page afresh, R starts again from -1 after each change.
     */
    private static final String SCRIPT = "function send(s){alert(s);}"
            + "function $(id){return document.getElementById(id);}"
            + "function encode64(s){return btoa(unescape(encodeURIComponent(s)));}"
            + "function KEYBOARD_ON(){window.scrollTo(0,0);}"
            + "function RESULTS(){var r=$('results');if(r)r.style.display=(r.style.display=='none')?'block':'none';}"
            + "var R=-1;function NEXT_RESULT(){var d=document.querySelectorAll('div[dictId]');"
            + "if(d.length){R=(R+1)%d.length;d[R].scrollIntoView();}}"
            + "function HIDE_PROGRESS(){var p=$('progress');if(p)p.style.display='none';}";

    /** Chooses a file; null when the choice is cancelled. */
    public interface FileSelectionListener {
        void onFileSelected(File f);
    }

    /** A colour slot of the page: its CSS key, its menu label and its value ("" is the default). */
    public static class ColorSetting {
        public final String key;
        public final String label;
        /**
         * An empty value means the slot follows the theme; css overrides a theme colour only with
         * a non-empty value.
         */
        public String value = "";

        public ColorSetting(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    /** A named colour offered for every slot. */
    public static class ColorPreset {
        public final String name;
        public final String value;

        public ColorPreset(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The name of the preset with this value, else the value itself. */
        public static String findName(ColorPreset[] presets, String value) {
            for (ColorPreset preset : presets) {
                if (preset.value.equalsIgnoreCase(value)) {
                    return preset.name;
                }
            }
            return value;
        }
    }

    /** A set of colours, {key, value} pairs, chosen at once. */
    public static class ColorTheme {
        public final String name;
        public final String[][] colors;

        public ColorTheme(String name, String[][] colors) {
            this.name = name;
            this.colors = colors;
        }
    }

    /** What a full-text search found, as FullTextListener.onResults gives it. */
    public static class FullTextResults {
        public final String query;
        public final String matchText;
        public final String abstractText;
        public final String[] summaries;
        public final String[] sortedKeys;

        FullTextResults(String query, String matchText, String abstractText, String[] summaries, String[] sortedKeys) {
            this.query = query;
            this.matchText = matchText;
            this.abstractText = abstractText;
            this.summaries = summaries;
            this.sortedKeys = sortedKeys;
        }
    }

    /** One queued dialog: its callback and what it shows. */
    private static class Dialog {
        /**
         * Cast in showNext to the callback type of the queue the dialog sits in.
         */
        final Object callback;
        final String title;
        /**
         * For a choice dialog this holds the label of the cancel link, with null meaning "Cancel".
         */
        final String message;
        /**
         * The choices of a choice dialog, or for an input dialog a one-element array holding the
         * default text.
         */
        final String[] items;

        Dialog(Object callback, String title, String message, String[] items) {
            this.callback = callback;
            this.title = title;
            this.message = message;
            this.items = items;
        }
    }

    /**
     * The keys must match those of the themes and of the colors.get calls in css, or a value here
     * is never applied.
     */
    public final ColorSetting[] colorSettings = {
            new ColorSetting("background", "Background"), new ColorSetting("text", "Text"),
            new ColorSetting("link", "Links"), new ColorSetting("title", "Headwords"),
            new ColorSetting("highlight", "Highlight"), new ColorSetting("border", "Borders")};
    public final ColorPreset[] colorPresets = {
            new ColorPreset("White", "#FFFFFF"), new ColorPreset("Black", "#000000"),
            new ColorPreset("Grey", "#808080"), new ColorPreset("Cream", "#FFF8E7"),
            new ColorPreset("Brown", "#5B4636"), new ColorPreset("Navy", "#000080"),
            new ColorPreset("Blue", "#1E5AC8"), new ColorPreset("Light Blue", "#8AB4F8"),
            new ColorPreset("Dark Red", "#8B0000"), new ColorPreset("Green", "#1B7F3A"),
            new ColorPreset("Yellow", "#FFF59D"), new ColorPreset("Dark Grey", "#202124")};
    /**
     * css uses index 1 in night mode and index 0 otherwise, so the order of the first two themes
     * matters.
     */
    public final ColorTheme[] colorThemes = {
            new ColorTheme("Classic", new String[][]{{"background", "#FFFFFF"}, {"text", "#000000"},
                    {"link", "#1E5AC8"}, {"title", "#8B0000"}, {"highlight", "#FFF59D"}, {"border", "#808080"}}),
            new ColorTheme("Night", new String[][]{{"background", "#202124"}, {"text", "#E8EAED"},
                    {"link", "#8AB4F8"}, {"title", "#FFF59D"}, {"highlight", "#5B4636"}, {"border", "#808080"}}),
            new ColorTheme("Sepia", new String[][]{{"background", "#FFF8E7"}, {"text", "#5B4636"},
                    {"link", "#000080"}, {"title", "#8B0000"}, {"highlight", "#FFF59D"}, {"border", "#5B4636"}})};

    private final BrowserView browser;
    private final Engine engine;
    private final File historyFile;
    /**
     * The source of operation ids; nextOperationId is synchronized around it.
     */
    private final Random random = new Random();

    /**
     * Replaced whole by Engine.saveSettings; the defaults hold until the first save arrives.
     */
    private Settings settings = new Settings(new Properties());
    /**
     * The engine's published state; null until publishState first runs, which showHome and
     * showSplash treat as having no dictionaries.
     */
    private DictionaryData libraryInfo = null;

    // Query and gestures
    private String queryText = "";
    private String lastQuery = null;
    private String pendingQuery = null;
    /**
     * Nonzero while a DelayedSearchTask may still fire for it; lookup sets it to 0 so that a
     * pending task does nothing.
     */
    private long searchToken = 0;
    private long tapToken = 0;
    private long lastPressTime = 0;
    private boolean busy = false;

    // Lookup results
    private final ArrayList<SearchResult> entries = new ArrayList<>();
    /**
     * Each row is {anchor id, label, CSS class}, where the class is empty until refreshEntries
     * marks a row "selected".
     */
    private final ArrayList<String[]> resultRows = new ArrayList<>();
    /**
     * volatile so that a read from another thread sees the id of the latest lookup.
     */
    private volatile long currentOperationId = 0;
    /**
     * Every access locks this set itself, since operations can start and finish off the UI thread.
     */
    private final HashSet<Long> runningOperations = new HashSet<>();
    private int progressDone = 0;
    private int progressTotal = 0;
    /**
     * The boxed id of the dictionary whose page is showing, or null.
     */
    private Object currentDictionary = null;

    // History
    private final ArrayList<HistoryTable.HistoryEntry> history = new ArrayList<>();
    /**
     * The index in history of the word showing, or -1 when there is none.
     */
    private int historyIndex = -1;
    /**
     * The history page showing, or -1 when the history page is not showing; renderHistory does
     * nothing at -1.
     */
    private int historyPage = -1;

    // Popup lookups
    private final Map<Long, Long> popupSearches = Collections.synchronizedMap(new HashMap<Long, Long>());
    private boolean popupOpen = false;
    /**
     * The number that followed popupLookupAction in the last popup request, sent back with
     * popupCancelAction when the popup's Close is tapped.
     */
    private String popupTextId = null;
    private String popupHtml = null;
    private final ArrayList<String[]> popupRows = new ArrayList<>();
    /**
     * One counter shared by popup request numbers and image element ids, so no two decorated
     * elements get the same number during a run.
     */
    private long nextTextId = 0;

    // Full-text search
    private String fullTextQuery = null;
    private boolean fullTextSearch = false;
    private FullTextResults fullTextResults = null;
    /**
     * Doubles on each loadMore while a full-text search shows: 100, 200, 400.
     */
    private int fullTextLimit = 100;

    // Page
    private String content = "";
    private String toast = null;
    /**
     * Each entry is {request, element id, ...}; render sends the request again on every page load
     * while any listed element is still empty.
     */
    private final ArrayList<String[]> resourceRequests = new ArrayList<>();
    private String progressMessage = null;
    /**
     * -1 hides the percentage.
     */
    private int progressLevel = -1;
    private boolean progressVisible = false;
    /**
     * Runs when the progress box's Cancel is tapped; the Cancel link is shown only while this is
     * set.
     */
    private Runnable cancelAction = null;

    // Dialogs: the head of each queue is the one showing while its callback is set
    private final ArrayList<Dialog> messageQueue = new ArrayList<>();
    private final ArrayList<Dialog> confirmQueue = new ArrayList<>();
    private final ArrayList<Dialog> choiceQueue = new ArrayList<>();
    private final ArrayList<Dialog> inputQueue = new ArrayList<>();
    private BrowserView.Callback closeCallback = null;
    private BrowserView.BooleanCallback confirmCallback = null;
    private BrowserView.IntCallback choiceCallback = null;
    private BrowserView.StringCallback inputCallback = null;

    // Files and properties
    private final ArrayList<File> pendingFiles = new ArrayList<>();
    private String lastError = null;
    /**
     * Guards propertiesRequest, propertiesMonitor and propertiesResult between the blocked engine
     * thread and the UI thread.
     */
    private final Object propertiesLock = new Object();
    /**
     * Counts the forms opened; an answer carrying an older number is ignored.
     */
    private int propertiesRequest = 0;
    private FlagMonitor propertiesMonitor = null;
    private DictionaryOptions propertiesResult = null;
    /**
     * The content shown before the properties form opened; non-null marks the form as showing.
     */
    private String contentBeforeProperties = null;
    private Runnable propertiesRenderer = null;

    /**
     * The LookupServer of the app: it keeps its settings and profiles in the browser's stored
     * values and reports to the page.
     */
    private class Engine extends LookupServer {
        Engine(String dataDir) {
            super(dataDir);
        }

        @Override
        public void saveSettings(final Settings s) {
            // The new settings are stored and the page rebuilt on the UI thread, so css and the
            // flags read them there.
            runOnUi(new Runnable() {
                public void run() {
                    settings = s;
                    render();
                }
            });
        }

        @Override
        public void saveProperty(String key, String value) {
            // Stored through the browser, in the same store that loadColors and saveColors use.
            browser.storeValue(key, value);
        }

        @Override
        public String getProperty(String k, String dv) {
            // dv is what comes back when nothing is stored under k.
            return browser.getSetting(k, dv);
        }

        @Override
        public void publishState(final DictionaryData d) {
            runOnUi(new Runnable() {
                public void run() {
                    libraryInfo = d;
                    // Home is redrawn only when nothing is showing yet or home already is, so a
                    // new state never replaces an article or another page.
                    if (content.length() == 0 || isHomeShowing()) {
                        showHome();
                    }
                }
            });
        }

        @Override
        public void showError(String message) {
            ForaApp.this.showMessage(null, "Error", message);
        }

        @Override
        public void showMessage(String message) {
            ForaApp.this.showMessage(message);
        }

        @Override
        public int getFlags() {
            // Only the flag value 1 is ever set, and only when the dictionary name goes on top.
            return settings.nameOnTop ? 1 : 0;
        }

        @Override
        public DictionaryOptions openDictionary(File f, boolean pickEncoding, String name, String description,
                                                String fromLanguage, String toLanguage, boolean editing) {
            FlagMonitor monitor = new FlagMonitor(false);
            int request;
            // A new request number makes answers to older forms no-ops in applyProperties, and the
            // old result is cleared so it cannot be returned for this form.
            synchronized (propertiesLock) {
                request = ++propertiesRequest;
                propertiesMonitor = monitor;
                propertiesResult = null;
            }
            runOnUi(new ShowPropertiesTask(ForaApp.this, pickEncoding, request, name, f, description, fromLanguage,
                    toLanguage, editing));
            // The form's answer (applyProperties or cancelProperties) sets the flag.
            while (monitor.isClear()) {
                // Polls with a one-second wait, blocking this thread until an answer sets the
                // flag; called on the UI thread it would wait forever, since the form it posted
                // could never show.
                monitor.waitFor(1000);
            }
            synchronized (propertiesLock) {
                // Null when the form was cancelled.
                return propertiesResult;
            }
        }

        @Override
        public void onFileIndexed(File f) {
            IndexedZipFile.indexInBackground(f, new NoOpLogger());
        }
    }

    public ForaApp(String configDir, BrowserView view) {
        this.browser = view;
        File dataDir = new File(configDir, "data");
        FileUtils.mkdirIfMissing(dataDir);
        // baseDir is static, so the ForaApp built last decides baseUrl for every page.
        baseDir = dataDir.getAbsolutePath();
        historyFile = new File(configDir, "history.txt");
        defaultWideLayout = view.isVisible();
        view.attachApp(this);
        // Colours are loaded before the first render, so the first page already uses them.
        loadColors(this);
        engine = new Engine(dataDir.getAbsolutePath());
        // Profiles are cleaned first, and the dictionaries are read again only in the callback
        // once cleaning is done.
        engine.cleanProfiles(null, new Runnable() {
            public void run() {
                engine.refresh();
            }
        });
        // content is still empty here, which is why the first publishState fills it with the home
        // page.
        render();
        view.showToast("home");
    }

    // ---------------------------------------------------------------- static helpers of app.*

    /**
     * HTML (tags, entities, line breaks) as plain text.
     */
    @SuppressWarnings("deprecation")
    public static String transformText(String txt) {
        // The one-argument form is the one every API level has.
        return Html.fromHtml(txt).toString();
    }

    public static String stripHtml(String html) {
        return transformText(html);
    }

    public static String baseUrl() {
        return "file://" + baseDir + "/";
    }

    /**
     * The text of the page's encode64: base64 of UTF-8.
     */
    public static String decode(String b64) {
        // Input that is not valid base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static synchronized LocaleList getLocaleList() {
        // Synchronized so that two threads asking at once still build only one list.
        if (localeList == null) {
            localeList = new LocaleList();
        }
        return localeList;
    }

    public static synchronized String[] getEncodingNames() {
        // Listed once, with "UTF-8" passed to listCharsets, and the same array is then returned to
        // every caller.
        if (encodingNames == null) {
            encodingNames = FileUtils.listCharsets("UTF-8");
        }
        return encodingNames;
    }

    public static boolean isWithinRoot(File root, File dir) {
        try {
            // Canonical paths resolve ".." and links first, so /data/app/../x is judged as
            // /data/x.
            String rootPath = root.getCanonicalPath();
            String path = dir.getCanonicalPath();
            // The separator is appended before the prefix test, so /data/app2 does not count as
            // inside /data/app, while the root itself and its subfolders do.
            return path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator) ? rootPath
                    : rootPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the root.
            return false;
        }
    }

    private static String escape(String text) {
        // All page text is escaped by DslConverter, the same routine that Localizer.escapeHtml and
        // XmlHelper.escapeText use.
        return DslConverter.escapeHtml(text);
    }

    // ---------------------------------------------------------------- accessors

    public static LookupServer getLookupServer(ForaApp app) {
        return app.engine;
    }

    public static BrowserView getBrowserView(ForaApp app) {
        return app.browser;
    }

    public static DictionaryData getLibraryInfo(ForaApp app) {
        return app.libraryInfo;
    }

    public static Settings getSettings(ForaApp app) {
        return app.settings;
    }

    public static String getSettingsKey(ForaApp app) {
        return "Settings";
    }

    public void putPreference(String key, String value) {
        engine.saveProperty(key, value);
    }

    public static File getDatabase(ForaApp app) {
        return app.historyFile;
    }

    /**
     * After a profile is added, removed or chosen: the profiles are saved and the home page shown.
     */
    public static Runnable getProfileCallback(final ForaApp app) {
        // The profiles are rebuilt on the calling thread, and only the move to the home page is
        // posted to the UI thread.
        return new Runnable() {
            public void run() {
                app.engine.rebuildProfiles();
                app.runOnUi(new Runnable() {
                    public void run() {
                        goHome(app);
                    }
                });
            }
        };
    }

    /**
     * After an import: the profile that now holds the dictionary is saved and shown.
     */
    public static Runnable getFinishAction(final ForaApp app) {
        return new Runnable() {
            public void run() {
                // Both steps run on the calling thread, and no page change is posted here.
                app.engine.rebuildProfiles();
                app.engine.refresh();
            }
        };
    }

    // ---------------------------------------------------------------- threading and ids

    public void runOnUi(Runnable r) {
        // Posting here keeps state changes on the UI thread, since none of the page fields are
        // locked.
        browser.postToUi(r);
    }

    /**
     * The delay is in milliseconds and goes to the browser's UI queue.
     */
    public void postDelayed(Runnable r, long ms) {
        browser.postDelayed(r, ms);
    }

    /**
     * Keeps the renderer of the properties form, so that a resize builds it again.
     */
    public static void runOnWorker(ForaApp app, Runnable r) {
        // Stores r without running it; refreshData runs it on a configuration change while the
        // form is showing.
        app.propertiesRenderer = r;
    }

    public synchronized long nextOperationId() {
        // Retries until the id is nonzero, so 0 never names an operation.
        long id;
        do {
            id = random.nextLong();
        } while (id == 0);
        return id;
    }

    public static long getCurrentOperationId(ForaApp app) {
        return app.currentOperationId;
    }

    /**
     * Together with finishOperation and hasPendingSearch this keeps the set of running ids;
     * finishing an id twice, or one never started, leaves the set as it is.
     */
    public static void startOperation(ForaApp app, long id) {
        synchronized (app.runningOperations) {
            app.runningOperations.add(id);
        }
    }

    public static void finishOperation(ForaApp app, long id) {
        synchronized (app.runningOperations) {
            app.runningOperations.remove(id);
        }
    }

    /**
     * True while any started operation has not been finished.
     */
    public static boolean hasPendingSearch(ForaApp app) {
        synchronized (app.runningOperations) {
            return !app.runningOperations.isEmpty();
        }
    }

    // ---------------------------------------------------------------- platform entry points

    /**
     * A request of the page (a link, or a message the page script sends) or of the input field.
     * Returns true when the app handles it, so that the page does not navigate.
     */
    public boolean handleWebRequest(String req) {
        if (req == null) {
            return false;
        }
        // A note stays until the user does something.
        toast = null;
        // External links never open; the address is copied and the request counts as handled.
        if (req.startsWith("http://") || req.startsWith("https://") || req.startsWith("mailto:")) {
            browser.copyText(req);
            return true;
        }
        if (req.startsWith("word://")) {
            // Links of the formatters name a headword to look up.
            req = "lookup://" + req.substring(7);
        }
        if (req.startsWith("file:") || req.startsWith("about:") || req.startsWith("data:")) {
            return false;
        }
        if (req.equals("nav://colors")) {
            // The settings page's entry to the colours.
            showColorsMenu();
            return true;
        }
        // 17 is the length of "popupLookupAction", so the text up to the first comma is the
        // popup's number, kept so that Close can cancel it: "popupLookupAction12,cat" gives "12".
        // The > 17 test skips a request with no number before its comma.
        if (req.startsWith("popupLookupAction") && req.indexOf(',') > 17) {
            // The popup's Close cancels this search.
            popupTextId = req.substring(17, req.indexOf(','));
        }
        // Every request that reaches here, known or not, goes to CommandRunnable and is reported
        // as handled.
        new CommandRunnable(this, req).run();
        return true;
    }

    /**
     * A word of the native word list was picked (after its InputSubmit).
     */
    public void selectChoice(int index) {
        // A pick only leaves the fullscreen mode that showWordList entered.
        browser.setFullscreen(false);
    }

    public void sendKey(int button, boolean released) {
        // Posted, so the press is handled on the UI thread in order with other posted work.
        runOnUi(new ButtonPress(this, released, button));
    }

    /**
     * The back key closes the dialog or popup showing, or goes back in history or home; false when
     * there is nothing to go back to.
     */
    public boolean handleBack() {
        // The order decides what Back does: a message dialog first, then confirm, choice and
        // input, then the popup, then history and home. Each dialog is answered as its Cancel
        // would answer it: closed, false, -1 or an empty entry.
        if (closeCallback != null) {
            handleWebRequest("nav://dialog_closed");
        } else if (confirmCallback != null) {
            handleWebRequest("nav://dialog_confirmedfalse");
        } else if (choiceCallback != null) {
            handleWebRequest("nav://dialog_chosen-1");
        } else if (inputCallback != null) {
            handleWebRequest("nav://dialog_entered");
        } else if (popupOpen) {
            hideMessage();
        } else if (historyIndex > 0 && !isHomeShowing()) {
            navigateHistory(this, -1);
        } else if (!isHomeShowing()) {
            goHome(this);
        } else {
            return false;
        }
        return true;
    }

    public void onConfigChanged() {
        refreshData(this);
    }

    public static void refreshData(ForaApp app) {
        // Both the renderer stored by runOnWorker and the saved content must be set, the second
        // marking the form as still showing; otherwise the stored page is simply rebuilt.
        if (app.propertiesRenderer != null && app.contentBeforeProperties != null) {
            app.propertiesRenderer.run();
        } else {
            app.render();
        }
    }

    /**
     * Low memory: the popup and the word list are dropped and pending word lists cancelled.
     */
    public void trimMemory() {
        engine.cancelTasks(false);
        popupSearches.clear();
        // With the popup closed, setResultsHtml drops any popup answer that still arrives.
        popupOpen = false;
        popupHtml = null;
        popupRows.clear();
        clearWordList();
        render();
    }

    /**
     * The app goes to the background: pending word lists are cancelled and the list hidden.
     */
    public void pauseApp() {
        engine.cancelTasks(false);
        clearWordList();
    }

    public void prepareMenu() {
        showMenu(this);
    }

    /**
     * The storage permission was answered: the dictionaries are read again.
     */
    public void onPermissionsResult() {
        engine.refresh();
    }

    public void shutdown() {
        engine.stopTasks(null);
    }

    // ---------------------------------------------------------------- busy flag, taps

    public static boolean isBusy(ForaApp app) {
        return app.busy;
    }

    public static void setBusy(ForaApp app, boolean busy) {
        app.busy = busy;
    }

    public static long getTapToken(ForaApp app) {
        return app.tapToken;
    }

    public static void setTapToken(ForaApp app, long token) {
        app.tapToken = token;
    }

    public static long getLastPressTime(ForaApp app) {
        return app.lastPressTime;
    }

    public static void setLastPressTime(ForaApp app, long time) {
        app.lastPressTime = time;
    }

    // ---------------------------------------------------------------- query and searches

    public static void setInputText(ForaApp app, String text) {
        app.queryText = text;
    }

    public static String getQueryText(ForaApp app) {
        return app.queryText;
    }

    public static String getLastQuery(ForaApp app) {
        return app.lastQuery;
    }

    public static void setPendingQuery(ForaApp app, String query) {
        app.pendingQuery = query;
    }

    public static long getSearchToken(ForaApp app) {
        return app.searchToken;
    }

    public static void setSearchToken(ForaApp app, long token) {
        app.searchToken = token;
    }

    public static void clearQuery(ForaApp app) {
        app.queryText = "";
        app.browser.setTitle("");
        app.clearWordList();
    }

    public static Object getCurrentDictionary(ForaApp app) {
        return app.currentDictionary;
    }

    /**
     * Cancels the running lookups and word lists.
     */
    public void cancelLookup() {
        // Passes true, where trimMemory and pauseApp pass false.
        engine.cancelTasks(true);
    }

    /**
     * Looks the word up in the dictionaries of the profile and shows their articles.
     */
    public void lookup(String word) {
        lookup(word, true);
    }

    private void lookup(String word, boolean recordHistory) {
        // A null or blank word does nothing, and others are trimmed, so " cat " looks up "cat".
        if (word == null || word.trim().length() == 0) {
            return;
        }
        word = word.trim();
        queryText = word;
        lastQuery = word;
        pendingQuery = null;
        // The word list that typing scheduled is not wanted any more.
        searchToken = 0;
        browser.setTitle(word);
        browser.hideKeyboard();
        clearWordList();
        currentDictionary = null;
        // Leaves the history page, so renderHistory does nothing until the history is shown again.
        historyPage = -1;
        // A new id for every lookup; the listener receives it together with the word and the
        // history flag.
        currentOperationId = nextOperationId();
        FullSearchParams params = new FullSearchParams(word);
        engine.lookupAsync(new ImportProgressListener(this, currentOperationId, recordHistory, word), params);
    }

    /**
     * A tap of the main button.
     */
    public void displayQuery(String query) {
        lookup(query);
    }

    /**
     * A double tap: the main button looks up, the results button searches the full text.
     */
    public static void performSearch(ForaApp app, String query, boolean fullText) {
        if (fullText) {
            // A blank full-text query is ignored without a note.
            if (query.trim().length() != 0) {
                setFullTextQuery(app, query);
                startFullTextSearch(app, query, false);
            }
        } else {
            app.lookup(query);
        }
    }

    /**
     * The type-ahead word list of the query; showEmpty tells when nothing was found.
     */
    public static void startSearch(ForaApp app, String query, boolean showEmpty, boolean unused) {
        // A blank query hides the list instead of searching.
        if (query.trim().length() == 0) {
            app.clearWordList();
            return;
        }
        // With showEmpty false, as in the delayed search after typing, nothing runs while
        // suggestions are off; a request with showEmpty true runs anyway.
        if (!showEmpty && !app.settings.suggestEnabled) {
            return;
        }
        SearchParams params = new SearchParams();
        params.query = query;
        app.engine.queueLookup(new SuggestionCallback(app, showEmpty), params);
    }

    /**
     * Fuzzy search: the dictionaries to search are offered first.
     */
    public static void searchAgain(ForaApp app, String query) {
        // A blank query gets a note instead of a list of dictionaries.
        if (query.trim().length() == 0) {
            app.showToast("Enter a word first");
            return;
        }
        app.engine.listEntries(new FuzzySearchCallback(app, query));
    }

    public static void startPatternSearch(ForaApp app, String pattern, boolean wildcard) {
        // As with fuzzy search, the callback offers the dictionaries first; the pattern is not
        // checked for being blank here.
        app.engine.listEntries(new PatternSearchCallback(app, pattern, wildcard));
    }

    public static void setFullTextQuery(ForaApp app, String query) {
        app.fullTextQuery = query;
    }

    public static boolean isFullTextSearch(ForaApp app) {
        return app.fullTextSearch;
    }

    public static FullTextResults getFullTextResults(ForaApp app) {
        return app.fullTextResults;
    }

    /**
     * Searches the full text of the dictionaries that have a full-text index; wholePhrase skips
     * the stemmed forms of the words.
     */
    public static void startFullTextSearch(final ForaApp app, final String query, boolean wholePhrase) {
        app.fullTextSearch = true;
        app.fullTextResults = null;
        app.popupOpen = false;
        FullTextParams params = new FullTextParams();
        params.query = query;
        // wholePhrase goes into caseSensitive, the field that turns off the stemmed forms.
        params.caseSensitive = wholePhrase;
        // fullTextLimit grows with loadMore, so each repeat asks for twice as many entries per
        // group of words.
        params.maxResults = app.fullTextLimit;
        app.engine.searchAsync(new FullTextListener() {
            public void onStarted(long id, Runnable cancel) {
                showCancelableProgress(app, id, cancel);
                showProgress(app, "Searching: " + query, 0);
            }

            public void onProgress(int done, int total) {
                // Math.max keeps a zero total from dividing by zero; 3 of 4 gives 75.
                showProgress(app, null, done * 100 / Math.max(1, total));
            }

            public void onResults(String matchText, String abstractText, String[] summaries, String[] sortedKeys,
                                  String[] reverseKeys) {
                // The results are built on the calling thread but stored and shown on the UI
                // thread, so the fields change only there.
                final FullTextResults results = new FullTextResults(query, matchText, abstractText, summaries,
                        sortedKeys);
                app.runOnUi(new Runnable() {
                    public void run() {
                        app.fullTextResults = results;
                        app.showFullTextResults(results);
                    }
                });
            }

            public void onFinished(long id) {
                hideProgress(app);
            }
        }, params);
    }

    public void showFullTextResults(FullTextResults results) {
        StringBuilder html = new StringBuilder("<div class=\"result border\">");
        html.append("<span class='article_title'>Full-text search: ").append(escape(results.query)).append("</span><br>");
        // An empty sortedKeys array means no match, whatever the two texts hold.
        if (results.sortedKeys.length == 0) {
            html.append("No matches found.");
        } else {
            html.append(escape(results.matchText)).append("<br>").append(escape(results.abstractText));
        }
        html.append("</div>");
        for (String summary : results.summaries) {
            html.append("<div class=\"result\">").append(escape(summary)).append("</div>");
        }
        for (String key : results.sortedKeys) {
            html.append("<div><a href=\"lookup://").append(escape(key)).append("\">").append(escape(key))
                    .append("</a></div>");
        }
        setContent(html.toString());
    }

    /**
     * More of what is showing: more full-text matches, or the word list of the query.
     */
    public void loadMore() {
        // While full text shows, the limit doubles and the same query runs again; otherwise the
        // word list is asked for with showEmpty true, so it runs even when suggestions are off.
        if (fullTextSearch && fullTextQuery != null) {
            fullTextLimit *= 2;
            startFullTextSearch(this, fullTextQuery, false);
        } else {
            startSearch(this, queryText, true, false);
        }
    }

    // ---------------------------------------------------------------- results

    public static List<SearchResult> getEntries(ForaApp app) {
        return app.entries;
    }

    public static String getResultView(ForaApp app) {
        return RESULT_VIEW;
    }

    public static int getSelection(ForaApp app) {
        return 0;
    }

    /**
     * Resource requests go along with the results, since their element ids belong to the old
     * articles.
     */
    public static void resetResults(ForaApp app) {
        app.entries.clear();
        app.resultRows.clear();
        app.resourceRequests.clear();
        app.render();
    }

    /**
     * Shows the result rows again with the selected one marked.
     */
    public static void refreshEntries(ForaApp app, int selection, boolean scroll, boolean unused) {
        // An out-of-range selection marks nothing but still redraws the page.
        if (selection >= 0 && selection < app.resultRows.size()) {
            app.resultRows.get(selection)[2] = "selected";
        }
        app.render();
        // Scrolling indexes entries, not resultRows, so the selection must fit both lists.
        if (scroll) {
            showResult(app, selection);
        }
    }

    public void setViewContent(String view, String html) {
        // Any other view name is ignored.
        if (RESULT_VIEW.equals(view)) {
            setContent(decorate(html));
        }
    }

    public void appendViewContent(String view, String html) {
        if (RESULT_VIEW.equals(view)) {
            // Appended after decorate, so the hyperlink and image numbers keep counting on from
            // the earlier parts.
            content = content + decorate(html);
            render();
        }
    }

    /**
     * A row of the results list (popup false) or of the popup: it scrolls to the result's element.
     */
    public void addResultRow(String anchorId, String label, int index, boolean popup) {
        (popup ? popupRows : resultRows).add(new String[]{anchorId, label, ""});
        render();
    }

    public void setProgressValues(int done, int total) {
        progressDone = done;
        progressTotal = total;
        render();
    }

    /**
     * The articles of a popup lookup; dropped when the popup was closed meanwhile.
     */
    public void setResultsHtml(String html) {
        if (popupOpen) {
            popupHtml = decorate(html);
            render();
        }
    }

    public static void showResult(ForaApp app, int index) {
        if (index >= 0 && index < app.entries.size()) {
            // The url field is used as the element id, so with url "r3" the script runs
            // $('r3').scrollIntoView().
            app.browser.runScript("var e=$('" + app.entries.get(index).url + "');if(e)e.scrollIntoView();");
        }
    }

    public static void showNotFound(ForaApp app, boolean withActions) {
        // Uses the query text as it now stands, which lookup set to the trimmed word.
        app.setContent(buildNoResultsHtml(app, app.queryText, withActions));
    }

    /**
     * The page for a query that found nothing; withActions adds the other searches.
     */
    public static String buildNoResultsHtml(ForaApp app, String query, boolean withActions) {
        StringBuilder html = new StringBuilder("<div class=\"result border\">Nothing found for <b>")
                .append(escape(query)).append("</b>.");
        if (withActions) {
            // Similar words is a plain nav link, while Full-text search sends popupLookupFtsAction
            // followed by the query through send, with any single quote left after HTML escaping
            // backslash-escaped so the script string stays closed.
            html.append("<br><a href=\"nav://more\">Similar words</a>")
                    .append(" | <a href=\"#\" onclick=\"send('popupLookupFtsAction").append(escape(query).replace("'", "\\'"))
                    .append("');return false;\">Full-text search</a>");
        }
        return html.append("</div>").toString();
    }

    public void scrollPageTo(int x, int y) {
        browser.runScript("window.scrollTo(" + x + "," + y + ");");
    }

    /**
     * Puts html into the element of the content that the page named for an image.
     */
    public void loadHtml(String elementId, String html) {
        // Only an element that is still empty is filled, so a repeated answer for the same image
        // does nothing, and once it is filled render stops asking for it.
        String empty = "<span id=\"" + elementId + "\"></span>";
        if (content.contains(empty)) {
            content = content.replace(empty, "<span id=\"" + elementId + "\">" + html + "</span>");
            render();
        }
    }

    public String toImageUri(File file) {
        // The file becomes a data: URI, which handleWebRequest leaves to the browser to load.
        return FileUtils.toDataUri(file);
    }

    /**
     * Turns the custom tags of articles into requests: a hyperlink looks its word up in a popup, a
     * sound plays, and the page asks for the images of the dictionary.
     */
    private String decorate(String html) {
        // The first dictId in the html decides which dictionary the sounds and images come from.
        Matcher idMatcher = DICT_ID.matcher(html);
        String dictId = idMatcher.find() ? idMatcher.group(1) : null;
        StringBuffer sb = new StringBuffer();
        Matcher m = HYPERLINK.matcher(html);
        while (m.find()) {
            String word = m.group(1);
            // Each hyperlink gets a new number: with nextTextId at 4, "cat" becomes
            // popupLookupAction5,cat. The word goes into the request as plain text but stays shown
            // as it stood.
            String request = "popupLookupAction" + (++nextTextId) + "," + transformText(word);
            // quoteReplacement keeps a $ or backslash in the word from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"#\" onclick=\"send('"
                    + escape(request).replace("'", "\\'") + "');return false;\">" + word + "</a>"));
        }
        m.appendTail(sb);
        // Without a dictId, multimedia tags are left as they are.
        if (dictId == null) {
            return sb.toString();
        }
        String text = sb.toString();
        sb = new StringBuffer();
        StringBuilder lines = new StringBuilder();
        ArrayList<String> ids = new ArrayList<>();
        m = MULTIMEDIA.matcher(text);
        while (m.find()) {
            String name = transformText(m.group(1)).trim();
            String replacement;
            if (FileUtils.isAudioFileName(name) || FileUtils.isVideoFileName(name)) {
                replacement = "<a href=\"play://" + dictId + "," + escape(name) + "\">&#9654; " + escape(name) + "</a>";
            } else {
                String elementId = "img" + (++nextTextId);
                // Pairs each file name with the element id it goes into, tab-separated, one pair
                // per line.
                lines.append(name).append('\t').append(elementId).append('\n');
                ids.add(elementId);
                replacement = "<span id=\"" + elementId + "\"></span>";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        if (lines.length() != 0) {
            ids.add(0, "nav://resources" + dictId + "," + browser.encodeText(lines.toString()));
            resourceRequests.add(ids.toArray(new String[0]));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- popup lookups

    public static void preparePopupLookup(ForaApp app) {
        // The popup opens empty and shows "Searching…" until setResultsHtml fills it.
        app.popupOpen = true;
        app.popupHtml = null;
        app.popupRows.clear();
        app.render();
    }

    public static Map<Long, Long> getPopupSearches(ForaApp app) {
        // A synchronized map, so the UI thread and workers may both use it, though iterating over
        // it still needs its lock.
        return app.popupSearches;
    }

    /**
     * Hides the popup and the note.
     */
    public void hideMessage() {
        // Nothing is cancelled here; the popup's Close link sends popupCancelAction before asking
        // for this.
        popupOpen = false;
        popupHtml = null;
        popupRows.clear();
        toast = null;
        render();
    }

    // ---------------------------------------------------------------- history

    public static List<HistoryTable.HistoryEntry> getHistory(ForaApp app) {
        return app.history;
    }

    public static int getHistoryIndex(ForaApp app) {
        return app.historyIndex;
    }

    public static void setHistoryIndex(ForaApp app, int index) {
        app.historyIndex = index;
    }

    public static void advanceHistoryIndex(ForaApp app) {
        app.historyIndex++;
    }

    public static void saveHistory(ForaApp app) {
        // Only the current entry is written, and only when history is kept across runs.
        if (app.settings.persistentHistory && app.historyIndex >= 0) {
            HistoryTable.addEntry(app.historyFile, app.history.get(app.historyIndex), null);
        }
    }

    /**
     * Back (-1) or forward (1) through the words looked up.
     */
    public static void navigateHistory(ForaApp app, int delta) {
        // Out of range leaves historyIndex unchanged: at index 0, a step of -1 shows "No earlier
        // word".
        int index = app.historyIndex + delta;
        if (index >= 0 && index < app.history.size()) {
            app.historyIndex = index;
            app.lookup(app.history.get(index).text, false);
        } else {
            app.showToast(delta < 0 ? "No earlier word" : "No later word");
        }
    }

    public static void showHistory(ForaApp app) {
        app.historyPage = 0;
        app.renderHistory();
    }

    public static void movePhrase(ForaApp app, int delta) {
        // Clamped at 0, so Previous on the first page stays there.
        app.historyPage = Math.max(0, app.historyPage + delta);
        app.renderHistory();
    }

    public static void showPhraseOptions(final ForaApp app) {
        final String[] options = {"Clear History"};
        app.showChoiceDialog(new BrowserView.IntCallback() {
            public void onResult(int index) {
                // Clearing empties this run's list and the saved file, and the loaded callback
                // then redraws the history page.
                if (index == 0) {
                    app.history.clear();
                    app.historyIndex = -1;
                    HistoryTable.clearHistory(app.historyFile, app.historyLoaded());
                }
            }
        }, "History", options, null, false);
    }

    public static void deletePhrase(ForaApp app, long timestamp) {
        // Walks backwards so that a removal does not shift the entries still to check, and
        // historyIndex moves down when the removed entry was at or before it.
        for (int i = app.history.size() - 1; i >= 0; i--) {
            if (app.history.get(i).t == timestamp) {
                app.history.remove(i);
                if (app.historyIndex >= i) {
                    app.historyIndex--;
                }
            }
        }
        HistoryTable.removeEntry(app.historyFile, timestamp, app.historyLoaded());
    }

    /**
     * A callback for HistoryTable that redraws the history on the UI thread; renderHistory does
     * nothing if the history page has been left.
     */
    private Runnable historyLoaded() {
        return new Runnable() {
            public void run() {
                runOnUi(new Runnable() {
                    public void run() {
                        renderHistory();
                    }
                });
            }
        };
    }

    /**
     * The history page: the saved history when it is kept, else the words of this run, newest first.
     */
    private void renderHistory() {
        // page is captured so that the asynchronous answer shows the page that was asked for.
        final int page = historyPage;
        if (page < 0) {
            return;
        }
        if (settings.persistentHistory) {
            // One entry more than a page is loaded, and that extra entry is what brings the Next
            // link; page 2 asks for entries 40 to 60.
            HistoryTable.loadEntries(historyFile, page * HISTORY_PAGE_SIZE, HISTORY_PAGE_SIZE + 1,
                    new HistoryTable.EntriesCallback() {
                        public void onEntries(final HistoryTable.HistoryEntry[] loaded) {
                            runOnUi(new Runnable() {
                                public void run() {
                                    showHistoryPage(page, loaded);
                                }
                            });
                        }
                    });
        } else {
            ArrayList<HistoryTable.HistoryEntry> all = new ArrayList<>(history);
            // A copy is sorted with HistoryTable.entryOrder, so history keeps the order that
            // historyIndex refers to.
            Collections.sort(all, HistoryTable.entryOrder);
            // Both bounds are clamped: with 25 words, page 1 gives entries 20 to 24 and page 5 an
            // empty list, shown as "No words."
            int from = Math.min(all.size(), page * HISTORY_PAGE_SIZE);
            int to = Math.min(all.size(), from + HISTORY_PAGE_SIZE + 1);
            showHistoryPage(page, all.subList(from, to).toArray(new HistoryTable.HistoryEntry[0]));
        }
    }

    private void showHistoryPage(int page, HistoryTable.HistoryEntry[] loaded) {
        StringBuilder html = new StringBuilder("<div class=\"result border\"><span class='article_title'>History</span>");
        html.append(" <a href=\"nav://ph://options\">Options</a></div>");
        if (loaded.length == 0) {
            html.append("<div>No words.</div>");
        }
        // At most a page is shown; the extra entry only decides the Next link.
        for (int i = 0; i < Math.min(loaded.length, HISTORY_PAGE_SIZE); i++) {
            HistoryTable.HistoryEntry entry = loaded[i];
            html.append("<div><a href=\"lookup://").append(escape(entry.text)).append("\">").append(escape(entry.text))
                    .append("</a> <a href=\"nav://ph://delete,").append(entry.t).append("\">[x]</a></div>");
        }
        html.append("<div>");
        if (page > 0) {
            html.append("<a href=\"nav://ph://previous\">Previous</a> ");
        }
        if (loaded.length > HISTORY_PAGE_SIZE) {
            html.append("<a href=\"nav://ph://next\">Next</a>");
        }
        html.append("</div>");
        setContent(html.toString());
        historyPage = page;
    }

    // ---------------------------------------------------------------- pages

    private boolean isHomeShowing() {
        // The home and splash pages both start with this div, so both count as home.
        return content.startsWith("<div id=\"home\">");
    }

    public static void goHome(ForaApp app) {
        app.currentDictionary = null;
        app.fullTextSearch = false;
        app.historyPage = -1;
        app.showHome();
    }

    public static void goBack(ForaApp app) {
        // Unlike goHome, it cancels the running lookups first.
        app.engine.cancelTasks(true);
        goHome(app);
    }

    /**
     * The dictionaries of the profile, or the splash page when it has none.
     */
    private void showHome() {
        DictionaryData d = libraryInfo;
        if (hasNoDictionaries(d)) {
            showSplash(this);
            return;
        }
        StringBuilder html = new StringBuilder("<div id=\"home\"><div class=\"result border\">");
        html.append("<span class='article_title'>Profile: ").append(escape(d.paths[d.count])).append("</span> ");
        html.append("<a href=\"nav://profiles\">Switch</a> | <a href=\"nav://dict://menu\">Dictionary Menu</a> | ");
        html.append("<a href=\"nav://import\">Import</a></div>");
        for (int i = 0; i < d.names.length; i++) {
            // A disabled dictionary stays listed, greyed out by the disabled class and labelled as
            // disabled.
            html.append("<div class=\"result").append(d.flags[i] ? "" : " disabled").append("\">");
            html.append("<a href=\"nav://dict://").append(d.ids[i]).append("\">").append(escape(d.names[i])).append("</a>");
            html.append(" <span class='result_source'>").append(escape(d.labels[i]));
            // The article count is shown only when it is positive.
            if (d.sizes[i] > 0) {
                html.append(", ").append(d.sizes[i]).append(" articles");
            }
            html.append(d.flags[i] ? "" : ", disabled").append("</span></div>");
        }
        setContent(html.append("</div>").toString());
    }

    private static boolean hasNoDictionaries(DictionaryData d) {
        // A null state, missing names and an empty list all count as having no dictionaries.
        return d == null || d.names == null || d.names.length == 0;
    }

    public static void showSplash(ForaApp app) {
        DictionaryData d = app.libraryInfo;
        // Unlike showHome it tolerates a null state and null paths, so it can show before any
        // state has arrived.
        app.setContent("<div id=\"home\"><div class=\"result border\"><span class='article_title'>"
                + escape(VersionInfo.getLabeledVersion()) + "</span><br>"
                + (d != null && d.paths != null ? "Profile: " + escape(d.paths[d.count]) + "<br>" : "")
                + (hasNoDictionaries(d) ? "No dictionaries in this profile yet.<br>" : "")
                + "<a href=\"nav://import\">Import Dictionary</a> | <a href=\"nav://profiles\">Switch Profile</a>"
                + "</div></div>");
    }

    public static void showAbout(ForaApp app) {
        app.setContent("<div class=\"result border\"><span class='article_title'>About</span><br>"
                + escape(VersionInfo.getLabeledVersion()) + "<br>" + escape(app.browser.getSelection()) + "<br>Memory: "
                + escape(app.browser.getMemoryUsage()) + "</div>");
    }

    public static void showHelp(ForaApp app) {
        app.setContent("<div class=\"result border\"><span class='article_title'>Help</span><br>"
                + "Type a word and press Enter or the main button to look it up; hold the main button for the word list "
                + "(with * or ? in the word: wildcard or regular expression search).<br>"
                + "List: the results (double tap: full-text search, hold: fuzzy search).<br>"
                + "Back: the previous word (hold: history).<br>"
                + "Home: the dictionaries (double tap: clear the input, hold: settings).<br>"
                + "Next: the next result (double tap: menu, hold: about).<br>"
                + "More: more words (double tap: menu, hold: this help).</div>");
    }

    /**
     * The settings page: every choice is a link that saves all seven values in Settings order.
     */
    public static void showSettings(ForaApp app) {
        Settings s = app.settings;
        Object[] values = {s.suggestEnabled, s.wideLayout, s.nameOnTop, s.fontSize, s.nightMode,
                s.persistentHistory, s.popupSize};
        String[] labels = {"Suggestions while typing", "Wide layout", "Dictionary name on top", "Font size",
                "Night mode", "Keep history", "Popup results"};
        // A null entry means on and off; font size and popup size offer the numbers listed.
        Object[][] choices = {null, null, null, {12, 14, 16, 18, 22}, null, null, {1, 2, 3, 5}};
        StringBuilder html = new StringBuilder("<div class=\"result border\"><span class='article_title'>Settings</span>");
        html.append(" <a href=\"nav://colors\">Colors</a></div>");
        for (int i = 0; i < values.length; i++) {
            html.append("<div class=\"result\">").append(labels[i]).append(": ");
            Object[] options = choices[i] != null ? choices[i] : new Object[]{true, false};
            for (Object option : options) {
                Object[] changed = values.clone();
                changed[i] = option;
                StringBuilder request = new StringBuilder("nav://saveSettings");
                for (int k = 0; k < changed.length; k++) {
                    request.append(k == 0 ? "" : ",").append(changed[k]);
                }
                String label = option instanceof Boolean ? ((Boolean) option ? "on" : "off") : option.toString();
                // The current value is shown bold and without a link; a current value not among
                // the choices, such as a font size of 15, shows no bold option.
                if (option.equals(values[i])) {
                    html.append("<b>[").append(label).append("]</b> ");
                } else {
                    html.append("<a href=\"").append(request).append("\">").append(label).append("</a> ");
                }
            }
            html.append("</div>");
        }
        app.setContent(html.toString());
    }

    /**
     * The settings were saved: the page shows them.
     */
    public static void onPostComplete(ForaApp app) {
        app.showToast("Settings saved");
        showSettings(app);
    }

    // ---------------------------------------------------------------- menus and profiles

    public static void showMenu(ForaApp app) {
        // MainMenuListener gets the same labels that are shown, so a chosen index names its label.
        app.showChoiceDialog(new MainMenuListener(app, MENU_LABELS), "Menu", MENU_LABELS, null, false);
    }

    public static void toggleMenu(ForaApp app) {
        // An open main menu is closed as if its Cancel were chosen; otherwise the menu opens.
        if (app.choiceCallback instanceof MainMenuListener) {
            app.handleWebRequest("nav://dialog_chosen-1");
        } else {
            showMenu(app);
        }
    }

    public static void showProfiles(final ForaApp app) {
        final DictionaryData d = app.libraryInfo;
        if (d == null) {
            return;
        }
        app.showChoiceDialog(new BrowserView.IntCallback() {
            public void onResult(int index) {
                if (index != -1) {
                    // Profiles are shown by paths and chosen by the dates entry at the same index.
                    app.engine.selectProfile(d.dates[index], getProfileCallback(app));
                }
            }
        }, "Switch Profile", d.paths, null, false);
    }

    /**
     * Adds to the profile the chosen dictionary (or all) of those not in it.
     */
    public static void showAddToProfile(final ForaApp app, boolean all) {
        final DictionaryData d = app.libraryInfo;
        // titles[i] is what the dialog offers, and timestamps[i] is what addEntryThen receives for
        // it.
        if (d == null || d.titles.length == 0) {
            app.showToast("All dictionaries are in the profile");
            return;
        }
        if (all) {
            for (long id : d.timestamps) {
                // Each add gets no callback; the finish action runs once after the loop, and the
                // note counts the titles.
                app.engine.addEntryThen(id, null);
            }
            getFinishAction(app).run();
            app.showToast(d.titles.length + " dictionaries added");
        } else {
            app.showChoiceDialog(new BrowserView.IntCallback() {
                public void onResult(int index) {
                    if (index != -1) {
                        app.engine.addEntryThen(d.timestamps[index], getFinishAction(app));
                    }
                }
            }, "Add to Profile", d.titles, null, false);
        }
    }

    /**
     * Chooses a dictionary of the profile for the dictionary menu.
     */
    public static void showDictionaryMenu(final ForaApp app) {
        final DictionaryData d = app.libraryInfo;
        if (d == null || d.names.length == 0) {
            app.showToast("No dictionaries");
            return;
        }
        app.showChoiceDialog(new BrowserView.IntCallback() {
            public void onResult(int index) {
                if (index != -1) {
                    selectDictionary(app, d.ids[index]);
                }
            }
        }, "Dictionaries", d.names, null, false);
    }

    /**
     * The page and menu of one dictionary of the profile.
     */
    public static void selectDictionary(final ForaApp app, final long dictId) {
        final DictionaryData d = app.libraryInfo;
        // indexOfId gives -1 for an id no longer in the profile, and a missing state counts the
        // same way.
        final int index = d == null ? -1 : d.indexOfId(dictId);
        if (index == -1) {
            app.showToast("Dictionary not found.");
            return;
        }
        // Stored as a boxed Long in the Object field.
        app.currentDictionary = dictId;
        // The description arrives later and replaces the content on the UI thread, while the
        // action menu below opens at once.
        app.engine.describeEntry(dictId, new DescriptionListener() {
            public void onDescription(final String text) {
                app.runOnUi(new Runnable() {
                    public void run() {
                        app.setContent("<div class=\"result border\"><span class='article_title'>" + escape(d.names[index])
                                + "</span> <a href=\"nav://dictMenu" + dictId + "\">Menu</a><br>"
                                + escape(text).replace("\n", "<br>") + "</div>");
                    }
                });
            }
        });
        // The case numbers of the switch follow this array, so both must change together; item 1
        // reads Disable or Enable from the flag as it was when the menu opened.
        final String[] actions = {"Properties", d.flags[index] ? "Disable" : "Enable", "Move Up", "Move Down",
                "Remove from Profile", "Compress Data", "Decompress Data", "Detach Resource ZIPs",
                "Build Extended Index", "Build Full-Text Index"};
        app.showChoiceDialog(new BrowserView.IntCallback() {
            public void onResult(int choice) {
                LookupServer engine = app.engine;
                long profileId = d.lastModified;
                switch (choice) {
                    case 0:
                        engine.editDictProperties(dictId, getFinishAction(app));
                        break;
                    case 1:
                        engine.setProfileItemFlag(profileId, dictId, !d.flags[index]);
                        break;
                    case 2:
                        engine.moveEntryForward(profileId, dictId);
                        break;
                    case 3:
                        engine.moveEntryBack(profileId, dictId);
                        break;
                    case 4:
                        engine.enableProfileEntry(profileId, dictId, getFinishAction(app));
                        break;
                    case 5:
                    // 5 compresses and 6 decompresses; the listener receives the flag choice == 6.
                    case 6:
                        engine.getEntryFile(new CompressFolderListener(app, choice == 6), dictId);
                        break;
                    case 7:
                        engine.getEntryFile(new AttachmentFolderListener(app), dictId);
                        break;
                    case 8:
                        // Each index build gets its own logger with the note it shows on success.
                        engine.buildExtendedIndex(dictId, app.new IndexLogger("Extended index built"));
                        break;
                    case 9:
                        engine.buildFullTextIndex(dictId, app.new IndexLogger("Full-text index built"));
                        break;
                    default:
                }
            }
        }, d.names[index], actions, null, false);
    }

    /**
     * Progress, cancel and result of building a dictionary's index; the screen stays on meanwhile.
     */
    private class IndexLogger extends EventLogger {
        private final String success;

        IndexLogger(String success) {
            this.success = success;
        }

        /**
         * The level goes straight to the percentage, and the message stays as it was.
         */
        public void setLevel(int level) {
            showProgress(ForaApp.this, null, level);
        }

        public void logMessage(String msg) {
            // -1 keeps the percentage while the message changes.
            showProgress(ForaApp.this, msg, -1);
        }

        /**
         * logStatus ends a build that succeeded and logAt one that failed; both hide the progress
         * and let the screen turn off again.
         */
        public void logStatus(long id, String msg) {
            done();
            showToast(success);
        }

        public void logAt(long id, String msg) {
            done();
            showMessage(null, "Failure", msg == null ? "Failed" : msg);
        }

        public void runLater(long id, Runnable task) {
            // The screen stays on from the moment the build can be cancelled until done runs.
            browser.setKeepScreenOn(true);
            setCancelAction(ForaApp.this, id, task);
        }

        private void done() {
            hideProgress(ForaApp.this);
            browser.setKeepScreenOn(false);
            // The refresh runs on both outcomes.
            engine.refresh();
        }
    }

    // ---------------------------------------------------------------- import and files

    /**
     * Chooses a dictionary file (or an archive of one) and imports it into the data folder.
     */
    public static void importDictionary(final ForaApp app) {
        app.showFileChooser(new FileSelectionListener() {
            public void onFileSelected(File f) {
                if (f != null) {
                    // Archives are told apart by name, so an archive with an unrecognised suffix
                    // is imported as a plain file.
                    app.engine.indexDictionary(f, ArchiveTools.isArchive(f.getName()), null,
                            new DictionaryImportCallback(app), app.engine.getDataDirPath(), app.engine.getTempDir());
                }
            }
        }, null, false);
    }

    public static void chooseFileToDelete(final ForaApp app) {
        app.showFileChooser(new FileSelectionListener() {
            public void onFileSelected(final File f) {
                if (f != null) {
                    app.showConfirm(new BrowserView.BooleanCallback() {
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                // A folder is deleted with everything in it, and the note checks
                                // whether the file still exists rather than trusting the call.
                                FileUtils.deleteRecursively(f);
                                app.showToast(f.exists() ? "Failed to delete" : "Deleted " + f.getName());
                            }
                        }
                    }, "Delete File", "Delete " + f.getName() + "?");
                }
            }
        }, null, false);
    }

    public void showFileChooser(FileSelectionListener listener, FileFilter filter, boolean canSelectEmpty) {
        // The chooser starts at the browser's current URL, with no root.
        browseDirectory(listener, browser.getCurrentUrl(), null, filter, canSelectEmpty);
    }

    public void browseDirectory(FileSelectionListener listener, String path, String rootPath, FileFilter filter,
                                boolean canSelectEmpty) {
        runOnUi(new FileBrowseTask(this, path, rootPath, filter, listener, canSelectEmpty));
    }

    public static List<File> getPendingFiles(ForaApp app) {
        // The live list, which callers fill before reloadFiles drains it.
        return app.pendingFiles;
    }

    public static String getLastError(ForaApp app) {
        return app.lastError;
    }

    public static void setLastError(ForaApp app, String error) {
        app.lastError = error;
    }

    /**
     * Compresses (or decompresses) the next pending file; onDone runs when none is left.
     */
    public static void reloadFiles(ForaApp app, boolean decompress, Runnable onDone) {
        // Takes one file from the front on each call; once the list is empty, onDone runs if it
        // was given.
        if (app.pendingFiles.isEmpty()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // remove(0) takes the file off the list before the work starts, so a failure does not
        // retry it on the next call.
        DictZipCodec codec = new DictZipCodec(app.pendingFiles.remove(0), true);
        OpenFileCallback callback = new OpenFileCallback(app, decompress, onDone);
        if (decompress) {
            codec.decompress(callback);
        } else {
            codec.compress(callback);
        }
    }

    // ---------------------------------------------------------------- dictionary properties

    public static void applyProperties(ForaApp app, int requestId, DictionaryOptions options) {
        synchronized (app.propertiesLock) {
            // An answer for an older form, or one with no form waiting, is dropped.
            if (requestId != app.propertiesRequest || app.propertiesMonitor == null) {
                return;
            }
            // The result is stored under the lock before the flag is set, so the waiting thread
            // finds it as soon as it wakes.
            app.propertiesResult = options;
        }
        app.propertiesMonitor.setFlag(true);
    }

    public static void cancelProperties(ForaApp app) {
        synchronized (app.propertiesLock) {
            // Unlike applyProperties it ignores the request number and wakes whichever form is
            // waiting, with a null result.
            app.propertiesResult = null;
            if (app.propertiesMonitor == null) {
                return;
            }
        }
        app.propertiesMonitor.setFlag(true);
    }

    /**
     * Removes the properties form and shows what was there before.
     */
    public static void closeProperties(ForaApp app) {
        // Does nothing when no form is showing; otherwise the page shows again what it showed
        // before the form opened.
        if (app.contentBeforeProperties != null) {
            String before = app.contentBeforeProperties;
            app.contentBeforeProperties = null;
            app.propertiesRenderer = null;
            app.setContent(before);
        }
    }

    // ---------------------------------------------------------------- progress and cancel

    public static void showProgress(final ForaApp app, final String message, final int level) {
        // Posted to the UI thread, so any thread may call it; a null message or a negative level
        // keeps the earlier value, so showProgress(app, null, 40) changes only the percentage.
        app.runOnUi(new Runnable() {
            public void run() {
                if (message != null) {
                    app.progressMessage = message;
                }
                if (level >= 0) {
                    app.progressLevel = level;
                }
                app.progressVisible = true;
                app.render();
            }
        });
    }

    public static void hideProgress(final ForaApp app) {
        app.runOnUi(new Runnable() {
            public void run() {
                app.progressVisible = false;
                app.progressMessage = null;
                app.progressLevel = -1;
                // Hiding also drops the cancel action, so stopLoading falls back to cancelling
                // lookups.
                app.cancelAction = null;
                app.render();
            }
        });
    }

    /**
     * What the progress box's Cancel runs.
     */
    public static void setCancelAction(final ForaApp app, long id, final Runnable cancel) {
        // Posted like showProgress, so it takes effect in order with the calls made after it.
        app.runOnUi(new Runnable() {
            public void run() {
                app.cancelAction = cancel;
            }
        });
    }

    public static void showCancelableProgress(ForaApp app, long id, Runnable cancel) {
        // Both calls post to the UI thread in this order, so the render inside showProgress
        // already shows the Cancel link.
        setCancelAction(app, id, cancel);
        showProgress(app, null, -1);
    }

    /**
     * Cancel of the progress box, or of the running lookups.
     */
    public void stopLoading() {
        if (cancelAction != null) {
            // The action is cleared before it runs, so a second tap cannot run it twice; the box
            // stays, showing "Cancelling", until hideProgress.
            Runnable cancel = cancelAction;
            cancelAction = null;
            cancel.run();
            progressMessage = "Cancelling";
            render();
        } else {
            // With no cancel action, Cancel stops the running lookups instead.
            cancelLookup();
        }
    }

    // ---------------------------------------------------------------- word list

    public void showWordList(String[] words) {
        browser.showChoices(words);
        browser.setFullscreen(true);
    }

    public void clearWordList() {
        browser.showChoices(new String[0]);
        browser.setFullscreen(false);
    }

    // ---------------------------------------------------------------- dialogs

    public void showToast(final String message) {
        // Posted, so any thread may call it; a later note replaces an earlier one.
        runOnUi(new Runnable() {
            public void run() {
                toast = message;
                render();
            }
        });
    }

    public void showMessage(String message) {
        showMessage(null, null, message);
    }

    public void showMessage(BrowserView.Callback callback, String title, String message) {
        // A message always gets a callback, an empty one if none is given, since a set
        // closeCallback is what shows the dialog.
        enqueue(messageQueue, new Dialog(callback != null ? callback : new BrowserView.Callback() {
            public void onResult() {
            }
        }, title, message, null));
    }

    public void showConfirm(BrowserView.BooleanCallback callback, String title, String message) {
        enqueue(confirmQueue, new Dialog(callback, title, message, null));
    }

    public void showChoiceDialog(BrowserView.IntCallback callback, String title, String[] items, String cancelLabel,
                                 boolean unused) {
        // cancelLabel goes into the message slot, which renderDialogs uses for the cancel link.
        enqueue(choiceQueue, new Dialog(callback, title, cancelLabel, items));
    }

    public void showInputDialog(BrowserView.StringCallback callback, String title, String message, String defaultText) {
        // The default text travels in items[0], which renderDialogs puts into the field.
        enqueue(inputQueue, new Dialog(callback, title, message, new String[]{defaultText}));
    }

    private void enqueue(final ArrayList<Dialog> queue, final Dialog dialog) {
        // Queued on the UI thread; only a dialog that lands in an empty queue shows at once, and
        // later ones wait until the showNext method of their queue is called.
        runOnUi(new Runnable() {
            public void run() {
                queue.add(dialog);
                if (queue.size() == 1) {
                    showNext(queue);
                }
            }
        });
    }

    private void showNext(ArrayList<Dialog> queue) {
        // An empty queue clears the callback, which hides that kind of dialog.
        Object callback = queue.isEmpty() ? null : queue.get(0).callback;
        if (queue == messageQueue) {
            // Which field is set depends on which queue this is, compared by identity.
            closeCallback = (BrowserView.Callback) callback;
        } else if (queue == confirmQueue) {
            confirmCallback = (BrowserView.BooleanCallback) callback;
        } else if (queue == choiceQueue) {
            choiceCallback = (BrowserView.IntCallback) callback;
        } else {
            inputCallback = (BrowserView.StringCallback) callback;
        }
        render();
    }

    public static BrowserView.Callback getCloseCallback(ForaApp app) {
        return app.closeCallback;
    }

    public static void setCloseCallback(ForaApp app, BrowserView.Callback callback) {
        app.closeCallback = callback;
    }

    public static List<?> getMessageQueue(ForaApp app) {
        return app.messageQueue;
    }

    public static void showNextMessage(ForaApp app) {
        app.showNext(app.messageQueue);
    }

    public static BrowserView.BooleanCallback getConfirmCallback(ForaApp app) {
        return app.confirmCallback;
    }

    public static void setConfirmCallback(ForaApp app, BrowserView.BooleanCallback callback) {
        app.confirmCallback = callback;
    }

    public static List<?> getConfirmQueue(ForaApp app) {
        return app.confirmQueue;
    }

    public static void showNextConfirm(ForaApp app) {
        app.showNext(app.confirmQueue);
    }

    public static BrowserView.IntCallback getChoiceCallback(ForaApp app) {
        return app.choiceCallback;
    }

    public static void setChoiceCallback(ForaApp app, BrowserView.IntCallback callback) {
        app.choiceCallback = callback;
    }

    public static List<?> getChoiceQueue(ForaApp app) {
        return app.choiceQueue;
    }

    public static void showNextChoice(ForaApp app) {
        app.showNext(app.choiceQueue);
    }

    public static BrowserView.StringCallback getInputCallback(ForaApp app) {
        return app.inputCallback;
    }

    public static void setInputCallback(ForaApp app, BrowserView.StringCallback callback) {
        app.inputCallback = callback;
    }

    public static List<?> getInputQueue(ForaApp app) {
        return app.inputQueue;
    }

    public static void showNextInput(ForaApp app) {
        app.showNext(app.inputQueue);
    }

    // ---------------------------------------------------------------- colours

    public void showColorsMenu() {
        new CustomizeColorsRunnable(this).run();
    }

    public static void loadColors(ForaApp app) {
        for (ColorSetting setting : app.colorSettings) {
            // Keys are "Color." plus the slot key, such as Color.link; a missing key gives the
            // empty default.
            setting.value = app.browser.getSetting("Color." + setting.key, "");
        }
    }

    public static void saveColors(ForaApp app) {
        for (ColorSetting setting : app.colorSettings) {
            app.browser.storeValue("Color." + setting.key, setting.value);
        }
    }

    public static void resetColors(ForaApp app) {
        for (ColorSetting setting : app.colorSettings) {
            // The empty values are written back, so the theme colours return at the next render.
            setting.value = "";
        }
        saveColors(app);
    }

    public static void applyColors(ForaApp app) {
        // css reads the colours each time the page is built, so a redraw is enough.
        app.render();
    }

    // ---------------------------------------------------------------- page

    private void setContent(String html) {
        // Any HTML containing propsItem counts as the properties form: the content it replaces is
        // saved once, and later form pages keep that first saved content.
        if (html.contains("propsItem") && contentBeforeProperties == null) {
            contentBeforeProperties = content;
        }
        content = html;
        render();
    }

    /**
     * The page's CSS: the settings (font size, night mode, wide layout) and the colours.
     */
    private String css() {
        HashMap<String, String> colors = new HashMap<>();
        // Night mode takes the Night theme as its base and otherwise Classic, and custom colours
        // then override slot by slot: in night mode with only link set to #1E5AC8, only the link
        // differs from Night.
        String[][] base = settings.nightMode ? colorThemes[1].colors : colorThemes[0].colors;
        for (String[] pair : base) {
            colors.put(pair[0], pair[1]);
        }
        for (ColorSetting setting : colorSettings) {
            if (setting.value.length() != 0) {
                colors.put(setting.key, setting.value);
            }
        }
        // max-width is left out in the wide layout, so the text then spans the whole page width.
        return "body{font-size:" + settings.fontSize + "px;background:" + colors.get("background") + ";color:"
                + colors.get("text") + ";margin:4px;" + (settings.wideLayout ? "" : "max-width:40em;") + "}"
                + "a{color:" + colors.get("link") + ";}"
                + ".article_title{color:" + colors.get("title") + ";font-weight:bold;}"
                + ".border{border:1px solid " + colors.get("border") + ";}"
                + ".result{padding:4px;margin:4px 0;}.result_center{text-align:center;}"
                + ".result_source{color:" + colors.get("border") + ";font-size:smaller;}"
                + ".disabled{opacity:0.5;}.propsItem{margin:4px 0;}"
                + ".article_translation,.article_translation_direct{font-style:italic;}"
                + ".article_comment,.article_example{color:" + colors.get("border") + ";}"
                + "#notes,#progress,.dialog,#popup{background:" + colors.get("highlight") + ";padding:4px;margin:4px 0;}";
    }

    /**
     * Loads the whole page from the state.
     */
    private void render() {
        StringBuilder body = new StringBuilder();
        // The page order is note, progress box, counter, dialogs, popup, hidden results list, then
        // content.
        if (toast != null) {
            body.append("<div id=\"notes\">").append(escape(toast)).append(" <a href=\"nav://hideMessage\">x</a></div>");
        }
        if (progressVisible) {
            body.append("<div id=\"progress\">").append(progressMessage != null ? escape(progressMessage) : "Working");
            if (progressLevel >= 0) {
                body.append(" ").append(progressLevel).append("%");
            }
            if (cancelAction != null) {
                body.append(" <a href=\"nav://stop\">Cancel</a>");
            }
            body.append("</div>");
        }
        // The done / total counter shows while total is positive, for example "2 / 5".
        if (progressTotal > 0) {
            body.append("<div>").append(progressDone).append(" / ").append(progressTotal).append("</div>");
        }
        renderDialogs(body);
        if (popupOpen) {
            body.append("<div id=\"popup\">");
            body.append(popupHtml != null ? popupHtml : "Searching…");
            for (int i = 0; i < popupRows.size(); i++) {
                body.append("<div><a href=\"#").append(popupRows.get(i)[0]).append("\">")
                        .append(escape(popupRows.get(i)[1])).append("</a></div>");
            }
            // Close first sends the popup's cancel with the saved number, then asks for the popup
            // to be hidden.
            body.append("<a href=\"#\" onclick=\"send('popupCancelAction").append(popupTextId)
                    .append("');send('nav://hideMessage');return false;\">Close</a></div>");
        }
        // Hidden on every load; the page's RESULTS function toggles it.
        body.append("<div id=\"results\" style=\"display:none\">");
        for (int i = 0; i < resultRows.size(); i++) {
            String[] row = resultRows.get(i);
            body.append("<div").append(row[2].length() != 0 ? " class=\"" + row[2] + "\"" : "")
                    .append("><a href=\"nav://index,").append(i).append("\">").append(escape(row[1])).append("</a></div>");
        }
        body.append("</div>");
        body.append("<div id=\"" + RESULT_VIEW + "\">").append(content).append("</div>");
        // The page asks for the images of an article while any of them is still missing.
        for (String[] request : resourceRequests) {
            for (int i = 1; i < request.length; i++) {
                if (content.contains("<span id=\"" + request[i] + "\"></span>")) {
                    body.append("<script>send('").append(request[0]).append("');</script>");
                    // One send per request is enough, however many of its images are still
                    // missing.
                    break;
                }
            }
        }
        // The whole page is built and loaded again on every call, which also resets the variables
        // of the page script.
        browser.showMessage(HtmlBuilder.buildHtmlPage("Dictionary", SCRIPT, null, null, css(), null, null, null, null,
                body.toString()));
    }

    private void renderDialogs(StringBuilder body) {
        // All four kinds can show at once, each from the head of its own queue.
        if (closeCallback != null && !messageQueue.isEmpty()) {
            Dialog dialog = messageQueue.get(0);
            body.append("<div class=\"dialog\">").append(title(dialog)).append(escape(String.valueOf(dialog.message))
                    .replace("\n", "<br>")).append("<br><a href=\"nav://dialog_closed\">OK</a></div>");
        }
        if (confirmCallback != null && !confirmQueue.isEmpty()) {
            Dialog dialog = confirmQueue.get(0);
            body.append("<div class=\"dialog\">").append(title(dialog)).append(escape(String.valueOf(dialog.message))
                    .replace("\n", "<br>")).append("<br><a href=\"nav://dialog_confirmedtrue\">Yes</a> ")
                    .append("<a href=\"nav://dialog_confirmedfalse\">No</a></div>");
        }
        if (choiceCallback != null && !choiceQueue.isEmpty()) {
            Dialog dialog = choiceQueue.get(0);
            body.append("<div class=\"dialog\">").append(title(dialog));
            for (int i = 0; i < dialog.items.length; i++) {
                body.append("<div><a href=\"nav://dialog_chosen").append(i).append("\">").append(escape(dialog.items[i]))
                        .append("</a></div>");
            }
            // Cancel answers -1, under the label stored in message or else "Cancel".
            body.append("<a href=\"nav://dialog_chosen-1\">").append(dialog.message != null ? escape(dialog.message) : "Cancel")
                    .append("</a></div>");
        }
        if (inputCallback != null && !inputQueue.isEmpty()) {
            Dialog dialog = inputQueue.get(0);
            body.append("<div class=\"dialog\">").append(title(dialog)).append(escape(String.valueOf(dialog.message)))
                    .append("<br><input id=\"dialog_input\" value=\"")
                    .append(escape(dialog.items[0] != null ? dialog.items[0] : "")).append("\"> ")
                    .append("<a href=\"#\" onclick=\"send('nav://dialog_entered'+$('dialog_input').value);return false;\">OK</a> ")
                    .append("<a href=\"nav://dialog_entered\">Cancel</a></div>");
        }
    }

    private static String title(Dialog dialog) {
        // A null title gives no heading line.
        return dialog.title != null ? "<span class='article_title'>" + escape(dialog.title) + "</span><br>" : "";
    }
}
