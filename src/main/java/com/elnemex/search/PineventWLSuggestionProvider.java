/*
 * Registers a recent-search suggestion provider: the constructor binds the authority string to a
 * database mode that stores queries only, so the search box can offer earlier searches.
 */
package com.elnemex.search;

import android.content.SearchRecentSuggestionsProvider;

public class PineventWLSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.elnemex.search.PineventSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public PineventWLSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
