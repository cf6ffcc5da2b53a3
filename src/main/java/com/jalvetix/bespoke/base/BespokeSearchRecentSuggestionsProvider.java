/*
 * Recent-search provider registered under a fixed authority in query-only database mode;
 * ActivityHelper writes search queries to it with these same AUTHORITY and MODE constants.
 */
package com.jalvetix.bespoke.base;

import android.content.SearchRecentSuggestionsProvider;

public class BespokeSearchRecentSuggestionsProvider extends
		SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "com.jalvetix.bespoke.base.BespokeSearchRecentSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public BespokeSearchRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
