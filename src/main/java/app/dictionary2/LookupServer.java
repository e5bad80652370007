/*
 * Runs dictionary management and search for a host application on one background worker thread.
 * Public methods wrap their work in Task objects and enqueue them, and the thread started by the
 * constructor takes them one at a time from the shared tasks vector. Profiles are ordered lists of
 * dictionary ids with per-entry enabled flags; they are kept in the profiles array and stored as
 * properties text through the abstract saveProperty and getProperty pair. Dictionaries are loaded
 * again from the subfolders of the data directory by loadDicts, which also rebuilds the
 * id-to-folder map that resource extraction reads. Searches turn one entry into HTML, score
 * headwords fuzzily or match them by regex over tab-separated dictionary files read in chunks, and
 * a separate single-thread executor extracts article resources into each dictionary's res_cache
 * folder, while subclasses supply storage, messages, option dialogs and state publishing.
 */
package app.dictionary2;

import com.miroro.fora.ForaApp;

import app.archive.ArchiveTools;
import app.archive.FileUtils;
import app.archive.Localizer;
import app.archive.StringTools;
import app.archive.TextUtils;
import app.core.Platform;
import app.dictionary.DictionaryUpgrader;
import app.dictionary.FdbDictionary;
import app.dictionary.NamedValues;
import app.dictionary.RankedItem;
import app.dictionary.WordEntry;
import app.formatter.TextFormatter;
import app.stemmer.Candidate;
import app.stemmer.Stemmer;
import app.util.AppUtils;
import app.util.EventLogger;
import app.util.RunnableWrapper;
import dictzip.DictZipCodec;
import app.detector.FileTypeDetector;
import app.events.DescriptionListener;
import app.events.StatisticsListener;
import app.listener.FullTextListener;
import app.listener.FuzzySearchListener;
import app.listener.NamesListener;
import app.listener.RegexListener;
import app.listener.ResourceListener;
import app.listener.SearchListener;
import app.listener.TaskListener;
import app.search.FullSearchParams;
import app.search.FullTextParams;
import app.search.FuzzySearchParams;
import app.search.RegexSearchParams;
import app.search.SearchParams;
import app.text.EditDistance;
import zip.IndexedZipFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LookupServer
{
  /**
   * Filled lazily by loadProfiles from the stored ProfilesData property. addProfile and
   * removeProfileById assign a new array rather than resizing this one, so code holding the old
   * array keeps a consistent snapshot.
   */
  public Profile[]                    profiles;

  /**
   * Shared by all instances. It runs indexResource jobs one after another on their own thread, so
   * resource extraction does not wait in the task queue behind searches or profile work.
   */
  public final static ExecutorService resourceWorker  = Executors.newSingleThreadExecutor();

  public final static Object          touchLock         = new Object();

  /**
   * Maps each cache folder to the millisecond time touchIfStale last trimmed it; read and written
   * only under touchLock.
   */
  public final static HashMap<File, Long> lastTouched   = new HashMap<File, Long>(16);

  public final static String[] noStrings    = new String[0];

  private final Object                 workerLock      = new Object();

  /**
   * Set to true under workerLock at the end of cleanProfiles; nothing in this class clears it.
   */
  public boolean                      dirty           = false;

  private final Object                 stateLock       = new Object();

  /**
   * The worker loop keeps taking tasks while this is true; stopTasks sets it to false from inside
   * a queued task, under stateLock.
   */
  private boolean                      running         = true;

  /**
   * Source of the random 64-bit ids that nextId hands to tasks and profiles.
   */
  public final Random                 random          = AppUtils.newRandom();

  /**
   * Queue of pending tasks and also the monitor the worker waits on and enqueue notifies. A task
   * stays in it while it runs and is removed only afterwards, so cancelTasks can still flag it and
   * isTaskRunning can still find it.
   */
  private final Vector<Task>           tasks           = new Vector<Task>(8);

  /**
   * Position of the current profile in the profiles array; -1 until loadProfiles restores it or
   * selectProfileIndex sets it.
   */
  public int                          profileIndex          = -1;

  /**
   * Position in the current profile's dictionaryIds that moveEntryUp shifts; -1 means none.
   * selectProfileIndex resets it, and buildState publishes it as DictionaryData.size.
   */
  public int                          moveIndex            = -1;

  private final Object                 idsLock   = new Object();

  /**
   * Ids of fuzzy and regex searches that are still wanted. A search checks for its id before each
   * chunk and stops once the id has been removed, either by the cancel runnable given to onStarted
   * or when the search finishes.
   */
  private ArrayList<Long>              activeIds = new ArrayList<Long>(4);

  public final Object                 mapLock         = new Object();

  /**
   * Maps a dictionary id to its folder. Every loadDicts call rebuilds it, and indexResource reads
   * it through getEntryDirById on the resource thread, so access goes through mapLock.
   */
  public HashMap<Long, File>          dictFiles       = new HashMap<Long, File>();

  protected String dataDir;

  /**
   * The fora_temp folder under the data directory; it is only computed here and returned by
   * getTempDir.
   */
  public File tempDir;

  /**
   * Latest block built by lookupEntryInternal, and the latest list from storeResults, kept so the
   * task classes of this package can read them back through the static accessors below.
   */
  protected SearchResult lastResult = null;
  protected WordEntry[] lastResults = null;

  /**
   * Starts the worker thread at once, so tasks may be enqueued right after construction. Each
   * round picks a task, runs its work unless it is flagged as cancelled, and removes it.
   */
  public LookupServer(final String dataDir)
  {
    this.dataDir = dataDir;
    this.tempDir = new File(dataDir, "fora_temp");

    AppUtils.startNamedThread(new Runnable()
    {
      public void run()
      {
        // Checked once per round. Because stopTasks clears the flag from inside a queued task, the
        // loop ends right after that task has finished.
        while (isRunningFlag())
        {
          final Task t;

          // Returns the task without removing it; removal happens only after the run below.
          t = pickNextTask();

          if (t != null)
          {
            if (!t.isCancelled())
            {
              // --- Run Task ---
              try
              {
                // An Exception thrown by the work runs the task's onCancel runnable, which for
                // lookupAsync and queueLookup is their finished callback. An Error does not run it
                // and is reported through showError instead.
                new RunnableWrapper(t.work).run();
              }
              catch (final Exception x)
              {
                DictionaryUtils.logMessage(x);

                x.printStackTrace();

                if (t.onCancel != null)
                {
                  t.onCancel.run();
                }
              }
              catch (final Error e)
              {
                e.printStackTrace();

                showError(Platform.describeThrowable(e));
              }
            }

            // Removed whether it ran, was skipped as cancelled or failed, so a flagged task is
            // dropped without ever running.
            removeTask(t);
          }

          synchronized (tasks)
          {
            try
            {
              // Waits only when the queue is empty; otherwise the loop goes straight to the next
              // task. Because the size check and the wait share the lock that enqueue holds while
              // adding and notifying, a task added in between is not missed.
              if (tasks.size() == 0)
              {
                tasks.wait();
              }
            }
            catch (final Exception x)
            {
              DictionaryUtils.logMessage(x);
            }
          }
        }
      }
    },"Fora Lookup Server");
  }

  /**
   * Compares canonical paths, so a name with '..' parts that resolves outside the folder fails.
   * The separator appended to the base keeps a sibling such as 'cache2' from matching the folder
   * 'cache', and the folder itself does not count as inside. Any IOException counts as outside.
   */
  private static boolean isInsideFolder(final File folder, final File f)
  {
    try
    {
      final String base;

      base = folder.getCanonicalPath() + File.separator;

      return f.getCanonicalPath().startsWith(base);
    }
    catch (final IOException x)
    {
      return false;
    }
  }

  /**
   * Trims a cache folder at most once every 600000 ms (ten minutes) per folder. The last trim time
   * is read under touchLock, FileUtils.deleteOldestFiles runs outside the lock, and the new time
   * is stored afterwards. A folder that has never been trimmed reads as time 0, so its first call
   * always trims.
   */
  private final static void touchIfStale(final File folder)
  {
    final long lm;

    synchronized (touchLock)
    {
      final Long v;

      v = lastTouched.get(folder);

      lm = (v != null ? v.longValue() : 0);
    }

    if (System.currentTimeMillis() - lm > 600000L)
    {
      FileUtils.deleteOldestFiles(folder, 1024);

      synchronized (touchLock)
      {
        lastTouched.put(folder, System.currentTimeMillis());
      }
    }
  }

  /**
   * Runs synchronously on the caller's thread; buildExtendedIndex calls it from the worker thread.
   */
  public final static void upgradeIndex(final File indexFile, final EventLogger logger)
  {
    DictionaryUpgrader.upgrade(indexFile, logger);
  }

  /**
   * Same as upgradeIndex but also builds full-text data; buildFullTextIndex calls it from the
   * worker thread.
   */
  public final static void upgradeIndexWithFts(final File indexFile, final EventLogger logger)
  {
    DictionaryUpgrader.upgradeWithFts(indexFile, logger);
  }

  /**
   * Every detected type except archives and Hunspell files counts as supported. indexDictionary
   * uses this to decide whether to ask for import options through createDictionary.
   */
  public static boolean isSupportedDict(final File df)
  {
    return FileTypeDetector.detectType(df) != FileTypeDetector.ARCHIVE && FileTypeDetector.detectType(df) != FileTypeDetector.HUNSPELL;
  }

  /**
   * Swaps the entry at the move index with the one at moveIndex - steps, swapping the id and its
   * enabled flag together so the two parallel arrays stay aligned, and then follows the entry with
   * the move index. For example, with moveIndex 3 and steps 1, the slots 2 and 3 swap and
   * moveIndex becomes 2; with steps -1 slot 3 swaps with slot 4. If the target position falls
   * outside the profile, nothing changes.
   */
  public final void moveEntryUp(final int steps)
  {
    final Profile p = getCurrentProfile();

    final int i = getMoveIndex();

    final int x = i-steps;

    if (x >= 0 && x < p.dictionaryIds.length)
    {
      final long  ti;
      final boolean en;

      ti = p.dictionaryIds[i-steps];

      p.dictionaryIds[i-steps] = p.dictionaryIds[i];

      p.dictionaryIds[i] = ti;

      en = p.enabledFlags[i-steps];

      p.enabledFlags[i-steps] = p.enabledFlags[i];

      p.enabledFlags[i] = en;

      setMoveIndex(i-steps);
    }
  }

  /**
   * Serialises all profiles into one properties text: profileCount, plus each profile's own keys
   * under the prefix p_<index>. The text is stored under ProfilesData, and loadProfiles reads the
   * same layout back.
   */
  private void writeProfiles()
  {
    final Profile p[];

    p = loadProfiles();

    final Properties pr;

    pr = new Properties();

    pr.setProperty("profileCount", String.valueOf(p.length));

    for (int i = 0; i < p.length; i++)
    {
      p[i].saveToProperties(pr,"p_"+i+".");
    }

    saveProperty("ProfilesData", DictionaryUtils.propertiesToString(pr));
  }

  /**
   * Finds the first slot that holds id, makes it the move index and shifts it by steps through
   * moveEntryUp, then publishes state and saves the profiles. An id that is not in the current
   * profile changes nothing and saves nothing.
   */
  protected final void moveEntryTo(final long id, final int steps)
  {
    final Profile p;

    p = getCurrentProfile();

    for (int i = 0; i < p.dictionaryIds.length; i++)
    {
      if (p.dictionaryIds[i] == id)
      {
        setMoveIndex(i);

        moveEntryUp(steps);

        notifyStateChanged();

        writeProfiles();

        break;
      }
    }
  }

  public abstract void saveSettings(Settings s);

  public abstract void saveProperty(String key, String value);

  /**
   * Builds one HTML result block from a loaded dictionary's match for tokens and stores it in
   * lastResult. If the dictionary is not loaded, nothing matches, or the formatted content is
   * blank, lastResult keeps its earlier value.
   */
  protected void lookupEntryInternal(final DictionaryBase entry, final String[] tokens, final FullSearchParams p)
  {
    if (entry.isLoaded())
    {
      final NamedValues matchedEntry;

      matchedEntry = entry.lookup(tokens, p.mode);

      if (matchedEntry != null && matchedEntry.values != null && matchedEntry.values.length != 0)
      {
        final String     e;
        final String          name;
        final TextFormatter   fo;
        final String suffix;
        final String content;
        final String       stripped;

        // Random id for the block's div; it is also stored in the SearchResult so the block can be
        // found again in the page.
        e = AppUtils.randomLetters();

        name = matchedEntry.name;

        fo = entry.getFormatter();

        suffix = DictionaryUtils.buildTitleSuffix(fo, name);

        content = fo.format(name, matchedEntry.values);

        if (content != null && content.trim().length() != 0)
        {
          final StringBuilder sh;
          final String         fromTitle;

          sh = new StringBuilder();

          // Localised display name padded with spaces; it is shown as the source label of the
          // result.
          fromTitle = " "+Localizer.localize(entry.getDisplayName(false))+" ";

          sh.append("<div id=\"");
          sh.append(e);
          sh.append("\" dictId=\"");

          // Hidden results get an inline display:none and an extra inner bordered div, which the
          // extra </div><br> further down closes.
          if (p.hidden)
          {
            sh.append(entry.getId());
            sh.append("\" style=\"display:none;\">");
            sh.append("<div class=\"result border\">");
          }
          else
          {
            sh.append(entry.getId());
            sh.append("\">");
          }

          // Bit 1 of the subclass flags puts the source label, floated right, above the content;
          // otherwise the label follows the content.
          if ((getFlags() & 1) != 0)
          {
            sh.append("<div>");
            sh.append("<div class='result_source' style='float: right;'>");
            sh.append(fromTitle);
            sh.append("</div>");
            sh.append(suffix);
            sh.append("</div>");
            sh.append(content);
          }
          else
          {
            sh.append(suffix);
            sh.append(content);
            sh.append("<div class='result_source'>");
            sh.append(fromTitle);
            sh.append("</div>");
          }

          if (p.hidden)
          {
            sh.append("</div><br>");
          }

          sh.append("</div>"); // Close result div

          final SearchResult sr;

          sr = new SearchResult(name, e, sh.toString(), entry.getId(), entry.getName());

          final StringBuilder sb;
          final String         h;

          // Fix curly brackets
          sb = new StringBuilder();

          h = sr.html;

          // Every '{' becomes <hyperlink> and every '}' becomes </hyperlink> across the whole
          // block, wrapper markup included; for example a{b}c turns into
          // a<hyperlink>b</hyperlink>c.
          for (int i = 0, cn = h.length(); i < cn; i++)
          {
            if (h.charAt(i) == '{')
            {
              sb.append("<hyperlink>");
            }
            else
            if (h.charAt(i) == '}')
            {
              sb.append("</hyperlink>");
            }
            else
            {
              sb.append(h.charAt(i));
            }
          }

          sr.html = sb.toString();

          // Hidden results also carry a plain-text copy of the HTML in highlighted.
          if (p.hidden)
          {
            stripped = ForaApp.stripHtml(sr.html);

            sr.highlighted = stripped;
          }

          lastResult = sr;
        }
      }
    }
  }

  // Static access for the tasks of this package (SuggestTask, SuggestListTask, FullTextSearchTask).
  static Profile getCurrentProfile(final LookupServer s) { return s.getCurrentProfile(); }
  static DictionaryBase[] getDicts(final LookupServer s) { return s.loadDicts(); }
  static String getDataDir(final LookupServer s) { return s.dataDir; }
  static void setResultFiles(final LookupServer s, final WordEntry[] r) { s.lastResults = r; }
  static WordEntry[] getResultFiles(final LookupServer s) { return s.lastResults; }
  /**
   * Calls storeResults directly on the caller's thread; nothing is added to the task queue.
   */
  static void queueStoreResults(final LookupServer s, final DictionaryBase entry, final ArrayList<String> entries, final boolean removeDuplication, final ArrayList<FdbDictionary.Candidate> candidates, final int minMatchSize, final EventLogger logger, final File swap) { s.storeResults(entry, entries, removeDuplication, candidates, minMatchSize, logger, swap); }
  static DictionaryBase[] getProfileDicts(final LookupServer s) { return s.getProfileDictList(); }
  static ArrayList<Candidate> buildSuggestions(final LookupServer s, final DictionaryBase[] dicts, final String word) { return s.buildSuggestionList(dicts, word); }
  static boolean hasTask(final LookupServer s, final long id) { return s.isTaskRunning(id); }
  static void setLastResult(final LookupServer s, final SearchResult r) { s.lastResult = r; }
  static SearchResult getLastResult(final LookupServer s) { return s.lastResult; }
  /**
   * Runs lookupEntryInternal on the caller's thread; the result is then read back with
   * getLastResult.
   */
  static void lookupEntry(final LookupServer s, final DictionaryBase dict, final String[] words, final FullSearchParams p) { s.lookupEntryInternal(dict, words, p); }
  static void updateEntry(final LookupServer s, final DictionaryBase dict, final ArrayList<RankedItem> items, final String query, final int mode) { s.updateEntryItems(dict, items, query, mode); }

  /**
   * Replaces lastResults with the dictionary's FDB search over entries, passing a fixed argument
   * of 33554432 (1024*1024*32) and the alternate cache folder. Subclasses may override it.
   */
  protected void storeResults(DictionaryBase entry, ArrayList<String> entries, boolean removeDuplication, ArrayList<FdbDictionary.Candidate> candidates, int minMatchSize, EventLogger nullLogger, File alternateCacheFolder)
  {
    lastResults = entry.getFdbDictionary().search(entries, removeDuplication, candidates, minMatchSize, nullLogger, 1024*1024*32, alternateCacheFolder);
  }

  /**
   * Builds a fresh snapshot on every call and hands it to the subclass, so each publish reflects
   * the dictionaries on disk at that moment.
   */
  private void notifyStateChanged()
  {
    publishState(buildState());
  }

  public abstract void publishState(DictionaryData d);

  /**
   * Takes the first chunk off the list and reads its bytes. The text before the first tab of each
   * line is kept as the headword, the headwords are joined with newlines, and the pattern runs
   * over that text, so translations never match. Each match is added to the suggestion set.
   * Reaching maxResults shows a message and throws, which ends searchRegex's loop while the
   * results collected so far are still sent.
   */
  private void matchChunk(final RegexListener cb, final RegexSearchParams params, final HashSet<Suggestion> suggestions, final Pattern p, final RandomAccessFile raf, final byte fileBuffer[], final ArrayList<FileChunk> chunks, final long processedBytes[], final long totalBytes) throws IOException
  {
    final FileChunk ch;

    ch = chunks.get(0);

    chunks.remove(0);

    final long start;
    final long end;
    final long length;

    start = ch.start;

    end   = ch.end;

    raf.seek(start);

    final int bytesRead;

    // Chunk ends are inclusive, hence the +1. The chunk must fit in fileBuffer, since the length
    // is read straight into it.
    length     = end - start + 1;

    bytesRead  = raf.read(fileBuffer, 0, (int) length);

    final StringBuilder sb;

    sb = new StringBuilder(bytesRead);

    // Each pass handles one line: the headword is decoded, then j skips to the newline and i moves
    // past it.
    for (int i = 0; i < bytesRead-1;)
    {
      int j;

      j = i;

      // Words
      while (fileBuffer[j] != '\t')
      {
        j++;
      }

      final String s;

      // Decodes the headword bytes i to j-1 as UTF-8, so multibyte headwords come out whole.
      s = new String(fileBuffer, i, j-i, "UTF-8");

      sb.append(s);

      sb.append('\n');

      // Translations, up to the end of the chunk where the file's last line has no '\n'
      while (j < bytesRead && fileBuffer[j] != '\n')
      {
        j++;
      }

      i = j + 1;
    }

    final Matcher m;

    m  = p.matcher(sb);

    while (m.find())
    {
      suggestions.add(new Suggestion(m.group(),0));

      if (suggestions.size() >= params.maxResults)
      {
        showMessage("Too many results");

        throw new RuntimeException("Too many results");
      }
    }

    // processedBytes is a one-element array, so the running total kept by the caller grows across
    // calls. For example, 49152 of 131072 bytes reports 37 percent.
    processedBytes[0] += length;

    cb.onProgress((int) ((processedBytes[0]*100l) / Math.max(1l, totalBytes)));
  }

  /**
   * Removes every occurrence of itemId: from all profiles when removeFromOthers is true, otherwise
   * from the current profile only. It neither saves the profiles nor publishes state.
   */
  protected final void setProfileEntryFlag(final long itemId, final boolean removeFromOthers)
  {
    if (removeFromOthers)
    {
      final Profile[] p;

      p = loadProfiles();

      for (final Profile prof : p)
      {
        prof.removeAllOccurrences(itemId);
      }
    }
    else
    {
      final Profile p;

      p = getCurrentProfile();

      p.removeAllOccurrences(itemId);
    }
  }

  /**
   * Copies the profiles before and after the removed one into a shorter array, renumbers
   * createdOn, and selects the profile just before the removed position, clamped to the remaining
   * range. Removing index 2 of 4 selects index 1, and removing index 0 selects index 0. An unknown
   * id changes nothing. If no profile remains, the loadProfiles call adds a Default profile first.
   */
  private void removeProfileById(final long id)
  {

    if (Profile.indexOfProfileId(loadProfiles(), id) != -1)
    {
      final Profile[] old;
      int             x;

      x = -1;

      old = loadProfiles();

      for (int i = 0; i < old.length; i++)
      {
        if (old[i].id == id)
        {
          x = i;
          break;
        }
      }

      final Profile[] np;

      np = new Profile[old.length-1];

      System.arraycopy(old, 0, np, 0, x);

      System.arraycopy(old, x+1, np, x, old.length-x-1);

      this.profiles = np;

      reindexProfiles();

      final Profile[] remaining;

      remaining = loadProfiles();

      x--;

      selectProfileIndex(Math.max(0, Math.min(x, remaining.length-1)));
    }
  }

  /**
   * Task equality depends only on id, so this removes the queued task that has the same id.
   */
  private void removeTask(final Task t)
  {
    synchronized (tasks)
    {
      tasks.remove(t);
    }
  }

  /**
   * On the worker thread, tries to add the dictionary at path to the current profile, runs onAdded
   * or onNotAdded depending on the result, then publishes state. Both runnables must be non-null,
   * because the chosen one is run without a check.
   */
  public void addDictionaryThen(final String path, final Runnable onAdded, final Runnable onNotAdded)
  {
    post(new Runnable()
    {
      public void run()
      {
        (addDictionary(path) ? onAdded : onNotAdded).run();

        notifyStateChanged();
      }
    });
  }

  /**
   * Adds id to the current profile, or re-enables it if it is already there. It neither publishes
   * state nor saves the profiles.
   */
  public void addEntryThen(final long id, final Runnable onFinish)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        addProfileEntry(id);
        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  /**
   * Appends and selects a new empty profile, then publishes state before running onFinish.
   */
  public void addProfileThen(final String name, final Runnable onFinish)
  {
    post(new Runnable()
    {
      public void run()
      {
        addProfile(name);
        notifyStateChanged();
        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  /**
   * Keeps one slot per id: a new id is appended as enabled, and an id already present is only
   * switched on.
   */
  private void addProfileEntry(final long id)
  {
    if (!getCurrentProfile().containsId(id))
    {
      getCurrentProfile().addEntry(id, true);
    }
    else
    {
      getCurrentProfile().setEnabledForId(id, true);
    }
  }

  /**
   * Unknown ids and the profile that is already current are ignored; in those cases onFinish does
   * not run either.
   */
  public void selectProfile(final long profileId, final Runnable onFinish)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        final int p;

        p = Profile.indexOfProfileId(loadProfiles(), profileId);

        if (p != -1 && getProfileIndexValue() != p)
        {
          selectProfileIndex(p);
          notifyStateChanged();
          if (onFinish != null) { onFinish.run(); }
        }
      }
    });
  }

  /**
   * Receives a dictionary's folder from getEntryFile, called on the worker thread.
   */
  public interface FileCallback
  {
    public void onFile(final File dict);
  }

  /**
   * Wraps r as a type 4 task with a fresh id and no onCancel. cancelTasks flags only types 2 and
   * 3, so posted work survives new searches; stopTasks still flags it.
   */
  private void post(final Runnable r)
  {
    enqueue(new Task(nextId(), 4, r, null));
  }

  /**
   * Deletes the res_cache folder of each data subfolder that loads as a dictionary; folders that
   * fail to load are left as they are.
   */
  public void cleanResCaches()
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        for (final File f : listDictDirs())
        {
          boolean locked = false;

          try
          {
            DictionaryBase.load(f.getAbsolutePath());

            locked = true;
          }
          catch (final Exception x)
          {
          }

          if (locked)
          {
            final File resCacheDir;

            resCacheDir = new File(f, "res_cache");

            if (resCacheDir.isDirectory())
            {
              FileUtils.deleteRecursively(resCacheDir);
            }
          }
        }
      }
    });
  }

  /**
   * Appends an empty profile with a fresh random id, renumbers createdOn so the new profile sorts
   * last, and selects it, which also stores its id as ProfileId. The profile list itself is not
   * saved here.
   */
  private void addProfile(final String name)
  {
    final Profile newProfile;

    newProfile = new Profile(nextId(), name, new long[0], new boolean[0]);

    final Profile oldProfiles[], nw[];

    oldProfiles = this.profiles;

    nw = new Profile[oldProfiles.length+1];

    System.arraycopy(oldProfiles, 0, nw, 0, oldProfiles.length);

    nw[nw.length-1] = newProfile;

    this.profiles = nw;

    reindexProfiles();

    selectProfileIndex(Profile.indexOfProfileId(loadProfiles(), newProfile.id));
  }

  /**
   * Cancels queued suggestion tasks (type 2), and also searches (type 3) when cancelOthers is set,
   * then queues a SuggestListTask as type 3 with the trimmed query. Its onCancel runnable runs
   * only if the work throws, and then reports onFinished for the same id.
   */
  public void lookupAsync(final SearchListener cb, final FullSearchParams p)
  {
    cancelTasks(p.cancelOthers);

    final String word    = p.query.trim();
    final long id      = nextId();

    enqueue(new Task(id, 3, new SuggestListTask(this, cb, id, p, word), new Runnable()
    {
      public void run()
      {
        cb.onFinished(id, isTaskRunning(id));
      }
    }));
  }

  /**
   * Appends in arrival order and wakes the worker. pickNextTask may still run later tasks ahead of
   * queued type 5 tasks.
   */
  public final void enqueue(final Task t)
  {
    synchronized (tasks)
    {
      tasks.add(t);
      try { tasks.notifyAll(); } catch (final Exception x) { DictionaryUtils.logMessage(x); }
    }
  }

  /**
   * On the worker thread, removes the dictionary's id from every profile and reloads the
   * dictionary; nothing is published or saved. An unknown id only shows a message, and onFinish
   * does not run.
   */
  public void enableEntry(final long id, final Runnable onFinish)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict;

        dict = DictionaryBase.findById(loadDicts(), id);

        if (dict != null)
        {
          setProfileEntryFlag(dict.getId(), true);
          dict.reload();

          if (onFinish != null) { onFinish.run(); }
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  /**
   * After this, createdOn holds each profile's array position, which is the order loadProfiles
   * sorts by on the next load.
   */
  public final void reindexProfiles()
  {
    for (int i = 0; i < this.profiles.length; i++)
    {
      this.profiles[i].createdOn = i;
    }
  }

  /**
   * Edits only DictionaryInfo entries that have a main file; other types are ignored without a
   * message. The openDictionary dialog runs on its own thread so the worker is not blocked while
   * the dialog is open. The chosen values are applied and written to the main file by a second
   * posted task, back on the worker thread, and onFinish runs only when that save succeeds.
   */
  public void editDictProperties(final long entryId, final Runnable onFinish)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict = DictionaryBase.findById(loadDicts(), entryId);

        if (dict != null)
        {
          if (dict instanceof DictionaryInfo)
          {
            final DictionaryInfo d;

            d = (DictionaryInfo) dict;

            final File dictFile;

            dictFile = d.getFdbDictionary().getMainFile();

            if (dictFile != null)
            {
              // The current values prefill the dialog; only the language codes of the two locales
              // are passed.
              final String label, description, fromLang, toLang;

              label       = d.name;
              description = d.description;
              fromLang    = d.sourceLanguage.getLanguage();
              toLang      = d.targetLanguage.getLanguage();

              AppUtils.startNamedThread(new Runnable()
              {
                @Override
                public void run()
                {
                  final DictionaryOptions res;

                  res = openDictionary(dictFile, false, label, description, fromLang, toLang, true);

                  if (res != null)
                  {
                    post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        d.name               = res.label;
                        d.description        = res.description;
                        // res.locale becomes the source language and res.collatorLocale the target
                        // language.
                        d.sourceLanguage     = res.locale;
                        d.targetLanguage     = res.collatorLocale;

                        final boolean success;

                        success = FileUtils.saveProperties(d.toProperties(), dictFile, "Edited on "+AppUtils.formatDateTime(System.currentTimeMillis()));

                        if (success)
                        {
                          if (onFinish != null) { onFinish.run(); }
                        }
                      }
                    });
                  }
                }
              },"Dictionary Properties Editor");

            }
          }
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  /**
   * Only sets flags. The worker skips a flagged task when it reaches it, while a task that is
   * already running sees the flag only if its own work checks it. Suggestion tasks (type 2) are
   * always flagged, searches (type 3) only when cancelSearches is set, and other types are left
   * alone.
   */
  public void cancelTasks(final boolean cancelSearches)
  {
    synchronized (tasks)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task e;

        e = tasks.elementAt(i);

        if (e.getType() == 2 || (cancelSearches && e.getType() == 3))
        {
          e.cancel();
        }
      }
    }
  }

  /**
   * Ignored when profileId no longer names the current profile, so a request built from an older
   * state cannot change a different profile. Otherwise it publishes state and saves the profiles.
   */
  public void setProfileItemFlag(final long profileId, final long itemId, final boolean flag)
  {
    post(new Runnable()
    {
      public void run()
      {
        if (getCurrentProfile().id == profileId)
        {
          getCurrentProfile().setEnabledForId(itemId, flag);

          notifyStateChanged();

          writeProfiles();
        }
      }
    });
  }

  /**
   * Flags every queued task with this id; duplicates are all flagged.
   */
  public void cancelTask(final long id)
  {
    synchronized (tasks)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task t;

        t = tasks.elementAt(i);

        if (t.getId() == id)
        {
          t.cancel();
        }
      }
    }
  }

  /**
   * Loads the folder at path and adds its id to the current profile. It returns true when the id
   * was new to the profile and no more than one loaded folder carries it. If the id was already in
   * the profile, or another folder also carries it, the folder at path is deleted and false is
   * returned; in the second case the id has still been added. A folder that fails to load returns
   * false and is kept.
   */
  protected final boolean addDictionary(final String path)
  {
    DictionaryBase dict;

    dict = null;

    try
    {
      dict = DictionaryBase.load(path);
    }
    catch (final Exception x)
    {
    }

    final File deleteDict;

    if (dict != null)
    {
      if (!getCurrentProfile().containsId(dict.getId()))
      {
        final DictionaryBase[] dicts;
        int c;

        dicts = loadDicts();

        c = 0;

        for (final DictionaryBase d2 : dicts)
        {
          if (d2.getId() == dict.getId())
          {
            c++;
          }
        }

        addProfileEntry(dict.getId());

        if (c > 1)
        {
          deleteDict = new File(path);
        }
        else
        {
          return true; // Don't need to delete it
        }
      }
      else
      {
        deleteDict = new File(path);
      }

      FileUtils.deleteRecursively(deleteDict);

      return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Type 5 marks background work: pickNextTask runs it only when no task of another type is
   * queued, and cancelTasks never flags it.
   */
  public void enqueueRunnable(final Runnable runnable)
  {
    enqueue(new Task(nextId(), 5, runnable, null));
  }

  /**
   * On the resource thread, resolves names[index] to a file in the dictionary's res_cache folder,
   * extracting it first if needed, and passes the file or null to cb. A cached hit on the full
   * relative path or on its last segment returns at once after refreshing the file's modified
   * time. On a miss, every name in the array is extracted from each zip in the folder in turn,
   * first by full path and then by short name, and after that copied from sibling subfolders,
   * stopping once all wanted files exist.
   */
  public void indexResource(final ResourceListener cb,final long entryId, final String[] names, final int index)
  {
    resourceWorker.execute(new Runnable()
    {
      @Override
      public void run()
      {
        File result = null;

        final File dir;

        // Uses the map filled by the latest loadDicts; an id not seen there gives null, and cb
        // then receives null.
        dir = getEntryDirById(entryId);

        if (dir != null)
        {
          final File resCacheFolder;

          resCacheFolder = new File(dir, "res_cache");

          if (resCacheFolder.isDirectory() || resCacheFolder.mkdirs())
          {
            final String name;

            name = names[index];

            final File cachedFile, cachedFlatFile;

            cachedFile = new File(resCacheFolder, name);

            final String lastPathSegment;

            lastPathSegment = FileUtils.lastPathSegment(name);

            // The flat name is used only when it resolves inside the cache folder; for example,
            // img/a.png has the flat file res_cache/a.png.
            cachedFlatFile  = (lastPathSegment != null && isInsideFolder(resCacheFolder, new File(resCacheFolder, lastPathSegment)) ? new File(resCacheFolder, lastPathSegment) : null);

            // A name that escapes the cache folder, such as ../x, is refused before any file is
            // read or written.
            if (!isInsideFolder(resCacheFolder, cachedFile))
            {
              cb.onResource(null);

              return;
            }

            if (cachedFile.isFile())
            {
              cachedFile.setLastModified(System.currentTimeMillis());

              cb.onResource(cachedFile);

              return;
            }
            else
            if (cachedFlatFile != null && cachedFlatFile.isFile())
            {
              cachedFlatFile.setLastModified(System.currentTimeMillis());

              cb.onResource(cachedFlatFile);

              return;
            }
            else
            {
              // The cache is trimmed only on a miss, and at most once every ten minutes per
              // folder.
              touchIfStale(resCacheFolder);

              final ArrayList<File> cachedFiles;

              // Collects every wanted target, full and flat, that does not exist yet; the loops
              // below stop early once this list is empty.
              cachedFiles = new ArrayList<File>(names.length*2);

              for (final String indexedFileName : names)
              {
                final File target;

                target = new File(resCacheFolder, indexedFileName);

                if (!target.isFile() && !cachedFiles.contains(target))
                {
                  cachedFiles.add(target);
                }

                final String s;

                s = FileUtils.lastPathSegment(indexedFileName);

                if (s != null)
                {
                  final File flatTarget;

                  flatTarget = new File(resCacheFolder, s);

                  if (!flatTarget.isFile() && !cachedFiles.contains(flatTarget))
                  {
                    cachedFiles.add(flatTarget);
                  }
                }
              }

              final File[] zips;

              // Each .zip file directly inside the dictionary folder is tried in listing order
              // until every wanted file exists.
              zips = dir.listFiles(new FileFilter()
              {
                @Override
                public boolean accept(File pathname)
                {
                  return FileUtils.isFileWithExtension(pathname, ".zip");
                }
              });

              if (zips != null && zips.length != 0)
              {
                final ArrayList<File> linkedZips;
                IndexedZipFile zip;

                linkedZips = new ArrayList<File>(zips.length);

                linkedZips.addAll(Arrays.asList(zips));

                do
                {
                  final File zipFile;

                  zipFile = linkedZips.get(0);

                  linkedZips.remove(0);

                  zip = null;

                  // (1) Extract required zip files
                  try
                  {
                    // The index is built for the whole names array, so openEntry(i) refers to
                    // names[i]. A stale index is reported to the subclass through onFileIndexed.
                    zip = new IndexedZipFile(zipFile, names, new IndexedZipFile.StaleIndexListener()
                    {
                      @Override
                      public void onStaleIndex(File f)
                      {
                        onFileIndexed(f);
                      }
                    });

                    for (int i = 0; i < names.length; i++)
                    {
                      final String curName;

                      curName = names[i];

                      final InputStream in;

                      in = zip.openEntry(i);

                      // A null stream means this zip has no such entry, so the name is left for
                      // later zips or folders.
                      if (in != null)
                      {
                        final File dstFile;

                        dstFile = new File(resCacheFolder, curName);

                        // Every destination is checked, not only the requested one, so no listed
                        // name can be written outside the cache folder.
                        if (isInsideFolder(resCacheFolder, dstFile))
                        {
                          FileUtils.copyStreamToFile(in, dstFile);
                        }
                        else
                        {
                          try { in.close(); } catch (final Exception x3) { /* Ignore */ }
                        }
                      }
                    }
                  }
                  catch (final Exception x)
                  {
                    x.printStackTrace();
                  }
                  finally
                  {
                    if (zip != null)
                    {
                      try { zip.close(); } catch (final Exception x2) { /* Ignore */ }
                    }
                  }

                  // The second pass looks entries up by their last path segment and writes them
                  // flat into the cache. Names that already equal their short form are skipped,
                  // since the first pass has covered them.
                  if (FileUtils.countFileNames(names) != 0)
                  {
                    final String[] shortFileNames;

                    shortFileNames = FileUtils.lastPathSegments(names);

                    // (2) Extract short names
                    try
                    {
                      zip = new IndexedZipFile(zipFile, shortFileNames, new IndexedZipFile.StaleIndexListener()
                      {
                        @Override
                        public void onStaleIndex(File f)
                        {
                          onFileIndexed(f);
                        }
                      });

                      for (int i = 0; i < shortFileNames.length; i++)
                      {
                        final String curName;

                        curName = shortFileNames[i];

                        if (!curName.equals(names[i]))
                        {
                          final InputStream in;

                          in = zip.openEntry(i);

                          if (in != null)
                          {
                            final File dstFile;

                            dstFile = new File(resCacheFolder, curName);

                            if (isInsideFolder(resCacheFolder, dstFile))
                            {
                              FileUtils.copyStreamToFile(in, dstFile);
                            }
                            else
                            {
                              try { in.close(); } catch (final Exception x3) { /* Ignore */ }
                            }
                          }
                        }
                      }

                    }
                    catch (final Exception x)
                    {
                      x.printStackTrace();
                    }
                    finally
                    {
                      if (zip != null)
                      {
                        try { zip.close(); } catch (final Exception x2) { /* Ignore */ }
                      }
                    }

                  }

                  // Drops targets that now exist; going backwards keeps remove(i) from shifting
                  // elements that have not been visited yet.
                  for (int i = cachedFiles.size()-1; i >= 0; i--)
                  {
                    final File curF;

                    curF = cachedFiles.get(i);

                    if (curF.isFile())
                    {
                      cachedFiles.remove(i);
                    }
                  }
                }
                while (linkedZips.size() != 0 && cachedFiles.size() != 0);
              }

              if (cachedFiles.size() != 0) // Needs files not in zip
              {
                // (3) Copy the files from the other subfolders

                final File[] siblings;

                // Fallback for loose files: each subfolder other than res_cache is searched under
                // the full relative names, and both the source and the destination must stay
                // inside their folders.
                siblings = dir.listFiles(FileUtils.directoryFilter);

                if (siblings != null && siblings.length != 0)
                {
                  final ArrayList<File> linkedDirs;

                  linkedDirs = new ArrayList<File>(siblings.length);

                  linkedDirs.addAll(Arrays.asList(siblings));

                  do
                  {
                    final File cf;

                    cf = linkedDirs.get(0);

                    linkedDirs.remove(0);

                    if (!resCacheFolder.equals(cf))
                    {
                      for (final String curName : names)
                      {
                        final File srcFile, dstFile;

                        srcFile = new File(cf, curName);

                        dstFile = new File(resCacheFolder, curName);

                        if (srcFile.isFile() && isInsideFolder(cf, srcFile) && isInsideFolder(resCacheFolder, dstFile))
                        {
                          FileUtils.copyFile(srcFile, dstFile);
                        }
                      }
                    }

                    for (int i = cachedFiles.size()-1; i >= 0; i--)
                    {
                      final File curF;

                      curF = cachedFiles.get(i);

                      if (curF.isFile())
                      {
                        cachedFiles.remove(i);
                      }
                    }
                  }
                  while (linkedDirs.size() != 0 && cachedFiles.size() != 0);

                }

              }

              // Prefers the full-path file over the flat one; the result stays null if neither has
              // appeared.
              if (cachedFile.isFile())
              {
                result = cachedFile;
              }
              else
              if (cachedFlatFile != null && cachedFlatFile.isFile())
              {
                result = cachedFlatFile;
              }
            }

          }
        }

        cb.onResource(result);
      }
    });
  }

  /**
   * Cancels pending suggestions and searches, registers a random id with ActiveSearches, and gives
   * the listener a runnable that unregisters it. It then queues a FullTextSearchTask as a type 3
   * task with no onCancel.
   */
  public void searchAsync(final FullTextListener cb, final FullTextParams params)
  {
    cancelTasks(true);

    final long id = random.nextLong();

    ActiveSearches.register(id);

    cb.onStarted(id, new Runnable()
    {
      @Override
      public void run()
      {
        ActiveSearches.unregister(id);
      }
    });

    final Task t = new Task(id, 3, new FullTextSearchTask(this, id, params, cb), null);

    enqueue(t);
  }

  /**
   * First flags every queued task, then posts a task that clears running. That task was added
   * after the flagging, so it is not flagged and runs. The worker exits after it, and onFinish
   * runs on the worker thread as its last act, so tasks still waiting at that point are never
   * taken.
   */
  public void stopTasks(final Runnable onFinish)
  {
    synchronized (tasks)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task curTask;

        curTask = tasks.elementAt(i);

        curTask.cancel();
      }
    }

    post(new Runnable()
    {
      public void run()
      {
        try
        {
          synchronized (stateLock)
          {
            running = false;
          }
        }
        catch (final Exception x)
        {
          DictionaryUtils.logMessage(x);
        }

        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  /**
   * Scores every headword of one dictionary against the query, one chunk at a time on the worker
   * thread, sending partial results through onProgress and a final merged, sorted list through
   * onResults. The id is registered in activeIds before posting, and the cancel runnable given to
   * onStarted removes it, which stops the loop before the next chunk. onResults is still sent
   * after an error or cancellation, with whatever has been collected.
   */
  public void fuzzySearch(final FuzzySearchListener listener, final FuzzySearchParams params)
  {
    cancelTasks(true);

    final long id;

    id = AppUtils.newRandom().nextLong();

    synchronized (idsLock)
    {
      activeIds.add(id);
    }

    post(new Runnable()
    {
      public void run()
      {
        final ArrayList<ScoredWord> exactWords, phraseWords, prefixWords, substringWords, suffixWords;
        final DictionaryBase dict;

        // Five bucket lists, each capped by its own limit in params and filled through
        // ScoredWord.addBounded; the +1 leaves room for one entry beyond the cap.
        exactWords    = new ArrayList<ScoredWord>(params.exactCap+1);
        phraseWords   = new ArrayList<ScoredWord>(params.phraseCap+1);
        prefixWords   = new ArrayList<ScoredWord>(params.prefixCap+1);
        substringWords= new ArrayList<ScoredWord>(params.containCap+1);
        suffixWords   = new ArrayList<ScoredWord>(params.endCap+1);

        dict = DictionaryBase.findById(loadDicts(), params.dictId);

        if (dict != null)
        {
          RandomAccessFile raf = null;

          try
          {
            listener.onStarted(id, new Runnable()
            {
              @Override
              public void run()
              {
                synchronized (idsLock)
                {
                  activeIds.remove(id);
                }
              }
            }, dict.getName());

            final File dictFile;

            dictFile = dict.getDictionaryFile();

            raf = new RandomAccessFile(dictFile, "r");

            final byte fileBuffer[];
            final ArrayList<FileChunk> chunks;
            final long totalBytes;
            final long processedBytes[];

            fileBuffer        = new byte[32*1024];
            chunks            = FileChunk.splitIntoChunks(dictFile, raf, fileBuffer);
            totalBytes        = dictFile.length();
            processedBytes    = new long[] { 0l};

            final Locale l;

            // The query is lowercased with the dictionary's source language, or with the Hunspell
            // dictionary's language, and with English for other types, so case rules follow the
            // dictionary's language.
            l = dict instanceof DictionaryInfo ? ((DictionaryInfo) dict).sourceLanguage : Locale.ENGLISH;

            final Locale collatorLanguage;
            final String lowercaseQuery;

            collatorLanguage = dict instanceof HunspellDictionary ? new Locale(((HunspellDictionary) dict).language) : l;

            lowercaseQuery    = params.word.toLowerCase(collatorLanguage);

            boolean cancelledSearch = false;

            // The membership test runs under idsLock before each chunk, so a cancel made from
            // another thread takes effect at the next chunk boundary.
            while (!cancelledSearch && chunks.size() != 0)
            {
              synchronized (idsLock)
              {
                cancelledSearch = true;

                for (final Long curId : activeIds)
                {
                  if (cancelledSearch && curId.longValue() == id)
                  {
                    cancelledSearch = false;
                  }
                }
              }

              if (!cancelledSearch)
              {
                scoreLines(listener, params, lowercaseQuery, exactWords, phraseWords, prefixWords, substringWords, suffixWords, raf, fileBuffer, chunks, processedBytes, totalBytes);
              }
            }
          }
          catch (final Exception x)
          {
            x.printStackTrace();

            showMessage("Error in fuzzy search");
          }
          finally
          {
            if (raf != null)
            {
              try { raf.close();} catch (final Exception x2) { /* Ignore */ }
            }

            // The final result merges and sorts the same five buckets in the same way as each
            // progress update.
            final ArrayList<ArrayList<ScoredWord>> subIndexes;
            final ArrayList<ScoredWord> entries;

            subIndexes = new ArrayList<ArrayList<ScoredWord>>(5);

            subIndexes.add(exactWords);

            subIndexes.add(phraseWords);

            subIndexes.add(prefixWords);

            subIndexes.add(substringWords);

            subIndexes.add(suffixWords);

            entries = ScoredWord.merge(subIndexes);

            Collections.sort(entries, Suggestion.wordOrder);

            listener.onResults(id, ScoredWord.toWords(entries.toArray(new ScoredWord[0])));

            synchronized (idsLock)
            {
              activeIds.remove(id);
            }
          }
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  public abstract void showError(String message);

  /**
   * Cancels searches and suggestions first, then reports the names and ids of the enabled profile
   * dictionaries that have a dictionary file, in profile order, as two parallel arrays.
   */
  public void listEntries(final NamesListener showCb)
  {
    cancelTasks(true);

    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase[] dicts;
        final ArrayList<DictionaryBase> r;

        dicts = getProfileDictList();

        r = new ArrayList<DictionaryBase>(dicts.length);

        for (final DictionaryBase dct : dicts)
        {
          if (dct.getDictionaryFile()!= null)
          {
            r.add(dct);
          }
        }

        final String[] names;
        final long[] ids;

        names   = new String[r.size()];

        ids     = new long[r.size()];

        for (int i = 0; i < r.size(); i++)
        {
          final DictionaryBase dct;

          dct     = r.get(i);

          names[i] = dct.getName();

          ids[i]   = dct.getId();
        }

        showCb.onNames(names, ids);
      }
    });
  }

  /**
   * For each line of the chunk, takes the headword before the first tab and scores it against the
   * lowercased query with EditDistance. A single-word headword goes to the exact bucket with its
   * raw distance. A multi-word headword goes to the phrase bucket with the best distance of the
   * whole headword or any of its words, plus 5. Independently, a headword of a different length
   * that starts with, ends with, or otherwise contains the query also goes to the prefix, suffix
   * or substring bucket.
   */
  private void scoreLines(final FuzzySearchListener showCb, final FuzzySearchParams fs, final String queryText, final ArrayList<ScoredWord> exactWords, final ArrayList<ScoredWord> phraseWords, final ArrayList<ScoredWord> prefixWords, final ArrayList<ScoredWord> substringWords, final ArrayList<ScoredWord> suffixWords, final RandomAccessFile raf, final byte fileBuffer[], final ArrayList<FileChunk> chunks, final long processedBytes[], final long totalBytes) throws IOException
  {
    final FileChunk ch;

    ch = chunks.get(0);

    chunks.remove(0);

    final long start, end, length;
    final int bytesRead;

    start       = ch.start;

    end         = ch.end;

    raf.seek(start);

    length      = end - start + 1;

    bytesRead   = raf.read(fileBuffer, 0, (int) length);

    for (int i = 0; i < bytesRead-1;)
    {
      int j;

      j = i;

      // Words
      while (fileBuffer[j] != '\t')
      {
        j++;
      }

      final String s;

      s = new String(fileBuffer, i, j-i, "UTF-8");

      int space;

      space = 0;

      // Does the word contain a separator?
      for (int k = i; k < j; k++)
      {
        // One separator byte is enough to treat the headword as a phrase.
        if (StringTools.isSeparator((char) fileBuffer[k]))
        {
          space = 1;
          break;
        }
      }

      final int base;

      base = EditDistance.distance(s, queryText);

      int sub;

      sub = base;

      if (space != 0)
      {
        final int n;

        n = s.length();

        int start2;

        start2 = 0;

        // Splits the headword at separator runs and keeps the smallest distance of any word. For
        // example, query 'tea' against 'green tea' checks 'green' and then 'tea', giving 0 and a
        // phrase score of 5.
        do
        {
          int e;

          while (start2 < n && StringTools.isSeparator(s.charAt(start2)))
          {
            start2++;
          }

          e = start2 + 1;

          while (e < n && !StringTools.isSeparator( s.charAt(e))  )
          {
            e++;
          }

          // Trailing separators can leave start2 at n, making e equal to n + 1; this check skips
          // that empty tail.
          if (e <= n)
          {
            final CharSequence subcs;

            subcs = s.subSequence (start2, e);

            sub = Math.min(sub, EditDistance.distance(subcs, queryText));
          }

          start2 = e;
        }
        while (start2 < n);
      }

      final int diff;

      // r is the position where the query was found, -1 when it is absent. diff 0 keeps
      // same-length hits out of the prefix, suffix and contains buckets. With query 'cat': 'cats'
      // has r 0 and diff 1, a prefix scored 28; 'bobcat' has r 3 equal to diff 3, a suffix scored
      // 26; 'scatter' has r 1 and diff 4, a contains match scored 29.
      diff = s.length() - queryText.length();

      final boolean startsWithText;
      final boolean endsWithText;
      final boolean containsText;
      final int     r;

      r         = StringTools.searchSequence(s, queryText);
      startsWithText  = r == 0 && diff != 0;
      endsWithText    = r != -1 && r == diff && diff != 0;
      containsText    = r != -1 && diff != 0 && !startsWithText && !endsWithText;

      if (space != 0)
      {
        // Multi-word headwords score 5 worse than their best word, so exact single words rank
        // ahead of phrases with the same distance.
        ScoredWord.addBounded(phraseWords, fs.phraseCap, s, sub + 5, 4);
      }
      else
      {
        ScoredWord.addBounded(exactWords, fs.exactCap, s, sub, 2);
      }

      if (startsWithText)
      {
        ScoredWord.addBounded(prefixWords, fs.prefixCap, s, Math.abs(diff) + 27, 8);
      }

      if (containsText)
      {
        ScoredWord.addBounded(substringWords, fs.containCap, s, Math.abs(diff) + 25, 16);
      }

      if (endsWithText)
      {
        ScoredWord.addBounded(suffixWords, fs.endCap, s, Math.abs(diff) + 23, 32);
      }

      // Skips the translation part of the line; the last line of a chunk may end at bytesRead
      // without a newline.
      while (j < bytesRead && fileBuffer[j] != '\n')
      {
        j++;
      }

      i = j + 1;
    }

    processedBytes[0] += length;

    final ArrayList<ArrayList<ScoredWord>> ar;
    final ArrayList<ScoredWord> res;

    ar = new ArrayList<ArrayList<ScoredWord>>(5);

    ar.add(exactWords);

    ar.add(phraseWords);

    ar.add(prefixWords);

    ar.add(substringWords);

    ar.add(suffixWords);

    res = ScoredWord.merge(ar);

    Collections.sort(res, Suggestion.wordOrder);

    showCb.onProgress((int) ((processedBytes[0]*100l) / Math.max(1l, totalBytes)), ScoredWord.join(res));
  }

  /**
   * Builds a plain-text description: name and type; for DictionaryInfo, whether the extended index
   * and the full-text data are present (Yes when no rebuild is needed); the article count; and the
   * description after a blank line when there is one.
   */
  public void describeEntry(final long id, final DescriptionListener listener)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict;

        dict = DictionaryBase.findById(loadDicts(), id);

        if (dict != null)
        {
          final StringBuilder sb;

          sb = new StringBuilder();

          sb.append("Name: ");

          sb.append(dict.getName());

          sb.append("\n");

          sb.append("Type: ");

          sb.append(dict.getTypeName());

          sb.append("\n");

          if (dict instanceof DictionaryInfo)
          {
            sb.append("Extended: ");

            sb.append(dict.needsIndexRebuild() ? "No" : "Yes");

            sb.append("\n");

            sb.append("Full-Text Search: ");

            sb.append(dict.needsDictionaryRebuild() ? "No" : "Yes");

            sb.append("\n");
          }

          sb.append(DictionaryUtils.buildArticleCountText(dict));

          sb.append("\n");

          final String desc;

          desc = dict.getDescription();

          if (desc != null)
          {
            sb.append("\n\n");

            sb.append(desc);
          }

          listener.onDescription(sb.toString());
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  /**
   * Builds lookup candidates in order: the word lowercased in each distinct source language of the
   * DictionaryInfo dictionaries, the trimmed word, the trimmed word with non-alphanumeric edges
   * removed if that changes it, and then, per language, the lowercased trimmed form followed by
   * its stems. Each candidate is added only once, so its first appearance sets its position. With
   * no DictionaryInfo dictionaries, only the trimmed and edge-trimmed forms are produced and
   * nothing is stemmed.
   */
  protected ArrayList<Candidate> buildSuggestionList(final DictionaryBase[] dicts, final String word)
  {
    final ArrayList<Candidate> matches;
    final ArrayList<String> locales;

    matches = new ArrayList<Candidate>(8);

    locales = new ArrayList<String>();

    for (final DictionaryBase d : dicts)
    {
      if (d instanceof DictionaryInfo)
      {
        final String lang;

        lang = ((DictionaryInfo) d).sourceLanguage.getLanguage();

        if (!locales.contains(lang))
        {
          locales.add(lang);
        }
      }
    }

    for (final String lang : locales)
    {
      final Candidate lower;

      lower = new Candidate(word.toLowerCase(new Locale(lang)), 5);

      if (!matches.contains(lower))
      {
        matches.add(lower);
      }
    }

    final String trimmed;

    trimmed = word.trim();

    final Candidate trimmedLower;

    trimmedLower = new Candidate(trimmed, 5);

    if (!matches.contains(trimmedLower))
    {
      matches.add(trimmedLower);
    }

    final String purged;

    purged = TextUtils.trimNonAlphanumeric(trimmed);

    if (!trimmed.equals(purged))
    {
      final Candidate purgedLower;

      purgedLower = new Candidate(purged, 5);

      if (!matches.contains(purgedLower))
      {
        matches.add(purgedLower);
      }
    }

    // Stemming is skipped when nothing alphanumeric is left.
    if (purged.length() != 0)
    {
      for (final String lang : locales)
      {
        final Candidate[] ar;
        final Candidate cur;

        cur = new Candidate(purged.toLowerCase(new Locale(lang)),5);

        if (!matches.contains(cur))
        {
          matches.add(cur);
        }

        ar = Stemmer.forLanguage(lang).stem(this,cur.word);

        for (final Candidate c : ar)
        {
          if (!matches.contains(c))
          {
            matches.add(c);
          }
        }
      }
    }

    return matches;
  }

  /**
   * Lists every dictionary that loads from the data folder, not only those in the current profile,
   * numbered from 1, with type, index and full-text state, and article count.
   */
  public void describeAll(final DescriptionListener textListener)
  {
    post(new Runnable()
    {
      public void run()
      {
        final StringBuilder sb;

        sb = new StringBuilder();

        int number;

        number = 0;

        for (final DictionaryBase dict : loadDicts())
        {
          number++;

          sb.append(number);
          sb.append(". ");
          sb.append(dict.getName());
          sb.append("\n");

          final StringBuilder d;

          d = new StringBuilder();

          d.append("Type: ");
          d.append(dict.getTypeName());
          d.append("\n");

          if (dict instanceof DictionaryInfo)
          {
            d.append("Extended: ");
            d.append(dict.needsIndexRebuild() ? "No" : "Yes");
            d.append("\n");

            d.append("Full-Text Search: ");
            d.append(dict.needsDictionaryRebuild() ? "No" : "Yes");
            d.append("\n");
          }

          if (dict instanceof DictionaryInfo || dict instanceof HunspellDictionary)
          {
            int compressed;

            compressed  = 0;

            // Counts how many of the codec's data file names exist in the dictionary's folder.
            for (final String s : DictZipCodec.dataFileNames)
            {
              if (new File(dict.getDirectory(), s).isFile())
              {
                compressed++;
              }
            }

            d.append("Compressed: ");
            d.append(compressed == 0 ? "Yes" : "No");
            d.append("\n");
          }

          d.append(DictionaryUtils.buildArticleCountText(dict));
          d.append("\n");

          sb.append(d.toString().trim());
          sb.append("\n");
          sb.append("\n");
        }

        textListener.onDescription(sb.toString().trim());
      }
    });
  }

  /**
   * Snapshot for publishState. It holds parallel arrays for the current profile's dictionaries in
   * profile order, where ids missing from the data folder are dropped and keptFlags keeps each
   * flag with its own entry. It also lists the dictionaries outside the profile, sorted, and all
   * profiles. Several fields carry other values: size holds the move index, count the profile
   * index, lastModified the current profile id, titles and timestamps the names and ids of
   * dictionaries outside the profile, and paths and dates the profile names and ids.
   */
  public final DictionaryData buildState()
  {
    final DictionaryData d;
    final Profile p;
    final DictionaryBase[] dicts;
    final ArrayList<DictionaryBase> t;

    d = new DictionaryData();

    p = getCurrentProfile();

    dicts = loadDicts();

    t = new ArrayList<DictionaryBase>();

    // The flag of each kept entry, from its own position in the profile.
    final ArrayList<Boolean> keptFlags = new ArrayList<Boolean>();

    for (int k = 0; k < p.dictionaryIds.length; k++)
    {
      final DictionaryBase entry;

      entry = DictionaryBase.findById(dicts, p.dictionaryIds[k]);

      if (entry != null)
      {
        t.add(entry);
        keptFlags.add(p.enabledFlags[k]);
      }
    }

    d.names   = new String[t.size()];

    d.ids     = new long[t.size()];

    d.flags   = new boolean[t.size()];

    d.counts  = new int[t.size()];

    d.active  = new boolean[t.size()];

    d.selected= new boolean[t.size()];

    d.labels  = new String[t.size()];

    d.sizes   = new int[t.size()];

    for (int i = 0; i < d.names.length; i++)
    {
      d.names[i]    = t.get(i).getName();

      d.ids[i]      = t.get(i).getId();

      d.flags[i]    = keptFlags.get(i);

      // counts is 0 for dictionaries whose type name is Local and -1 for all others.
      d.counts[i]   = "Local".equals(t.get(i).getTypeName()) ? 0 : -1;

      // active marks DictionaryInfo entries that need an index rebuild, and selected marks those
      // that need a dictionary rebuild.
      d.active[i]   = t.get(i) instanceof DictionaryInfo  && t.get(i).needsIndexRebuild();

      d.selected[i] = t.get(i) instanceof DictionaryInfo  && t.get(i).needsDictionaryRebuild();

      if (t.get(i).hasLanguageInfo() && t.get(i) instanceof DictionaryInfo)
      {
        d.labels[i] = ((DictionaryInfo) t.get(i)).describeLanguages();
      }
      else
      {
        d.labels[i] = t.get(i).getLanguageDescription();
      }

      d.sizes[i]    = t.get(i).getArticleCount();
    }

    d.size = getMoveIndex();

    // -- Fill title --

    final ArrayList<DictionaryBase> titlesTmp;

    titlesTmp = new ArrayList<DictionaryBase>();

    for (final DictionaryBase entry : dicts)
    {
      if (!p.containsId(entry.getId()))
      {
        titlesTmp.add(entry);
      }
    }

    Collections.sort(titlesTmp, DictionaryBase.comparator(true, false));

    d.titles     = new String[titlesTmp.size()];

    d.timestamps = new long[titlesTmp.size()];

    for (int i = 0; i < d.titles.length; i++)
    {
      d.titles[i] = titlesTmp.get(i).getName();

      d.timestamps[i] = titlesTmp.get(i).getId();
    }

    // --- Fill profiles list ---

    final Profile[] p2;

    p2 = loadProfiles();

    d.paths = new String[p2.length];

    d.dates = new long[p2.length];

    for (int i = 0; i < p2.length; i++)
    {
      d.paths[i] = p2[i].name;

      d.dates[i] = p2[i].id;
    }

    d.count = getProfileIndexValue();

    d.lastModified = p.id;

    return d;
  }

  /**
   * Moves the entry one slot towards the end of the profile (steps -1 raises its index), but only
   * while lastModified, the profile id sent out by buildState, still names the current profile.
   */
  public void moveEntryBack(final long lastModified, final long dictionaryId)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (getCurrentProfile().id == lastModified)
        {
          moveEntryTo(dictionaryId, -1);
        }
      }
    });
  }

  /**
   * Goes through loadProfiles, so the first call also loads the profiles or creates the Default
   * one. An index of -1 or past the end throws ArrayIndexOutOfBoundsException.
   */
  private Profile getCurrentProfile()
  {
    return loadProfiles()[getProfileIndexValue()];
  }

  /**
   * Moves the entry one slot towards the start of the profile (steps 1 lowers its index), under
   * the same current-profile check as moveEntryBack.
   */
  public void moveEntryForward(final long lastModified, final long dictionaryId)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (getCurrentProfile().id == lastModified)
        {
          moveEntryTo(dictionaryId, 1);
        }
      }
    });
  }

  public String getDataDirPath()
  {
    return this.dataDir;
  }

  /**
   * On the worker thread, passes the dictionary's folder to cb, or shows a message when the id
   * does not load.
   */
  public void getEntryFile(final FileCallback cb, final long entryId)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict;

        dict = DictionaryBase.findById(loadDicts(), entryId);

        if (dict != null)
        {
          cb.onFile(dict.getDirectory());
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  /**
   * Reads the map from the latest loadDicts under mapLock; it can be out of date until the next
   * load.
   */
  private File getEntryDirById(final long id)
  {
    synchronized (mapLock)
    {
      return dictFiles.get(id);
    }
  }

  public void refresh()
  {
    refreshThen(null);
  }

  /**
   * Resolves the current profile's enabled ids against a fresh load, in profile order, leaving out
   * ids whose folders did not load.
   */
  private DictionaryBase[] getProfileDictList()
  {
    final ArrayList<DictionaryBase> l;
    final DictionaryBase[] dicts;

    l = new ArrayList<DictionaryBase>();

    dicts = loadDicts();

    for (final long id : getCurrentProfile().getEnabledIds())
    {
      final DictionaryBase dict;

      dict = DictionaryBase.findById(dicts, id);

      if (dict != null)
      {
        l.add(dict);
      }
    }

    return l.toArray(new DictionaryBase[0]);
  }

  /**
   * Publishes a fresh state from the worker thread, then runs onFinish there.
   */
  public void refreshThen(final Runnable onFinish)
  {
    post(new Runnable()
    {
      public void run()
      {
        notifyStateChanged();

        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  /**
   * Asks the subclass for import options, with a generated description made of '<type>
   * Dictionary', the source file name and the creation date. Name and languages are passed as
   * null. The result is whatever openDictionary returns; indexDictionary treats null as cancelled.
   */
  public DictionaryOptions createDictionary(final File file)
  {
    final boolean pickEncoding;

    // DSL files ask for their encoding. The default name and description are built from the
    // detected type.
    pickEncoding = FileTypeDetector.detectType(file) == FileTypeDetector.DSL;

    final String defName, defDescription;

    defName = FileTypeDetector.describeType(FileTypeDetector.detectType(file))+" Dictionary";

    defDescription = defName+"\nSource: "+file.getName()+"\nCreated: "+StringTools.formatDate(new Date(System.currentTimeMillis()));

    return openDictionary(file, pickEncoding, null, defDescription, null, null, false);
  }

  /**
   * Works like fuzzySearch but compiles params.text into a pattern first. A bad pattern sets
   * errorMessage and rethrows, so onStarted is never called and the finally block sends onError
   * instead of results. Otherwise the matched strings are ranked against the lowercased text and
   * sent even after a cancel or the maxResults stop.
   */
  public void searchRegex(final RegexListener listener, final RegexSearchParams params)
  {
    cancelTasks(true);

    final long id;

    id = AppUtils.newRandom().nextLong();

    synchronized (idsLock)
    {
      activeIds.add(id);
    }

    post(new Runnable()
    {
      public void run()
      {
        DictionaryBase dict;

        final HashSet<Suggestion> suggestions;

        suggestions = new HashSet<Suggestion>(params.maxResults+1);

        dict = DictionaryBase.findById(loadDicts(), params.dictId);

        if (dict != null)
        {
          RandomAccessFile raf = null;
          String errorMessage = null;

          try
          {
            final Pattern p;

            try
            {
              p = StringTools.compileMatcher(params.text, params.wildcards, true);
            }
            catch (final Exception x)
            {
              errorMessage = "Invalid Pattern";

              throw x;
            }

            listener.onStarted(id, new Runnable()
            {
              @Override
              public void run()
              {
                synchronized (idsLock)
                {
                  activeIds.remove(id);
                }
              }
            }, dict.getName());

            final File dictFile;

            dictFile = dict.getDictionaryFile();

            raf = new RandomAccessFile(dictFile, "r");

            final byte fileBuffer[];
            final ArrayList<FileChunk> chunks;
            final long totalBytes;
            final long processedBytes[];

            fileBuffer        = new byte[32*1024];
            chunks            = FileChunk.splitIntoChunks(dictFile, raf, fileBuffer);
            totalBytes        = dictFile.length();
            processedBytes    = new long[] { 0l};

            boolean cancelledSearch = false;

            while (!cancelledSearch && chunks.size() != 0)
            {
              synchronized (idsLock)
              {
                cancelledSearch = true;

                for (final Long curId : activeIds)
                {
                  if (cancelledSearch && curId.longValue() == id)
                  {
                    cancelledSearch = false;
                  }
                }
              }

              if (!cancelledSearch)
              {
                matchChunk(listener, params, suggestions, p, raf, fileBuffer, chunks, processedBytes, totalBytes);
              }
            }
          }
          catch (final Exception x)
          {
            x.printStackTrace();
          }
          finally
          {
            if (raf != null)
            {
              try { raf.close();} catch (final Exception x2) { /* Ignore */ }
            }

            final String[] entries;

            if (errorMessage == null)
            {
              // The set has already removed duplicate matches; rankSuggestions orders them against
              // the query text.
              entries = Suggestion.rankSuggestions(new ArrayList<Suggestion>(suggestions), params.text.toLowerCase());

              listener.onResults(id, entries);
            }
            else
            {
              listener.onError(id, errorMessage);
            }

            synchronized (idsLock)
            {
              activeIds.remove(id);
            }
          }

        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });

  }

  public final int getMoveIndex()
  {
    return moveIndex;
  }

  /**
   * Removes the item from the current profile only, and only while profileId still names the
   * current profile; nothing is published or saved.
   */
  public void enableProfileEntry(final long profileId, final long itemId, final Runnable onFinish)
  {
    post(new Runnable()
    {
      public void run()
      {
        if (getCurrentProfile().id == profileId)
        {
          final DictionaryBase dict;

          dict = DictionaryBase.findById(loadDicts(), itemId);

          if (dict != null)
          {
            setProfileEntryFlag(dict.getId(), false);

            if (onFinish != null) { onFinish.run(); }
          }
          else
          {
            showMessage("Dictionary not found.");
          }
        }
      }
    });
  }

  /**
   * Runs on the caller's thread and loads the dictionaries from disk, keeping only the Hunspell
   * ones among the enabled profile entries.
   */
  public HunspellDictionary[] getHunspellDictionaries()
  {
    final DictionaryBase[] dicts;
    final ArrayList<HunspellDictionary> r;

    dicts = getProfileDictList();

    r = new ArrayList<HunspellDictionary>(dicts.length);

    for (final DictionaryBase curDict : dicts)
    {
      if (curDict instanceof HunspellDictionary)
      {
        r.add((HunspellDictionary) curDict);
      }
    }

    return r.toArray(new HunspellDictionary[0]);
  }

  /**
   * Removes the profile, selects a neighbour, then publishes state before running onFinish.
   */
  public void removeProfileThen(final long profileId, final Runnable onFinish)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        removeProfileById(profileId);
        notifyStateChanged();
        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  private boolean isRunningFlag()
  {
    synchronized (stateLock)
    {
      return running;
    }
  }

  /**
   * Bit 1 is read by lookupEntryInternal to choose where the source label goes.
   */
  public abstract int getFlags();

  /**
   * Stores the settings as properties text under Settings, then reads them back through
   * loadSettings and passes the parsed copy to the subclass, so the subclass sees exactly what was
   * stored.
   */
  public void saveSettingsThen(final Settings settings, final Runnable onFinish)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        Properties p;

        p = new Properties();

        settings.saveSettings(p);

        saveProperty("Settings", DictionaryUtils.propertiesToString(p));

        saveSettings(loadSettings());

        if (onFinish != null) { onFinish.run(); }
      }
    });
  }

  /**
   * Writes the in-memory profiles back from the worker thread.
   */
  public void rebuildProfiles()
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        writeProfiles();
      }
    });
  }

  /**
   * Random 64-bit ids; uniqueness is not checked.
   */
  public final long nextId()
  {
    return random.nextLong();
  }

  /**
   * Counts the enabled profile entries found in the data folder and their articles (DictionaryInfo
   * only), plus the number of all loaded dictionaries and their articles of any type, passed to
   * the listener as a Bounds in that order.
   */
  public void getStats(final StatisticsListener listener)
  {
    post(new Runnable()
    {
      public void run()
      {
        final int total;
        int enabled, totalItems, items, allItems;
        final Profile p;
        final DictionaryBase[] l;

        l = loadDicts();

        p           = getCurrentProfile();

        total       = p.dictionaryIds.length;

        enabled     = 0;

        totalItems  = 0;

        for (int i = 0; i < total; i++)
        {
          final DictionaryBase dict;

          dict = DictionaryBase.findById(l, p.dictionaryIds[i]);

          if (dict != null)
          {
            if (p.enabledFlags[i])
            {
              enabled++;

              if (dict instanceof DictionaryInfo)
              {
                totalItems += dict.getArticleCount();
              }
            }
          }
        }

        items = 0;

        allItems = 0;

        for (final DictionaryBase d : l)
        {
          items++;

          allItems += d.getArticleCount();
        }

        listener.onStatistics(new Bounds(enabled, totalItems, items, allItems));
      }
    });
  }

  /**
   * On the first call, parses ProfilesData, sorts the profiles by createdOn, and restores the
   * current profile from the stored ProfileId, falling back to Profile.indexOfMostEnabled. Missing
   * or unparsable data gives an empty array. Any call that finds the array empty appends a Default
   * profile, which also selects it and stores its id. The recursive calls after profiles has been
   * assigned go through the non-null branch.
   */
  private Profile[] loadProfiles()
  {
    if (this.profiles == null)
    {
      String paste;

      final Properties p;

      paste = getProperty("ProfilesData", null);

      if (paste != null)
      {
        p = DictionaryUtils.stringToProperties(paste);
      }
      else
      {
        p = null;
      }

      if (p != null)
      {
          // --- Import profiles ----

          try
          {
            final int pCount;

            // A missing profileCount reads as 0; a value that is not a number throws and is caught
            // below, leaving no profiles.
            pCount = Integer.parseInt(p.getProperty("profileCount", "0"));

            this.profiles = new Profile[pCount];

            for (int i = 0; i < this.profiles.length; i++)
            {
              this.profiles[i] = new Profile();

              this.profiles[i].loadFromProperties(p, "p_"+i+".");
            }

            Arrays.sort(this.profiles, new Comparator<Profile>()
            {
              public int compare(final Profile o1, final Profile o2)
              {
                return Long.compare(o1.createdOn, o2.createdOn);
              }
            });

            long id;

            id = -1;

            try
            {
              id = Long.parseLong(getProperty("ProfileId", "-1"));
            }
            catch (final Exception x2)
            {
              x2.printStackTrace();
            }

            final int index;

            index = Profile.indexOfProfileId(loadProfiles(), id);

            profileIndex = index != -1 ? index : Profile.indexOfMostEnabled(loadProfiles());
          }
          catch (final Exception x2)
          {
            DictionaryUtils.logMessage(x2);

            this.profiles = new Profile[0];
          }
      }
      else
      {
        this.profiles = new Profile[0];
      }

      return loadProfiles();
    }
    else
    {
      if (this.profiles.length == 0)
      {
        addProfile("Default");

        return loadProfiles();
      }
    }

    return this.profiles;
  }

  /**
   * Queues a SuggestTask as type 2 after the same cancelling as lookupAsync. onFinished(taskId)
   * runs only if the work throws, through the worker's onCancel path.
   */
  public void queueLookup(final TaskListener listener, final SearchParams pa)
  {
    cancelTasks(pa.cancelOthers);

    final long taskId;

    taskId = nextId();

    enqueue(new Task(taskId, 2, new SuggestTask(this, listener, taskId, pa), new Runnable()
    {
      public void run()
      {
        listener.onFinished(taskId);
      }
    }));
  }

  /**
   * Both callers treat a null result as cancelled.
   */
  public abstract DictionaryOptions openDictionary(final File f, final boolean pickEncoding, String name, final String description, final String fromLanguage, final String toLanguage, final boolean editing);

  /**
   * Runs the upgrade on the worker thread, so other queued tasks wait until it finishes. Entries
   * that are not DictionaryInfo or that have no dictionary file only show a message.
   */
  public void buildExtendedIndex(final long entryId, final EventLogger logger)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict;

        dict = DictionaryBase.findById(loadDicts(), entryId);

        if (dict != null)
        {
          if (dict instanceof DictionaryInfo)
          {
            final File indexFile;

            indexFile = ((DictionaryInfo) dict).getDictionaryFile();

            if (indexFile != null)
            {
              upgradeIndex(indexFile, logger);
            }
            else
            {
              showMessage("Invalid dictionary.");
            }
          }
          else
          {
            showMessage("Invalid dictionary.");
          }
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  private int getProfileIndexValue()
  {
    return this.profileIndex;
  }

  /**
   * Same flow as buildExtendedIndex, but the upgrade also builds full-text data.
   */
  public void buildFullTextIndex(final long entryId, final EventLogger logger)
  {
    post(new Runnable()
    {
      public void run()
      {
        final DictionaryBase dict;

        dict = DictionaryBase.findById(loadDicts(), entryId);

        if (dict != null)
        {
          if (dict instanceof DictionaryInfo)
          {
            final File indexFile;

            indexFile = ((DictionaryInfo) dict).getDictionaryFile();

            if (indexFile != null)
            {
              upgradeIndexWithFts(indexFile, logger);
            }
            else
            {
              showMessage("Invalid dictionary.");
            }
          }
          else
          {
            showMessage("Invalid dictionary.");
          }
        }
        else
        {
          showMessage("Dictionary not found.");
        }
      }
    });
  }

  public abstract String getProperty(String k, String dv);

  /**
   * Missing, empty or unparsable Settings text falls back to empty properties, so a Settings
   * object is always returned.
   */
  private Settings loadSettings()
  {
    String paste;
    Properties p;

    p = null;

    paste = getProperty("Settings", null);

    if (paste != null && paste.length() != 0)
    {
      try
      {
        p = DictionaryUtils.stringToProperties(paste);
      }
      catch (final Exception x)
      {
        x.printStackTrace();
      }
    }

    if (p == null)
    {
      p = new Properties();
    }

    final Settings settings;

    settings = new Settings(p);

    return settings;
  }

  public abstract void onFileIndexed(File f);

  /**
   * Returns the earliest task that is not of type 5, otherwise the earliest type 5 task, or null
   * when the queue is empty. The task stays queued until removeTask.
   */
  private Task pickNextTask()
  {
    synchronized (tasks)
    {
      // Tasks of type 5 run only when nothing else is queued
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task t;

        t = tasks.elementAt(i);

        if (t.getType() != 5)
        {
          return t;
        }
      }

      return tasks.size() != 0 ? tasks.get(0) : null;
    }
  }

  public final void setMoveIndex(final int index)
  {
    moveIndex = index;
  }

  public File getTempDir()
  {
    return this.tempDir;
  }

  /**
   * Out-of-range indexes are ignored. A valid change resets the move index and stores the profile
   * id under ProfileId, which loadProfiles uses on the next load.
   */
  private void selectProfileIndex(final int index)
  {
    if (index >= 0 && index <= loadProfiles().length-1)
    {
      profileIndex = index;

      setMoveIndex(-1);

      saveProperty("ProfileId", String.valueOf(getCurrentProfile().id));
    }
  }

  /**
   * Queued as type 1, which only stopTasks flags. It removes ids whose folders no longer load from
   * every profile and saves only when something was removed, starts cache trimming on its own
   * thread, re-applies the stored settings and sets dirty. onStart and onFinish run on the worker
   * thread, and onFinish runs even after a failure.
   */
  public void cleanProfiles(final Runnable onStart, final Runnable onFinish)
  {
    enqueue(new Task(nextId(), 1, new Runnable()
    {
      public void run()
      {
        try
        {
          if (onStart != null) { onStart.run(); }

          final DictionaryBase dicts[];

          dicts = loadDicts();

          int profilesPurgeCount;

          profilesPurgeCount = 0;

          for (final Profile p : loadProfiles())
          {
            final ArrayList<Long> purgedIds;

            purgedIds = new ArrayList<Long>();

            for (final long entryId : p.dictionaryIds)
            {
              if (DictionaryBase.findById(dicts, entryId) == null)
              {
                purgedIds.add(entryId);
              }
            }

            // profilesPurgeCount counts removed ids across all profiles, not profiles.
            for (final Long id : purgedIds)
            {
              p.removeAllOccurrences(id);

              profilesPurgeCount++;
            }
          }

          if (profilesPurgeCount != 0)
          {
            writeProfiles();
          }

          trimCache();

          saveSettings(loadSettings());

          synchronized (workerLock)
          {
            dirty = true;
          }
        }
        catch (final Exception x)
        {
          DictionaryUtils.logMessage(x);
        }

        if (onFinish != null) { onFinish.run(); }
      }
    },null));
  }

  public abstract void showMessage(String message);

  public boolean hasTasks()
  {
    synchronized (tasks)
    {
      return tasks.size() != 0;
    }
  }

  /**
   * Imports a dictionary on its own thread, outside the task queue; markDone is registered with
   * the logger before any work. For an archive, the temp folder is emptied and recreated and the
   * archive extracted. If a fdblite.properties or hunspell.properties file is found, its folder is
   * copied into destDir under a free name and only logged; otherwise the first recognised
   * dictionary file becomes the import source. The temp folder is deleted at the end.
   */
  public void indexDictionary(final File file, final boolean isArchive, final DictionaryOptions options, final EventLogger logger, final String destDir, final File temp)
  {
    AppUtils.startNamedThread(new Runnable()
    {
      @Override
      public void run()
      {
        logger.runLater(-1, new Runnable()
        {
          @Override
          public void run()
          {
            logger.markDone();
          }
        });

        File dictFile;

        dictFile = null;

        final File tempFolder;

        if (isArchive)
        {
          logger.logMessage("Extracting "+file.getName());

          tempFolder = temp;

          FileUtils.deleteRecursively(tempFolder);

          FileUtils.mkdirIfMissing(tempFolder);

          File dir;

          File foundDictFiles[];

          try
          {
            ArchiveTools.extractArchive(file, tempFolder, logger);

            final File propertyFiles[];

            propertyFiles = new FileFinder().listFiles(tempFolder, new FileFinder.FileFilter()
            {
              @Override
              public boolean accept(File f)
              {
                return FileUtils.isVisible(f) && ("fdblite.properties".equals(f.getName()) || "hunspell.properties".equals(f.getName()));
              }
            });

            if (propertyFiles != null && propertyFiles.length != 0)
            {
              // Only the first match is used; the warning tells the user how many were found.
              if (propertyFiles.length != 1)
              {
                showMessage("Warning: There were ("+propertyFiles.length+") dictionaries in the archive");
              }

              dir = propertyFiles[0].getParentFile();
            }
            else
            {
              dir = null;
            }

            if (dir != null)
            {
              File destFolder;

              destFolder = new File(destDir, dir.getName());

              // Appends underscores until the name is free; for example, with 'en' and 'en_'
              // already present the copy goes to 'en__'.
              while (destFolder.isDirectory())
              {
                destFolder = new File(destFolder.getParent(), destFolder.getName()+"_");
              }

              FileUtils.copyDirectory(dir, destFolder);

              dir = destFolder;

              foundDictFiles = null;
            }
            else
            {
              foundDictFiles = new FileFinder().listFiles(tempFolder, new FileFinder.FileFilter()
              {
                @Override
                public boolean accept(File f)
                {
                  return FileUtils.isVisible(f) && FileTypeDetector.isDictionaryFile(f);
                }
              });
            }
          }
          catch (final Exception x)
          {
            x.printStackTrace();

            dir = null;

            foundDictFiles = null;
          }

          if (dir != null)
          {
            logger.setLevel(100);

            logger.logStatus(-1,dir.getAbsolutePath());
          }
          else
          if (foundDictFiles != null && foundDictFiles.length != 0)
          {
            if (foundDictFiles.length != 1)
            {
              showMessage("Warning: There were ("+foundDictFiles.length+") dictionaries in the archive");
            }

            dictFile = foundDictFiles[0];
          }
          else
          {
            logger.setLevel(100);
            logger.logAt(-1,"No dictionaries found in the archive");
          }

        }
        else
        {
          dictFile = file;

          tempFolder = null;
        }

        if (dictFile != null)
        {
          DictionaryOptions opt;

          opt = options;

          // Options are asked for only when the file type is supported and none were passed. For
          // unsupported files, importFile runs with the options as given, which may be null.
          final boolean isSupported;

          isSupported = isSupportedDict(dictFile);

          if (isSupported && opt == null)
          {
            opt = createDictionary(dictFile);
          }

          if (isSupported && opt == null)
          {
            logger.logAt(-1, "Cancelled");
          }
          else
          {
            final boolean logTaskOut;

            logTaskOut = true;

            DictionaryUtils.importFile(dictFile, opt, logger, logTaskOut, destDir);
          }
        }

        if (tempFolder != null)
        {
          FileUtils.deleteRecursively(tempFolder);
        }
      }
    },"Dictionary Indexer");
  }

  private boolean isTaskRunning(final long cancelTaskId)
  {
    synchronized (tasks)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task e;

        e = tasks.elementAt(i);

        if (e.getId() == cancelTaskId)
        {
          return e.isCancelled();
        }
      }

      return false;
    }
  }

  /**
   * Delegates to collectMatches with a fixed last argument of 20; subclasses may override it.
   */
  protected void updateEntryItems(final DictionaryBase dict, final ArrayList<RankedItem> res, final String purged, final int fuzziness)
  {
    dict.collectMatches(res, purged, fuzziness, 20);
  }

  /**
   * True while any type 3 task is still queued or running, flagged or not.
   */
  public boolean hasSearchTasks()
  {
    synchronized (tasks)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        final Task e;

        e = tasks.elementAt(i);

        if (e.getType() == 3)
        {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Runs on its own thread so cleanProfiles does not wait for files to be deleted. Each data
   * subfolder that has a res_cache folder goes through touchIfStale, so folders trimmed within the
   * last ten minutes are skipped. Any Throwable is only printed.
   */
  private void trimCache()
  {
    final File dataDirFile;

    dataDirFile = new File(dataDir);

    AppUtils.startNamedThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          final File[] dirs;

          dirs = dataDirFile.listFiles(FileUtils.directoryFilter);

          if (dirs != null && dirs.length != 0)
          {
            for (final File curDir : dirs)
            {
              final File cache;

              cache = new File(curDir,"res_cache");

              if (cache.isDirectory())
              {
                touchIfStale(cache);
              }
            }
          }
        }
        catch (final Throwable t)
        {
          t.printStackTrace();
        }
      }
    },"Cache Trimmer");
  }

  /**
   * Loads every subfolder of the data directory on each call; folders that fail to load are
   * skipped without a message. The id-to-folder map is rebuilt from the result under mapLock, so
   * indexResource sees only the latest load, and a duplicate id keeps the folder loaded last.
   */
  private DictionaryBase[] loadDicts()
  {
    final ArrayList<DictionaryBase> r;
    final File[] dirs;

    r             = new ArrayList<DictionaryBase>();

    dirs          = listDictDirs();

    for (final File f : dirs)
    {
      try
      {
        r.add(DictionaryBase.load(f.getAbsolutePath()));
      }
      catch (final Exception x)
      {
      }
    }

    synchronized (mapLock)
    {
      dictFiles.clear();

      for (final DictionaryBase e : r)
      {
        dictFiles.put(e.getId(), e.getDirectory());
      }
    }

    return r.toArray(new DictionaryBase[0]);

  }

  /**
   * Creates the data folder if it is missing, then lists its immediate subfolders.
   */
  private File[] listDictDirs()
  {
    final File dir;

    dir = new File(getDataDirPath());

    FileUtils.mkdirIfMissing(dir);

    return dir.listFiles(FileUtils.directoryFilter);
  }

  /**
   * Queued unit of work with a random id, a type used for scheduling and cancelling, and an
   * optional onCancel that the worker runs when the work throws. Types used in this class: 1 for
   * cleanProfiles, 2 for suggestion lookups, 3 for searches, 4 for posted work, 5 for background
   * work that runs last.
   */
  public static class Task
  {
    private final long             id;

    private final int              type;

    private final Runnable         work,
                                   onCancel;

    private final Object           lock           = new Object();

    private boolean                cancelled      = false;

    public Task(final long id, final int type, final Runnable work, final Runnable onCancel)
    {
      super();

      this.id      = id;

      this.type     = type;

      this.work     = work;

      this.onCancel = onCancel;
    }

    /**
     * Sets the flag under the task's own lock so the worker thread sees it.
     */
    public void cancel()
    {
      synchronized (lock)
      {
        this.cancelled = true;
      }
    }

    public long getId()
    {
      return id;
    }

    public int getType()
    {
      return type;
    }

    public boolean isCancelled()
    {
      synchronized (lock)
      {
        return cancelled;
      }
    }

    /**
     * Equality and hash use only id, so Vector.remove and the id scans match a task by its id
     * alone.
     */
    @Override
    public boolean equals(final Object o)
    {
      if (this == o) return true;

      if (o == null || getClass() != o.getClass()) return false;

      final Task task = (Task) o;

      return id == task.id;
    }

    @Override
    public int hashCode()
    {
      return (int) (id ^ (id >>> 32));
    }
  }
}
