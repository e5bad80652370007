package app.dictionary;

import app.archive.StringTools;
import app.dictionary2.BaseDictionary;
import app.dictionary2.LookupServer;
import app.dictionary2.StatusFlags;
import app.stemmer.Stemmer;
import app.text.EditDistance;
import app.text.Folder;
import app.text.Morphology;
import app.util.AppUtils;
import app.util.EventLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A dictionary reader built upon data files and index files.
 *
 * @see IndexReader
 */
public class FdbDictionary extends BaseDictionary {

  public static final String[] dictFiles = new String[] { "dict.index", "dict.data", "dict.data.dz" };
  public static final String[] extFiles = new String[] { "ext.index", "ext.data", "ext.data.dz" };
  public static final String[] textFiles = new String[] { "text.index", "text.data", "text.data.dz" };

  public IndexReader extIndex = null;
  public IndexReader textIndex = null;
  /** Lazy mode: the indexes are opened and released around each call. */
  public boolean readOnly;
  public IndexReader dictIndex;

  public FdbDictionary(String directory, boolean readOnly) {
    super(directory);
    this.readOnly = readOnly;
    this.dictIndex = new IndexReader(this.directory, dictFiles);
  }

  /** Releases an opened file and deletes itself quietly. */
  public static void closeAndDelete(RandomAccessFile resource, File path) {
    // Close and delete failures are swallowed. The path is deleted only when it names a regular
    // file.
    if (resource != null) try{ resource.close(); } catch (Exception e) { /* ignored */ }
    if ((path != null) && path.isFile()) try{ AppUtils.deleteQuietly(path); } catch (Exception e) { /* ignored */ }
  }

  /**
   * Builds the word combinations to search for: the whole phrase,
   * or the stemmed forms of one or two words.
   */
  public static ArrayList<Candidate> buildGroups(LookupServer logger, ArrayList<String> text, boolean wholePhraseOnly, String language) {
    ArrayList<Candidate> groups = new ArrayList<Candidate>(8);

    // Text of more than two words is searched only as the whole phrase, without stemming.
    if (wholePhraseOnly || (text.size() > 2)) groups.add(new Candidate(text.toArray(new String[0])));
    else {
      ArrayList<ArrayList<app.stemmer.Candidate>> forms = new ArrayList<ArrayList<app.stemmer.Candidate>>(text.size());
      for (String item : text) {
        ArrayList<app.stemmer.Candidate> group = new ArrayList<app.stemmer.Candidate>(8);
        // The unstemmed word comes first, so the first combination is always the text as typed.
        group.add(new app.stemmer.Candidate(item, 5));
        group.addAll(Arrays.asList(Stemmer.forLanguage(language).stem(logger, item)));
        forms.add(group);
      }
      // Empty text gives no combinations.
      switch (forms.size()) {
        case 1: for (app.stemmer.Candidate item: forms.get(0)) groups.add(new Candidate(new String[] { item.word })); break;
        // Every form of the first word is paired with every form of the second: 3 forms by 4 forms
        // give 12 candidates.
        case 2: for (app.stemmer.Candidate itemA: forms.get(0))
                for (app.stemmer.Candidate itemB: forms.get(1)) {
          groups.add(new Candidate(new String[] { itemA.word, itemB.word }));
        }
      }
    }
    return groups;
  }

  /**
   * Returns the index file and the two data files
   * in the given {@code directory}.
   * @param directory the files source.
   * @param files the file names.
   */
  public static File[] filesFor(String directory, String[] files) {
    // The order is fixed: index, plain data, compressed data. Callers read the files by these
    // positions.
    return new File[] {
      new File(directory, files[0]),
      new File(directory, files[1]),
      new File(directory, files[2]) };
  }

  /**
   * Determines if the index file and one of the data files {@link File#isFile() exist}.
   * @param directory the files source.
   * @param files the file names.
   */
  public static boolean filesExist(String directory, String[] files) {
    File[] paths = filesFor(directory, files);
    // Either the plain or the compressed data file is enough.
    return paths[0].isFile() && (paths[1].isFile() || paths[2].isFile());
  }

  /**
   * Determines if the index file and one of the data files exist
   * and {@link File#length() are non-empty}.
   * @param directory the files source.
   * @param files the file names.
   */
  public static boolean hasNonEmptyFiles(String directory, String[] files) {
    File[] paths = filesFor(directory, files);
    // Each data file counts only if it is non-empty; a zero-length plain file does not cover a
    // missing compressed one.
    return filesExist(directory, files) && (paths[0].length() != 0)
                 && (
                  (paths[1].isFile() && paths[1].length() != 0)
                   || (paths[2].isFile() && paths[2].length() != 0)
                );
  }

  /** Releases all opened indexes. */
  @Override
  public void prepare() {
    // The main reader is kept and only closed. The auxiliary readers are dropped so openIndex
    // builds them again.
    if (dictIndex.isOpen()) dictIndex.close();
    if (extIndex != null) {
      extIndex.close();
      extIndex = null;
    }
    if (textIndex != null) {
      textIndex.close();
      textIndex = null;
    }
  }

  /** Returns the files that make up this dictionary. */
  @Override
  public File[] getFiles() {
    return new File[] {
      new File(directory, "fdblite.properties"),
      new File(directory, "dict.index")
    };
  }

  /**
   * Determines if the dictionary main index file is opened.
   * In the lazy mode returns {@code true} always.
   * @see #prepare()
   */
  @Override
  public boolean isReady() {
    // In the lazy mode the index is opened per call, so the dictionary always reports ready.
    return readOnly || dictIndex.isOpen();
  }

  /**
   * Opens the dictionary main index file.
   * In the lazy mode returns {@code true} always.
   */
  @Override
  public boolean isSupported() {
    return readOnly || dictIndex.open();
  }

  /** Finds the values of the first matching word. */
  @Override
  public NamedValues lookup(String[] words, int mode) {
    openLazily();
    NamedValues result = lookupInternal(words, mode);
    closeLazily();
    return result;
  }

  /** Main dictionary suggestions by the {@code word} to the {@code result}. */
  @Override
  public void suggest(ArrayList<RankedItem> result, String word, int mode, int limit) {
    openLazily();
    suggestInternal(result, word, mode, limit);
    closeLazily();
  }

  /** Opens the main index before a call in the lazy mode. */
  public final void openLazily() {
    if (readOnly) dictIndex.open();
  }

  /** Releases the indexes after a call in the lazy mode. */
  public final void closeLazily() {
    if (readOnly) prepare();
  }

  /** Returns the dictionary main index file. */
  public File getIndexFile() {
    return new File(directory, "dict.index");
  }

  /** Finds the entries of the additional index that contain all words of the {@code text}. */
  public final KeyEntry[] lookupWords(String text) throws IOException {
    ArrayList<CharSequence> keys = StringTools.splitToWords(text);
    if (keys.size() == 0) return new KeyEntry[0];

    DataBlock stack[] = new DataBlock[keys.size()];
    int index = 0;

    for (CharSequence key0: keys) {
      String key = key0.toString();
      // Every word must match, either as typed or folded. One unmatched word empties the
      // intersection, so the method returns early with no entries.
      DataBlock block = extIndex.lookup(key, false);

      if (block == null) {
        String key1 = Folder.fold(key);

        // Folding that leaves the key unchanged would only repeat the same lookup, so the word
        // counts as unmatched.
        if (!key1.equals(key))
          block = extIndex.lookup(key1, false);
        else
          return new KeyEntry[0];
        if (block == null) return new KeyEntry[0];
      }
      stack[index++] = block;
    }

    // Spills the blocks before they are intersected. With a threshold of Long.MAX_VALUE and no
    // buffer file, no size reaches the threshold, so nothing is written to disk.
    DataBlock.spillToFile(stack, Long.MAX_VALUE, null);
    DataBlock union = BlockIndex.filterCommon(stack, 6);
    // Records are 6 units wide. A trailing partial record is ignored: a size of 20 gives 3
    // records.
    int count = union.size() / 6;
    HashSet<KeyEntry> unique = new HashSet<KeyEntry>(count);

    for (int j = 0; j < count; j++) {
      KeyEntry record = new KeyEntry(union, j * 6);

      // A value of -1 marks a record with no entry; the HashSet drops duplicate entries.
      if (record.value != -1) unique.add(record);
    }
    return unique.toArray(new KeyEntry[0]);
  }

  /**
   * Opens the specified auxiliary {@code textIndex} or {@code extIndex}, if necessary.
   * @param textIndex {@code true} to load the textual index while {@code false}
   *                  brings the additional index.
   */
  public final void openIndex(boolean textIndex) {
    if (textIndex) {
      if (this.textIndex == null) {
        // The reader is created only when the index and a data file exist and are non-empty. If
        // opening fails, the field goes back to null, so callers see the index as unavailable and
        // a later call tries again.
        if (hasNonEmptyFiles(directory.getAbsolutePath(), textFiles))
          this.textIndex = new IndexReader(directory, textFiles);
        if (this.textIndex != null && !this.textIndex.open())
          this.textIndex = null;
      }
    }
    else if (this.extIndex == null) {
      if (hasNonEmptyFiles(directory.getAbsolutePath(), extFiles))
        this.extIndex = new IndexReader(directory, extFiles);
      if (this.extIndex != null && !this.extIndex.open())
        this.extIndex = null;
    }
  }

  /** Searches the text index for the word {@code groups}. */
  public WordEntry[] search(ArrayList<String> text, boolean holeMatch, ArrayList<Candidate> groups, int limit,
                            EventLogger logger, long fromLength, File resourceFile) {
    openLazily();
    WordEntry[] result = searchIndexes(text, holeMatch, groups, limit, logger, fromLength, resourceFile);
    closeLazily();
    return result;
  }

  /**
   * Finds the values of the first of the {@code words} that matches
   * the main dictionary or the additional index.
   * @param words the words to match, {@code null} or empty to get no results.
   * @param mode the {@link StatusFlags} of the lookup.
   * @return the matched word and its values, or {@code null} if nothing is found.
   */
  public final NamedValues lookupInternal(String[] words, int mode) {
    if ((words == null) || (words.length == 0))
      return null;
    StatusFlags flags = new StatusFlags(mode);
    if (flags.isNone()) return null;

    try {
      // If the pattern is found in the main dictionary:
      for (String key: words) {
        if (key == null) continue;
        if (key.length() == 0) continue;

        String[] values = null;
        // First pass: the exact key in the main dictionary, then its folded form, then aliases of
        // type 1 or 2. The looser matches below run only after every key has failed this pass.
        if (flags.isActive()) values = dictIndex.lookupAll(key);
        if ((values != null) && (values.length != 0)) {
          return new NamedValues(key, values);
        }

        // If the folded pattern is in the main dictionary or an alias in the additional index:
        if (flags.hasAnyFlag()) openIndex(false);
        if (extIndex != null && flags.isSystem()) {
          String key1 = Folder.fold(key);
          if (!key.equals(key1)) {
            values = dictIndex.lookupAll(key1);
            if ((values != null) && (values.length != 0)) {
              return new NamedValues(key1, values);
            }
          }

          // The first alias of type 1 or 2 wins; other types are left for the second pass.
          for (KeyEntry item: KeyEntry.readAll(extIndex.lookup(key1, true))) {
            if ((item.flags != 1) && (item.flags != 2)) continue;
            String name = dictIndex.readLine(item.value);
            return new NamedValues(name, dictIndex.lookupAll(name));
          }
        }
      }
      // Opens the additional index even when the first pass skipped every key as null or empty.
      if (flags.hasAnyFlag()) openIndex(false);

      for (String key: words) {
        if ((key != null) && (key.length() != 0)) {
          String key1 = StringTools.removeSeparators(key);
          String key2 = Folder.fold(key1);

          // If the pattern without separators is in the main dictionary:
          if ((extIndex != null) && flags.isReadOnly() && (key1.length() != 0)) {
            // A slot is null when removing separators or folding changed nothing. Such a lookup
            // would repeat the first pass, so it is skipped.
            String[] keyNames = new String[] {
              !key.equals(key1) ? key1 : null,
              (!key.equals(key1) && !key1.equals(key2)) ? key2 : null };
            for (String keyName: keyNames) {
              if (keyName == null) continue;
              String[] queries = dictIndex.lookupAll(keyName);

              if ((queries != null) && (queries.length != 0)) {
                return new NamedValues(keyName, queries);
              }
            }
          }

          // If the pattern without separators is in the additional index:
          if ((extIndex != null) && flags.isReadOnly() && (key1.length() != 0)) {
            // Unfolded matches are tried before folded ones, and the first entry of type 1 to 4
            // wins.
            ArrayList<ArrayList<KeyEntry>> tips = new ArrayList<ArrayList<KeyEntry>>(2);
            tips.add(KeyEntry.readAll(extIndex.lookup(key1, true)));
            if (!key1.equals(key2))
                 tips.add(KeyEntry.readAll(extIndex.lookup(key2, true)));

            for (int i0 = 0; i0 < tips.size(); i0++) {
              ArrayList<KeyEntry> items = tips.get(i0);
              for (int i = 0; i < items.size(); i++) {
                KeyEntry item = items.get(i);
                switch (item.flags) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                    String name = dictIndex.readLine(item.value);
                    return new NamedValues(name, dictIndex.lookupAll(name));
                  default:
                }
              }
            }
          }

          // Fetch the closest variant with the same word count:
          if ((extIndex != null) && flags.isArchived()) {
            // Only entries with the same word count as the key qualify. Among them the smallest
            // edit distance wins; the strict "<" keeps the earliest entry on ties.
            int size = StringTools.splitToWords(key).size();
            KeyEntry[] entries = lookupWords(key);
            ArrayList<KeyEntry> variants = new ArrayList<KeyEntry>(entries.length);
            ArrayList<String> texts = new ArrayList<String>(entries.length);
            for (KeyEntry item: entries) {
              String item2 = dictIndex.readLine(item.value);
              if (StringTools.splitToWords(item2).size() == size) {
                variants.add(item);
                texts.add(item2);
              }
            }
            if (variants.size() != 0) {
              String closest = texts.get(0);
              if (variants.size() != 1) {
                int[] diff = new int[variants.size()];
                for (int i = 0; i < variants.size(); i++)
                  diff[i] = EditDistance.distance(key, texts.get(i));
                int min = Integer.MAX_VALUE;
                for (int i = 0; i < diff.length; i++) {
                  if (diff[i] < min) {
                    closest = texts.get(i);
                    min = diff[i];
                  }
                }
              }
              return new NamedValues(closest, dictIndex.lookupAll(closest));
            }
          }
        }
      }
    }
    catch (Exception ex) { ex.printStackTrace(); }
    return null;
  }

  /**
   * Searches the text index for the word {@code groups}.
   *
   * @param text the words of the text.
   * @param holeMatch {@code true} to keep only entries where the words follow each other.
   * @param groups the word combinations to search for.
   * @param limit the number of entries after which collecting stops.
   * @param logger checked for cancellation, never {@code null}.
   * @param fromLength the data size from which blocks are spilled to the file.
   * @param resourceFile the buffer file, or {@code null}.
   * @return the found entries sorted by word, empty if nothing is found.
   * @see DataBlock#spillToFile(DataBlock[],long,File)
   */
  public final WordEntry[] searchIndexes(ArrayList<String> text, boolean holeMatch, ArrayList<Candidate> groups, int limit,
                                    EventLogger logger, long fromLength, File resourceFile) {
    openIndex(true);
    ArrayList<WordEntry> result = new ArrayList<WordEntry>(16);
    RandomAccessFile resource = null;

    try {
      // EntryException is an early exit. It is caught below, so unsupported or empty text yields
      // an empty array.
      if (textIndex == null) throw new WordEntry.EntryException("Not supported");
      final int n = text.size();
      if (n == 0) throw new WordEntry.EntryException("Empty text");
      // The label lets a cancellation inside any nested loop leave all groups at once.
      search:
      for (int i = 0, s = groups.size(), stepCount = 0; i < s; i++) {
        if (logger.isDone()) break;
        String[] pivot = groups.get(i).words;
        DataBlock[] stack = new DataBlock[n];
        String[] keys = new String[n];
        for (int j = 0; j < n; j++) {
          stack[j] = null;
          keys[j] = null;
        }

        for (int j = 0; j < pivot.length; j++) {
          String key = pivot[j];
          DataBlock block = textIndex.lookup(key, false);
          // Falls back to the folded word. If folding changes nothing, the key is set to null and
          // the slot stays empty.
          if (block == null) {
            key = Folder.fold(key);
            if (!key.equals(pivot[j]))
              block = textIndex.lookup(key, false);
            else
              key = null;
          }
          if (block != null) {
            stack[j] = block;
            keys[j] = key;
          }
        }

        // A group is skipped unless every word found a block, so later loops can read every stack
        // slot without null checks.
        if (!DataBlock.allPresent(stack)) continue;
        // Releases the previous group's buffer before spilling this group. Every group reuses the
        // same resourceFile path.
        closeAndDelete(resource, resourceFile);
        resource = DataBlock.spillToFile(stack, fromLength, resourceFile);
        DataBlock union = BlockIndex.filterCommon(stack, 6);
        // No entry contains all words of this group, so the group is skipped.
        if (BlockIndex.countValid(union, 6) == 0) continue;

        int count = union.size() / 6;
        HashMap<Integer, BlockIndex> unique = new HashMap<Integer, BlockIndex>(count);
        for (int j = 0; j < count; j++) {
          // Cancellation is polled every 10 steps. stepCount is shared by all loops and groups, so
          // polling continues across group boundaries.
          if ((stepCount++ % 10 == 0) && logger.isDone()) break search;
          BlockIndex record = new PositionedItem(union, j * 6);
          if (record.value != -1) unique.put(record.value, record);
          // Collecting stops once the map exceeds the limit, so a group keeps at most limit + 1
          // entries.
          if (unique.size() > limit) break;  // enough matches collected
        }

        // Positions of every common entry for each word:
        ArrayList<HashMap<Integer, Occurrence>> data =
          new ArrayList<HashMap<Integer, Occurrence>>(n);
        // Gathers, for each word, the positions inside every collected entry; records of other
        // entries are skipped.
        for (int j = 0; j < n; j++) {
          HashMap<Integer, Occurrence> entryData =
            new HashMap<Integer, Occurrence>(unique.size());
          DataBlock block = stack[j];
          int records = block.size() / 6;
          for (int k = 0; k < records; k++) {
            if ((stepCount++ % 10 == 0) && logger.isDone()) break search;
            PositionedItem record = new PositionedItem(block, k * 6);
            if (unique.containsKey(record.value)) {
              Occurrence occurrence = entryData.get(record.value);
              if (occurrence != null) occurrence.positions.add(Integer.valueOf(record.count));
              else {
                occurrence = new Occurrence(record.value);
                occurrence.positions.add(Integer.valueOf(record.count));
                entryData.put(record.value, occurrence);
              }
            }
          }
          data.add(entryData);
        }

        // Shift the positions by the word index, so adjacent words share a position:
        for (int j = 0; j < n; j++) {
          for (Occurrence occurrence : data.get(j).values()) {
            if ((stepCount++ % 10 == 0) && logger.isDone()) break search;
            int size = occurrence.positions.size();
            ArrayList<Integer> shifted = new ArrayList<Integer>(size);
            // Example: word 0 at position 5 and word 1 at position 6 both shift to 5.
            for (int k = 0; k < size; k++)
              shifted.add(Integer.valueOf(occurrence.positions.get(k).intValue() - j));
            occurrence.shifted = shifted;
          }
        }

        // Intersects the shifted lists of all words per entry. Afterwards a start position
        // survives only where the words follow each other, and an empty list means they never do.
        // Each collected value is a common entry, so every word's map holds it.
        for (Iterator<Integer> it = unique.keySet().iterator(); it.hasNext(); ) {
          Integer value = it.next();
          for (int i0 = 0; i0 < n; i0++)
            for (int j = 0; j < n; j++) {
              if ((stepCount++ % 10 == 0) && logger.isDone()) break search;
              if (i0 != j)
                data.get(i0).get(value).shifted.retainAll(data.get(j).get(value).shifted);
            }
        }

        // Results are read from the map of the word chosen by BlockIndex.smallestIndex; its keys are
        // exactly the collected entries.
        HashMap<Integer, Occurrence> pivotData = data.get(BlockIndex.smallestIndex(stack));
        for (Integer value : pivotData.keySet()) {
          if ((stepCount++ % 10 == 0) && logger.isDone()) break search;
          Occurrence occurrence = pivotData.get(value);
          // Without holeMatch every common entry is reported; with it, only entries where the
          // words are adjacent.
          if (!holeMatch || (occurrence.shifted.size() != 0)) {
            // Uses the smallest occurrence count over all words. Counts of 3 and 1 give 1.
            int positions = Integer.MAX_VALUE;
            for (HashMap<Integer, Occurrence> entryData : data)
              positions = Math.min(positions, entryData.get(value).positions.size());
            WordEntry entry = new WordEntry(dictIndex.readLine(value),
                                            keys, i, positions);
            // The result stays sorted by word. For a missing word, binarySearch returns
            // -(insertion point) - 1, so -(at + 1) is the insertion point: at = -3 inserts at
            // index 2.
            int at = Collections.binarySearch(result, entry,
                                              new Comparator<WordEntry>() {
              @Override
              public int compare(WordEntry a, WordEntry b) {
                return a.word.compareTo(b.word);
              }
            });
            if (at >= 0) {
              WordEntry existing = result.get(at);
              // A word found again by a group of another kind gets the two flags summed into the
              // stored entry; a repeat of the same kind changes nothing.
              if (existing.kind != entry.kind)
                result.get(at).flags = (existing.flags + entry.flags);
            }
            else result.add(-(++at), entry);
          }
        }
      }
    } catch (WordEntry.EntryException e) {
      // unsupported or empty text: no results
    } catch (Exception e) { e.printStackTrace(); }
    finally {
      // Runs on success, on cancellation and on errors, so the buffer file never outlives the
      // call.
      closeAndDelete(resource, resourceFile);
    }
    return result.toArray(new WordEntry[0]);
  }

  /**
   * Adds suggestions for the {@code text} from the main dictionary
   * and the additional index to the {@code result}.
   */
  public final void suggestInternal(ArrayList<RankedItem> result, String text, int mode, int limit) {
    if ((text == null) || (text.length() == 0)) return;
    StatusFlags flags = new StatusFlags(mode);
    if (flags.isNone()) return;
    if (flags.hasAnyFlag()) openIndex(false);
    try {
      // Count the fetchers to share the limit:
      final String key0 = Folder.fold(text);
      final boolean flagged = !text.equals(key0);

      // Counts the fetchers that will share the limit.
      int stages = (flags.isActive() ? 1 : 0);
      if (flagged && flags.isSystem()) stages++;
      if ((extIndex != null) && flags.hasBlockingFlag()) stages++;
      // At least one stage, so limit / stages never divides by zero.
      if (stages == 0) stages++;
      // Longer text with several fetchers gets half the limit again. Limit 10 with 2 stages
      // becomes 15, so each fetcher asks for 7.
      if ((text.length() >= 4) && (stages > 1)) limit = 3 * limit / 2;

      if (flags.isActive()) RankedItem.addStrings(result, dictIndex.suggest(text, limit / stages), 0);
      if (flags.isSystem() && flagged) RankedItem.addStrings(result, dictIndex.suggest(key0, limit / stages), 1);
      if (extIndex != null) {
        String[] exact = flags.hasBlockingFlag() ? extIndex.suggest(text, limit / stages) : null;
        String[] folded = (flags.isSystem() && flagged) ? extIndex.suggest(key0, limit / stages) : null;

        final String key1 = StringTools.removeSeparators(text);
        final String key2 = Folder.fold(key1);
        String[] joined = flags.isReadOnly() && (key1.length() != 0) ? extIndex.suggest(key1, limit / stages) : null;
        String[] joinedFolded = flags.isReadOnly() && (key1.length() != 0) && !key1.equals(key2) ? extIndex.suggest(key2, limit / stages) : null;

        // The morphology variants fill the last two slots, 4 and 5. A missing or empty variant
        // leaves its slot null.
        String[] word = flags.isDeleted() ? Morphology.lookupStems(text) : null;
        String[][] keys = new String[][] {
          exact, folded, joined, joinedFolded,
          ((word != null) && (word[0].length() != 0)) ? new String[] { word[0] } : null,
          ((word != null) && (word[1] != null) && (word[1].length() != 0)) ? new String[] { word[1] } : null };
        // Edit-distance bound for entries of type 7: 50 for the four index lists, tightened to 20
        // for the morphology variants.
        int strict = 50;

        boolean p = flags.isPending(), s = flags.isSystem(), r = flags.isReadOnly(), a = flags.isLocked(), d = flags.isDeleted();
        for (int i = 0; i < keys.length; i++) {
          if (i >= limit) break;
          if (i >= 4) strict = 20;
          if ((keys[i] == null) || (keys[i].length == 0)) continue;

          for (String key: keys[i]) {
            if (i + 1 >= limit) break;

            DataBlock block = extIndex.lookup(key, true);
            if (block == null) continue;
            int records = block.size() / 6;
            for (int j = 0; j < records; j++) {
              KeyEntry record = new KeyEntry(block, j * 6);
              String name = dictIndex.readLine(record.value);
              RankedItem item = null;
              // The entry type and the active flags choose the rank. Type 1 is merged at once with
              // rank 6; unknown types are skipped.
              switch (record.flags) {
                case 1:
                  if (p) RankedItem.addOrMerge(result, new RankedItem(name, 6));
                  continue;
                case 2:
                  if (s) item = new RankedItem(name, 1);
                  break;
                case 3:
                  if (r) item = new RankedItem(name, 2);
                  break;
                case 4:
                  if (r) item = new RankedItem(name, 3);
                  break;
                case 5:
                  // Matches from the exact list rank 4; matches from any other list rank 5.
                  if (a) item = new RankedItem(name, ((i == 0) ? 4 : 5));
                  break;
                case 6:
                  if (s && a) item = new RankedItem(name, 5);
                  break;
                case 7:
                  if (d && (EditDistance.distance(name, text) <= strict)) item = new RankedItem(name, 7);
                  break;
                default:
                  continue;
              }
              if (item != null) RankedItem.addOrMerge(result, item);
            }
          }
        }
      }

      // Entries containing all words of the text:
      if ((extIndex != null) && flags.isArchived()) {
        ArrayList<RankedItem> archive = new ArrayList<RankedItem>(32);
        for (KeyEntry item: lookupWords(text)) {
          // The archive list is capped at the limit. Duplicates are filtered through
          // RankedItem.equals before the list is merged into the result.
          if (archive.size() >= limit) break;
          RankedItem wrd = new RankedItem(dictIndex.readLine(item.value), 4);
          if (!archive.contains(wrd)) archive.add(wrd);
        }
        RankedItem.addAllFrom(result, archive);
      }
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  /** Formed combinations of the text words for search. */
  public static class Candidate {

    /** All words contained in the pseudo-phrase. */
    public String[] words;

    /** Creates a combination form of the given {@code phrase}. */
    public Candidate(String[] phrase) {
      this.words = phrase;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      if (getClass() != o.getClass()) return false;

      final Candidate other = (Candidate) o;
      return Arrays.equals(words, other.words);
    }

    @Override
    public int hashCode() {
      // A candidate with null words hashes to 0, consistent with Arrays.equals treating two null
      // arrays as equal.
      return ((words != null) ? Arrays.hashCode(words) : 0);
    }
  }  // Candidate

  /** Positions of a dictionary entry found for one text word. */
  public static class Occurrence {

    /** The positions shifted by the word index. */
    public ArrayList<Integer> shifted;

    /** The dictionary entry. */
    public int value;

    /** The positions of the word within the entry. */
    public ArrayList<Integer> positions;

    public Occurrence(int value) {
      this.value = value;
      this.positions = new ArrayList<Integer>(16);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      if (getClass() != o.getClass()) return false;

      final Occurrence other = (Occurrence) o;
      // Occurrences are equal by entry alone; positions are ignored.
      return value == other.value;
    }

    @Override
    public int hashCode() {
      return value;
    }
  }  // Occurrence

}
