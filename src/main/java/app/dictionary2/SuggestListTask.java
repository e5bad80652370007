/*
 * Looks a query up across the profile's dictionaries, optionally limited to params.dictIds, and
 * passes each dictionary's result to the listener as it arrives. It first looks up all suggestion
 * candidates of the whole query at once, stopping after params.limit dictionaries answer. When
 * none answers, it falls back to searching token by token and reports the first hit for each
 * token. LookupServer.hasTask is polled throughout as a stop signal, and the finally block always
 * calls onFinished with its latest value.
 */
package app.dictionary2;

import app.archive.TextUtils;
import app.listener.SearchListener;
import app.search.FullSearchParams;
import java.util.ArrayList;
import java.util.Arrays;

public class SuggestListTask implements Runnable {
    final LookupServer server;
    private final app.listener.SearchListener listener;
    final long id;
    private final FullSearchParams params;
    private final String query;

    public SuggestListTask(LookupServer server, SearchListener listener, long id, FullSearchParams params, String query) {
        this.server = server;
        this.listener = listener;
        this.id = id;
        this.params = params;
        this.query = query;
    }

    public void run() {
        // The release task lets the listener cancel this id through the server.
        listener.onStart(id, new ReleaseListTask(this));
// Sort dictIds so that they can be searched by binarySearch.
        if (params.dictIds != null)
            Arrays.sort(params.dictIds);
        try {
            // Queries over 8192 characters skip all searching and go straight to onFinished.
            if (query.length() <= 8*1024) {
                DictionaryBase [] dicts = LookupServer.getProfileDicts(server);

                // Candidates for the whole query are built once and passed together to every
                // dictionary lookup.
                ArrayList<app.stemmer.Candidate> candidates = LookupServer.buildSuggestions(server, dicts, query);
                String[] words = app.stemmer.Candidate.toWordsFromList(candidates);

                int dictCount = 0;
                for (int dictIndex = 0; dictIndex < dicts.length; dictIndex++) {
                    DictionaryBase dict = dicts[dictIndex];
                    // binarySearch relies on the in-place sort above, which also reorders the
                    // caller's array; unlisted dictionaries get no lookup and no progress call.
                    if (params.dictIds != null && Arrays.binarySearch(params.dictIds, dict.getId()) < 0)
                        continue;
                    listener.onProgress(dictIndex, dicts.length);
                    // Stops on the stop signal or once params.limit dictionaries have produced a
                    // result.
                    if (LookupServer.hasTask(server, id) || dictCount >= params.limit)
                        break;
                    // Cleared so that a null afterwards means this dictionary found nothing.
                    LookupServer.setLastResult(server, null);
                    LookupServer.lookupEntry(server, dict, words, params);
                    if (LookupServer.getLastResult(server) != null) {
                        listener.onResult(LookupServer.getLastResult(server));
                        dictCount++;
                    }
                    listener.onProgress(dictIndex + 1, dicts.length);
                }
                if (dictCount == 0) {
// Search each word separately.
                    ArrayList<String> tokens = new ArrayList<>(Arrays.asList(TextUtils.tokenize(query)));
                    // With exactly one token the fallback is skipped; zero tokens pass this test,
                    // but the loop below then does nothing.
                    if (tokens.size() != 1) {
                        ArrayList<String> tokenList = new ArrayList<>();
                        // Caps the list at 64 tokens: below 64 all are kept, and from 64 up the
                        // first 32 and last 32 are kept. With 100 tokens, indexes 0–31 and 68–99
                        // survive.
                        if(tokens.size() >= 32) {
                            for(int i = 0; i < 32; i++) {
                                tokenList.add(tokens.get(0));
                                tokens.remove(0);
                            }
                            if(tokens.size() >= 32) {
                                int pos = tokens.size() - 32;
                                for (int i = 0; i < 32; i++)
                                    tokenList.add(tokens.get(pos + i));
                            }
                            else
                                tokenList.addAll(tokens);
                        }
                        else
                            tokenList.addAll(tokens);

                        int wordNumber = 0;
                        for (String word : tokenList) {
                            listener.onProgress(wordNumber, tokenList.size());
                            if (LookupServer.hasTask(server, id))
                                break;
                            Boolean go_further = false;
// Find suggestions for the current word.
                            candidates = LookupServer.buildSuggestions(server, dicts, word);
                            // Candidates are tried in order, each against every allowed
                            // dictionary; the first hit is reported and ends the work for this
                            // word, so each token yields at most one result.
                            for(app.stemmer.Candidate candidate : candidates) {
                                go_further = false;
// Stop at the first candidate that yields a result.
                                for(DictionaryBase dict : dicts) {
                                    if (params.dictIds != null && Arrays.binarySearch(params.dictIds, dict.getId()) < 0)
                                        continue;
                                    if (LookupServer.hasTask(server, id))
                                        break;

                                    LookupServer.setLastResult(server, null);
                                    LookupServer.lookupEntry(server, dict, new String[] { candidate.word }, params);
                                    if (LookupServer.getLastResult(server) != null) {
                                        listener.onResult(LookupServer.getLastResult(server));
                                        go_further = true;
                                        break;
                                    }
                                }
                                if(go_further)
                                    break;
                            }
                            wordNumber++;
                            listener.onProgress(wordNumber, tokenList.size());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception; the second argument is hasTask's value at that moment.
            listener.onFinished(id, LookupServer.hasTask(server, id));
        }
    }
}
