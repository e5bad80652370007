package com.miroro.fora;

import app.archive.FileUtils;
import app.archive.TextUtils;
import app.dictionary2.DictionaryOptions;
import app.dictionary.HistoryTable;
import app.search.FullSearchParams;

import java.util.ArrayList;

public class CommandRunnable implements Runnable {
  public final ForaApp foraApp;
  public final String command;

  public CommandRunnable(ForaApp foraApp, String command) {
    this.foraApp = foraApp;
    this.command = command;
  }

  @Override
  public void run() {
    if (command.startsWith("InputChange")) {
          // The payload becomes the input text, and the query read back next is compared with the
          // last query run. Unchanged text only clears the pending query and starts no new search.
          ForaApp.setInputText(foraApp, command.substring(11));
          final String currentQuery = ForaApp.getQueryText(foraApp);
          if (currentQuery.equals(ForaApp.getLastQuery(foraApp))) {
            ForaApp.setPendingQuery(foraApp, null);
          } else {
            // A running lookup and the pending word lists are cancelled before the delayed
            // search is queued. The new id goes with the query into DelayedSearchTask.
            foraApp.cancelLookup();
            ForaApp.getLookupServer(foraApp).cancelTasks(false);
            final long id = foraApp.nextOperationId();
            ForaApp.setSearchToken(foraApp, id);
            // execute real search only after 1 second of edit inactivity
            foraApp.postDelayed(new DelayedSearchTask(this, id, currentQuery), 1000);
          }
          // Runs in both cases, so every input change calls the page's KEYBOARD_ON() script.
          ForaApp.getBrowserView(foraApp).runScript("KEYBOARD_ON();");
    } else if (command.startsWith("InputSubmit")) {
          // Submit searches at once, without the delay or cancelling that InputChange does.
          ForaApp.setInputText(foraApp, command.substring(11));
          foraApp.lookup(ForaApp.getQueryText(foraApp));
    } else if (command.startsWith("popupLookupAction")) {
          // extract text ID and search string
          try {
            // Called before the payload is parsed, so it still runs when parsing fails and the
            // error is only printed.
            ForaApp.preparePopupLookup(foraApp);
            final String textIdAndText = command.substring(17);
            // The payload is "<textId>,<text>", split at the first comma, so "42,a,b" gives id 42
            // and text "a,b". With no comma, substring(0, -1) throws and the exception is caught
            // below.
            final int commaPos = textIdAndText.indexOf(",");
            final long textId = Long.parseLong(textIdAndText.substring(0, commaPos));
            final String text = textIdAndText.substring(commaPos + 1);
            final FullSearchParams params = new FullSearchParams(text);
            params.exactMatch = true;
            params.ignoreCase = true;
            // Clamped so that a popupSize of 0 or below still asks for one match.
            params.limit = Math.max(1, ForaApp.getSettings(foraApp).popupSize);
            params.fullText = false;
            // lookupAsync returns at once. Results reach QuerySearchListener, which gets this
            // runnable plus the text id and text.
            ForaApp.getLookupServer(foraApp).lookupAsync(new QuerySearchListener(this, textId, text), params);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
    } else if (command.startsWith("popupCancelAction")) {
          // extract text ID
          try {
            final long textId = Long.parseLong(command.substring(17));
            // Popup searches are kept by text id. An id with no running search (null) is ignored,
            // and a non-numeric id is caught and printed.
            final Long searchId = ForaApp.getPopupSearches(foraApp).get(textId);
            if (searchId != null) {
              ForaApp.getLookupServer(foraApp).cancelTask(searchId);
            } // end if
          } catch (Exception ex) {
            ex.printStackTrace();
          }
    } else if (command.startsWith("popupLookupFtsAction")) {
          final String full = command.substring(20);
          // The payload after the 20-character prefix is stored as the full-text query and
          // searched. An empty payload does nothing.
          if (full.length() != 0) {
            ForaApp.setFullTextQuery(foraApp, full);
            ForaApp.startFullTextSearch(foraApp, full, false);
          } // end if
    } else if (command.startsWith("play://")) {
          try {
            final String rest = command.substring(7);
            final long archiveId = Long.parseLong(rest.substring(0, rest.indexOf(",")));
            final String entry = TextUtils.trimWhitespace(rest.substring(rest.indexOf(",") + 1));
            ForaApp.getLookupServer(foraApp).indexResource(new FileLoadCallback(this), archiveId, new String[]{entry}, 0);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
    } else if (command.startsWith("event://")) {
          String event = command.substring(8);
          // Only WindowResize is handled; the refresh is posted to the UI thread, and other events
          // are ignored.
          if (event.equals("WindowResize")) {
            foraApp.runOnUi(new RefreshTask(this));
          } // end if
    } else if (command.startsWith("nav://")) {
          // NAV for navigation
          final String rest = command.substring(6);
          if (rest.equals("stop")) {
            foraApp.stopLoading();
          }
          if (rest.equals("previous")) {
            ForaApp.navigateHistory(foraApp, -1);
          }
          if (rest.equals("home")) {
            ForaApp.goHome(foraApp);
          }
          if (rest.equals("splash")) {
            ForaApp.showSplash(foraApp);
          }
          if (rest.startsWith("dialog_closed")) {
            // Acts only while a close callback is set: the callback runs and is cleared, then the
            // queue head is dropped and the next message is shown. With no callback set, the reply
            // is ignored and the queue is left alone.
            if (ForaApp.getCloseCallback(foraApp) != null) {
              ForaApp.getCloseCallback(foraApp).onResult();
              ForaApp.setCloseCallback(foraApp, null);
              ForaApp.getMessageQueue(foraApp).remove(0);
              ForaApp.showNextMessage(foraApp);
            } // end if
          }
          if (rest.startsWith("dialog_confirmed")) {
            // parseBoolean is true only for "true" in any case; any other text, empty included,
            // confirms false. The same run, clear, dequeue and show-next order as dialog_closed
            // follows.
            final boolean confirmed = Boolean.parseBoolean(rest.substring(16));
            if (ForaApp.getConfirmCallback(foraApp) != null) {
              ForaApp.getConfirmCallback(foraApp).onResult(confirmed);
              ForaApp.setConfirmCallback(foraApp, null);
              ForaApp.getConfirmQueue(foraApp).remove(0);
              ForaApp.showNextConfirm(foraApp);
            } // end if
          } // end if
          if (rest.startsWith("dialog_chosen")) {
            // The index after the 13-character prefix must be an int. A bad one throws out of
            // run() before any callback state changes.
            final int index = Integer.parseInt(rest.substring(13));
            if (ForaApp.getChoiceCallback(foraApp) != null) {
              ForaApp.getChoiceCallback(foraApp).onResult(index);
              ForaApp.setChoiceCallback(foraApp, null);
              ForaApp.getChoiceQueue(foraApp).remove(0);
              ForaApp.showNextChoice(foraApp);
            } // end if
          } // end if
          if (rest.startsWith("dialog_entered")) {
            // Everything after "dialog_entered" is the entered text, taken as is; empty text is
            // allowed.
            final String text = rest.substring(14);
            if (ForaApp.getInputCallback(foraApp) != null) {
              ForaApp.getInputCallback(foraApp).onResult(text);
              ForaApp.setInputCallback(foraApp, null);
              ForaApp.getInputQueue(foraApp).remove(0);
              ForaApp.showNextInput(foraApp);
            } // end if
          } // end if
          if (rest.startsWith("saveSettings")) {
            // Needs seven comma fields in this order: suggestEnabled, wideLayout, nameOnTop,
            // fontSize, nightMode, persistentHistory, popupSize. For example,
            // "saveSettingstrue,true,false,14,true,true,50". A flag is on unless it is exactly
            // "false", and both numbers must parse.
            final String[] parts = rest.substring(12).split(",");
            // The numbers, the last field among them, are parsed before anything changes, so a
            // short or bad payload leaves the stored and the current settings as they were.
            final int fontSize = Integer.parseInt(parts[3]), popupSize = Integer.parseInt(parts[6]);
            // The stored settings preference is emptied before the new values are set.
            foraApp.putPreference(ForaApp.getSettingsKey(foraApp), "");
            ForaApp.getSettings(foraApp).suggestEnabled = !"false".equals(parts[0]);
            ForaApp.getSettings(foraApp).wideLayout = !"false".equals(parts[1]);
            ForaApp.getSettings(foraApp).nameOnTop = !"false".equals(parts[2]);
            ForaApp.getSettings(foraApp).fontSize = fontSize;
            ForaApp.getSettings(foraApp).nightMode = !"false".equals(parts[4]);
            ForaApp.getSettings(foraApp).persistentHistory = !"false".equals(parts[5]);
            ForaApp.getSettings(foraApp).popupSize = popupSize;
            // Turning persistent history off clears the stored history right away, before the
            // settings are saved.
            if (!ForaApp.getSettings(foraApp).persistentHistory) {
              HistoryTable.clearHistory(ForaApp.getDatabase(foraApp), null);
            } // end if
            ForaApp.getLookupServer(foraApp).saveSettingsThen(ForaApp.getSettings(foraApp), new PostTask(this));
          } // end if
          if (rest.startsWith("propsOK")) {
            // Closes the properties view before parsing, so the view closes even when a bad field
            // makes the rest throw and no options are applied.
            ForaApp.closeProperties(foraApp);
            // Six fields: id, encoded label, encoded description, locale index, collator locale
            // index and encoding index. The indexes select from getLocales() and getEncodingNames(),
            // and an out-of-range index throws.
            final String[] parts = rest.substring(7).split(",");
            final int id = Integer.parseInt(parts[0]);
            final DictionaryOptions options = new DictionaryOptions();
            options.label = ForaApp.decode(parts[1]);
            options.description = ForaApp.decode(parts[2]);
            options.locale = ForaApp.getLocaleList().getLocales()[Integer.parseInt(parts[3])];
            options.collatorLocale = ForaApp.getLocaleList().getLocales()[Integer.parseInt(parts[4])];
            options.encoding = ForaApp.getEncodingNames()[Integer.parseInt(parts[5])];
            ForaApp.applyProperties(foraApp, id, options);
          } // end if
          if (rest.equals("propsCancel")) {
            // Cancel closes the view and cancels without applying anything.
            ForaApp.closeProperties(foraApp);
            ForaApp.cancelProperties(foraApp);
          } // end if
          if (rest.equals("hideMessage")) {
            foraApp.hideMessage();
          } // end if
          if (rest.equals("profiles")) {
            ForaApp.showProfiles(foraApp);
          }
          if (rest.startsWith("dict://")) {
            final String id = rest.substring(7);
            if ("menu".equals(id)) {
              ForaApp.showDictionaryMenu(foraApp);
            } else {
              if ("switch".equals(id)) {
                ForaApp.showProfiles(foraApp);
              } else {
                final long dictId = Long.parseLong(id);
                ForaApp.selectDictionary(foraApp, dictId);
              } // end if
            } // end if
          } // end if
          if (rest.equals("import")) {
            ForaApp.importDictionary(foraApp);
          } // end if
          if (rest.equals("list")) {
            // In full-text mode, the stored full-text results are shown if there are any;
            // otherwise nothing happens. Outside that mode, the page's RESULTS() script lists the
            // results.
            if (ForaApp.isFullTextSearch(foraApp)) {
              if (ForaApp.getFullTextResults(foraApp) != null) {
                foraApp.showFullTextResults(ForaApp.getFullTextResults(foraApp));
              } // end if
            } else {
              final String script = "RESULTS();";
              ForaApp.getBrowserView(foraApp).runScript(script);
            } // end if
          } // end if
          if (rest.equals("next")) {
            final String script = "NEXT_RESULT();";
            ForaApp.getBrowserView(foraApp).runScript(script);
          } // end if
          if (rest.equals("more")) {
            foraApp.loadMore();
          } // end if
          if (rest.startsWith("index,")) {
            try {
              // For example, "index,4" shows result 4. The number starts after the first comma,
              // and a bad number is caught and printed.
              final int index = Integer.parseInt(rest.substring(rest.indexOf(",") + 1));
              ForaApp.showResult(foraApp, index);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } // end if
          if (rest.equals("nf")) {
            ForaApp.showNotFound(foraApp, false);
          } // end if
          if (rest.startsWith("dictMenu")) {
            // -1 marks "no id": a failed parse leaves it in place, and an explicit "dictMenu-1" is
            // skipped the same way.
            long dictId = -1;
            try {
              dictId = Long.parseLong(rest.substring(8));
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            if (dictId != -1) {
              ForaApp.selectDictionary(foraApp, dictId);
            } // end if
          } // end if
          if (rest.startsWith("ph://")) {
            final String param = rest.substring(5);
            if (param.equals("previous")) {
              ForaApp.movePhrase(foraApp, -1);
            } // end if
            if (param.equals("options")) {
              ForaApp.showPhraseOptions(foraApp);
            } // end if
            if (param.equals("next")) {
              ForaApp.movePhrase(foraApp, 1);
            } // end if
            if (param.startsWith("delete")) {
              // substring(7) skips "delete" plus one separator character, so "delete:9" deletes
              // phrase 9. The separator itself is not checked.
              ForaApp.deletePhrase(foraApp, Long.parseLong(param.substring(7)));
            } // end if
          } // end if
          if (rest.startsWith("resources")) {
            // The payload is "<archiveId>,<encoded list>", and because of split(","), only the
            // text up to a second comma is decoded. The decoded list holds one "url<TAB>href" per
            // line, and lines without a tab are skipped.
            final String[] parts = rest.substring(9).split(",");
            final long archiveId = Long.parseLong(parts[0]);
            final ArrayList<String> urls = new ArrayList<String>(4);
            final ArrayList<String> hrefs = new ArrayList<String>(4);
            final String[] source = ForaApp.decode(parts[1]).split("\n");
            for (String line : source) {
              final int tabPos = line.indexOf("\t");
              if (tabPos != -1) {
                final String url = line.substring(0, tabPos);
                final String href = line.substring(tabPos + 1);
                urls.add(TextUtils.trimWhitespace(url));
                hrefs.add(href);
              } // end if
            } // end for
            // fileNames keeps every url, audio and video included, so index i lines up with urls
            // and hrefs. Each non-audio, non-video entry is requested with its own href.
            final String[] fileNames = urls.toArray(new String[0]);
            final int size = urls.size();
            for (int i = 0; i < size; i++) {
              final String url = urls.get(i);
              final String href = hrefs.get(i);
              if (!FileUtils.isAudioFileName(url) && !FileUtils.isVideoFileName(url)) {
                ForaApp.getLookupServer(foraApp).indexResource(new ImageFileCallback(this, href), archiveId, fileNames, i);
              } // end if
            } // end for
          } // end if
          if (rest.equals("hideKeyboard")) {
            ForaApp.getBrowserView(foraApp).hideKeyboard();
          } // end if
    } else if (command.startsWith("lookup://")) {
          foraApp.lookup(command.substring(9));
    } else if (command.startsWith("log://")) {
          System.out.println("WebView: " + command.substring(6));
    } else {
          System.err.println("Invalid Command: " + command);
    }
  }
}
