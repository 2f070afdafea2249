/*
 * Content provider that answers search-suggestion queries. onCreate registers the suggestion path
 * with and without a trailing query segment, and query takes that segment as the lowercased search
 * text. searchSuggestions turns at most 100 dictionary matches into a cursor with the columns the
 * search framework reads. The provider is read-only: writes throw, and any selection, selection
 * arguments or sort order is refused.
 */
package com.mibetia.dict;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;

import java.util.List;

/**
 * Provides quick search suggestions in the search panel
 */
public class QuickSearchProvider extends ContentProvider {

	/**
	 * Static, so every onCreate replaces it. Both registered paths map to code 0.
	 */
	private static UriMatcher uriMatcher;
	private DatabaseCache dictionary;
	private static final String[] suggestColumns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
	private String authority;

	@Override
	public boolean onCreate() {
		try {
			// Failures here are only logged, and onCreate still returns true. The provider stays
			// up with dictionary possibly null, and searchSuggestions tries to get it again.
			authority = getContext().getString(R.string.search_authority);
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
			uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);

			dictionary = DatabaseCache.getInstance();
		} catch (Throwable ex) {
			Log.e("QuickSearchProvider", "Error while initializing quick search.", ex);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Arguments not used
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for " + uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		}

		switch (uriMatcher.match(uri)) {
		case 0:
			// Expected form: content://<authority>/search_suggest_query/<query>
			String query = null;
			// With only the base path the query stays null and is passed on as null. For example,
			// .../search_suggest_query/Cat gives the query "cat".
			if (uri.getPathSegments().size() > 1) {
				query = uri.getLastPathSegment().toLowerCase();
				Log.i("QuickSearchProvider", "The query is:" + query);
			}
			return searchSuggestions(query, 100);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 0:
			// Answers only for the suggestion URIs that query also accepts.
			return SearchManager.SUGGEST_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private Cursor searchSuggestions(String query, int maxItems) {
		if (dictionary == null) {
			dictionary = DatabaseCache.getInstance();
		}
		List<Translation> translations = dictionary.findTranslations(query, -1, maxItems,
				DatabaseCache.LookupMode.Suggestion);

		MatrixCursor suggestions = new MatrixCursor(suggestColumns);
		// A null result from the lookup gives an empty cursor, not null.
		if (translations != null) {
			for (Translation translation : translations) {
				// The intent data column holds "id,languageIndex", for example "42,1".
				// ShareTranslateActivity's view branch splits this on the comma and parses both
				// parts.
				suggestions.addRow(new Object[] { translation.getId(), translation.getTitle(),
						translation.getSubtitle(), translation.getId() + "," + translation.getLanguageIndex() });
			}
		}
		return suggestions;
	}
}
