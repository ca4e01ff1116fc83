/*
 * Stores recent search queries for the system's search suggestions, under this authority and query
 * mode.
 */
package com.pelravia.torrentsearch;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.pelravia.torrentsearch.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
