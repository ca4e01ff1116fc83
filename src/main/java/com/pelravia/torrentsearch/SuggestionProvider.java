package com.pelravia.torrentsearch;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    /**
     * Must match the authority under which the provider is registered.
     */
    public final static String AUTHORITY = "com.pelravia.torrentsearch.SuggestionProvider";
    /**
     * 1 is DATABASE_MODE_QUERIES, which records recent queries only.
     */
    public final static int MODE = 1;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
