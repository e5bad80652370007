/*
 * Runs one full-text search on a background thread: it selects the requested or profile-enabled
 * dictionaries that have a dictionary file and non-empty text files, has LookupServer store
 * matches for each, and wraps every non-empty result as an EntryGroup. Stopping is read from
 * ActiveSearches through a CancelCheck, both in the dictionary loop and inside queueStoreResults.
 * The search may run twice, first keeping word order and then unordered. The finally block always
 * publishes whatever groups were collected, then calls onFinished and unregisters the id.
 */
package app.dictionary2;

import app.archive.StringTools;
import app.dictionary.EntryGroup;
import app.dictionary.FdbDictionary;
import app.listener.FullTextListener;
import app.search.FullTextParams;
import app.util.EventLogger;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FullTextSearchTask implements Runnable {
    private final LookupServer server;
    final long id;
    private final FullTextParams params;
    private final FullTextListener listener;

    public FullTextSearchTask(LookupServer server, long id, FullTextParams params, FullTextListener listener) {
        this.server = server;
        this.id = id;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The same check is handed to queueStoreResults and is consulted again before a second
        // pass.
        EventLogger check = new CancelCheck(this);

        ArrayList<EntryGroup> groups = new ArrayList<>();
        try {
            long[] dictIds = params.dictIds;
            // No selection given, so search the enabled dictionaries of the profile.
            if (dictIds == null)
                dictIds = LookupServer.getCurrentProfile(server).getEnabledIds();

            DictionaryBase [] allDicts = LookupServer.getDicts(server);
            ArrayList<DictionaryBase> dicts = new ArrayList<>(dictIds.length);
            for (long dictId : dictIds) {
                DictionaryBase dict = DictionaryBase.findById(allDicts, dictId);
                // returns null if not found.
                if (dict == null || dict.getDictionaryFile() == null)
                    continue;
                // Only dictionaries with non-empty files from FdbDictionary.textFiles are
                // searched; the rest are skipped without a message.
                if (FdbDictionary.hasNonEmptyFiles(dict.getDirectory().getAbsolutePath(), FdbDictionary.textFiles)) {
                    dicts.add(dict);
                }
            }
// A hash-table to cache calls to buildGroups().
            HashMap<ArrayList<String>, ArrayList> keysCache = new HashMap<>(dicts.size());

            if (dicts.size() == 0) {
                server.showMessage("No dictionaries supporting full-text search");
                }
            else {
                groups.ensureCapacity(dicts.size());
                File swapFile = new File(LookupServer.getDataDir(server), "fts.swap");
                int totalNotify = dicts.size();
                // Counted on the original query; zero words ends the search with "Not searchable".
                int noWords = StringTools.splitToStringList(params.query).size();
                if(noWords != 0) {
                    for (int swapPass = 0; swapPass < 2; ++swapPass) {
                        listener.onProgress(0, totalNotify);
                        // Pass 0 keeps word order only when preferOrder is set; pass 1 is always
                        // unordered.
                        boolean preferUnordered = (swapPass != 0 || !params.preferOrder);
                        // Ends early once the id has been unregistered.
                        for (int dictionaryId = 0; dictionaryId < dicts.size() && !ActiveSearches.isUnregistered(id); ++dictionaryId) {
                            DictionaryBase dict = dicts.get(dictionaryId);
                            // Each selected dictionary is cast to DictionaryInfo for its target
                            // language, which drives both the lower-casing of the query and the
                            // cache key.
                            Locale locale = ((DictionaryInfo) dict).targetLanguage;
                            String dictLocale = locale.getLanguage();
                            ArrayList<String> words = StringTools.splitToStringList(params.query.toLowerCase(locale));
                            ArrayList<String> cacheKey = new ArrayList<>(words.size() + 1);
                            cacheKey.add(dictLocale);
                            cacheKey.addAll(words);

                            // The key is the language code followed by the lower-cased words, so
                            // dictionaries sharing a target language, and the second pass, reuse
                            // one buildGroups result.
                            ArrayList indexKeys = keysCache.get(cacheKey);
                            if (indexKeys == null) {
                                indexKeys = FdbDictionary.buildGroups(server, words,
                                        params.caseSensitive, dictLocale);
                                keysCache.put(cacheKey, indexKeys);
                            }
                            // Cleared first so that the check below sees only files stored for
                            // this dictionary, never those left from the previous one.
                            LookupServer.setResultFiles(server, null);
                            LookupServer.queueStoreResults(server, dict, words, !preferUnordered, indexKeys,
                                    params.maxResults, check, swapFile);
                            if (LookupServer.getResultFiles(server) != null && LookupServer.getResultFiles(server).length != 0) {
                                EntryGroup group = new EntryGroup(dict.getId(), dictLocale, dict.getDisplayName(),
                                        preferUnordered, LookupServer.getResultFiles(server));
                                groups.add(group);
                            }
                            listener.onProgress(dictionaryId + 1, totalNotify);
                        }
                        // Reports full progress even when the loop stopped early.
                        listener.onProgress(dicts.size(), totalNotify);

                        // A second, unordered pass runs only when a retry is requested, the first
                        // pass kept order, the query has more than one word, nothing was found,
                        // and the id is still registered.
                        if (!params.retryUnordered || !params.preferOrder || noWords <= 1 || groups.size() != 0 || check.isDone())
                            break;
                        if (swapPass == 0 && params.notifyUnordered)
                            server.showMessage("Searching unordered...");
                    }
                }
                else
                    server.showMessage("Not searchable");
            }
        }
        catch(Exception ex) {
            // Errors are printed and swallowed; the finally block still reports what was gathered.
            ex.printStackTrace();
        }
        finally {
            // Runs on success, error or stop alike, so the listener always receives results,
            // possibly built from an empty list, before onFinished.
            String matchText = EntryGroup.join(groups, true, true);
            String abstractText = EntryGroup.join(groups, true, false);
            String [] summaries = EntryGroup.Record.collectKeys(EntryGroup.toSummaries(groups));
            String [] sortedKeys = EntryGroup.sortedTerms(groups, false);
            String [] reverseKeys = EntryGroup.sortedTerms(groups, true);

            listener.onResults(matchText, abstractText, summaries, sortedKeys, reverseKeys);
            listener.onFinished(id);
            // Removing the id last also makes any CancelCheck on this task report done.
            ActiveSearches.unregister(id);
        }
    }
}
