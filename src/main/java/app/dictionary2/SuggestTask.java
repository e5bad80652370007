/*
 * Gathers ranked match strings for params.query from the loaded dictionaries of the current
 * profile and hands them to the listener in one onResult call. Dictionaries that expand terms are
 * queried with every form of the query and the others with the raw query, all adding to one shared
 * item list. The list is then sorted against the query, or emptied if LookupServer.hasTask reports
 * true for this id.
 */
package app.dictionary2;

import app.archive.TextUtils;
import app.dictionary.RankedItem;
import app.listener.TaskListener;
import app.search.SearchParams;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SuggestTask implements Runnable {
    final LookupServer server;
    private final TaskListener listener;
    final long id;
    private final SearchParams params;

    public SuggestTask(LookupServer server, TaskListener listener, long id, SearchParams params) {
        this.server = server;
        this.listener = listener;
        this.id = id;
        this.params = params;
    }

    public void run() {
        listener.onStart(id, new ReleaseTask(this));

        try {
            // A null query, or one over 8192 characters, gets LookupServer.noStrings instead.
            if (params.query != null && params.query.length() <= 8*1024) {
                DictionaryBase [] dicts = LookupServer.getProfileDicts(server);

// Query forms: the trimmed query plus its lower-case form for each dictionary language.
                ArrayList<String> forms = new ArrayList<>(8);
                forms.add(TextUtils.trimNonAlphanumeric(params.query));
                for (DictionaryBase dict : dicts) {
                    if (LookupServer.hasTask(server, id))
                        break;
                    if (dict instanceof DictionaryInfo) {
                        DictionaryInfo info = (DictionaryInfo) dict;
                        // Only the language part of the source locale is used, lower-casing
                        // applies to the untrimmed query, and repeated forms are skipped, so a
                        // second English dictionary adds nothing new.
                        Locale locale = new Locale(info.sourceLanguage.getLanguage());
                        String query = params.query.toLowerCase(locale);
                        if (!forms.contains(query)) {
                            forms.add(query);
                        }
                    }
                }
                ArrayList<RankedItem> items = new ArrayList<>(256);
                dictLoop:
                for (DictionaryBase dict : dicts) {
                    if (LookupServer.hasTask(server, id))
                        break;
                    // Dictionaries that are not loaded are skipped entirely.
                    if (dict.isLoaded()) {
                        if (dict.expandsTerms()) {
                            for (String form : forms) {
                                if (LookupServer.hasTask(server, id))
                                    break dictLoop;
                                // maxResults is passed on each call; this method never trims the
                                // shared list itself.
                                LookupServer.updateEntry(server, dict, items, form, params.maxResults);
                            }
                        } else {
                            LookupServer.updateEntry(server, dict, items, params.query, params.maxResults);
                        }
                    }
                }
                // A stopped search reports an empty array rather than partial matches.
                if (LookupServer.hasTask(server, id))
                    items.clear();
                else {
                    Collections.sort(items, new RankedItem.RankedItemComparator(params.query));
                }

                String[] matches = RankedItem.toStringArray(items);
                listener.onResult(matches);
            } else
                listener.onResult(LookupServer.noStrings);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Always called, even when an exception skipped onResult.
            listener.onFinished(id);
        }
    }
}
