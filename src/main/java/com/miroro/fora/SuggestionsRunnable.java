/*
 * Shows suggestion matches on the UI thread. A non-empty array is shown in the word list. An empty
 * one clears the word list and shows a "No suggestions" toast only when showEmpty is set.
 */
package com.miroro.fora;

public class SuggestionsRunnable implements Runnable {
    public final SuggestionCallback suggestionCallback;
    public final String[] suggestions;

    public SuggestionsRunnable(SuggestionCallback suggestionCallback,
                               String[] suggestions) {
        this.suggestionCallback = suggestionCallback;
        this.suggestions = suggestions;
    }

    @Override
    public void run() {
        if (this.suggestions.length != 0) {
            this.suggestionCallback.app.showWordList(this.suggestions);
        } else {
            if (this.suggestionCallback.showEmpty) {
                this.suggestionCallback.app.showToast("No suggestions");
            }
            this.suggestionCallback.app.clearWordList();
        }
    }
}
