/*
 * Saves submitted search queries and serves them back as recent suggestions.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent searches, offered as suggestions; authority "<package>.suggestion.provider".
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        // DATABASE_MODE_QUERIES keeps only the query text, shown as the first line of a
        // suggestion.
        setupSuggestions("com.bassim.all2017.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
