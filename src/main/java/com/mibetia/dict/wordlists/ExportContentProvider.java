/*
 * Lets other apps read the favourites or recents word list as a cursor with columns _id, WORD,
 * PREWORD and LANG. onCreate registers the FAVOURITES and RECENTS paths under the authority taken
 * from resources. query checks the path, requires a selection that names the list, refuses when
 * the settings report a paid app, and builds a MatrixCursor from WordLists. insert, update and
 * delete change nothing.
 */
package com.mibetia.dict.wordlists;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;

import java.util.List;

public class ExportContentProvider extends ContentProvider {

    private static final String TAG = ExportContentProvider.class.getName();

    /**
     * Column order must match the row arrays built in queryTranslations.
     */
    private static final String[] columns = new String[] { "_id", "WORD", "PREWORD", "LANG" };

    private  String authority;

    private  String favouritesType;
    private  String recentsType;

    /**
     * Static and rebuilt by each onCreate; match code 0 is FAVOURITES and 1 is RECENTS.
     */
    private static UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // Errors are only logged and true is still returned, so the provider starts even if the
        // matcher was never built.
        try {
            authority = getContext().getString(R.string.export_authority);
            favouritesType = "vnd.android.cursor.dir/vnd.com.mibetia.provider.favourites";
            recentsType = "vnd.android.cursor.dir/vnd.com.mibetia.provider.recents";

            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "FAVOURITES", 0);
            uriMatcher.addURI(authority, "RECENTS", 1);
        } catch (Throwable t) {
            Log.e("ExportContentProvider", "Error while initializing export provider.", t);
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {

        String result;
        switch (uriMatcher.match(uri)) {
            case 0:
                result = favouritesType;
                break;
            case 1:
                result = recentsType;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return  result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The path only has to be one of the two; the list is chosen by the selection, so RECENTS
        // with selection "favourites" returns favourites.
        if(0 != uriMatcher.match(uri) && 1 != uriMatcher.match(uri) ) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // the selection names the list to export, so it must be present
        if (TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }

        if(AppSettings.getInstance().isPayed()) {
            throw new IllegalArgumentException("request from paid app not allowed for " + uri);
        }

        // A selection naming neither list leaves kind null, and it is passed on as it is.
        WordLists.ListKind kind = null;

        if("FAVOURITES".equalsIgnoreCase(selection)) {
            kind = WordLists.ListKind.Favorites;
        } else if("RECENTS".equalsIgnoreCase(selection)) {
            kind = WordLists.ListKind.Recents;
        }

        return queryTranslations(kind);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * An exception while reading the list is logged and the cursor is returned with the rows added
     * so far, possibly none. LANG carries the language index as a string.
     */
    private Cursor queryTranslations(WordLists.ListKind kind) {
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            List<Translation> translations = WordLists.getInstance().getTranslations(kind);
            if(null != translations) {
                for(Translation t : translations) {
                    cursor.addRow(new Object[]{ Integer.valueOf(t.getId()), t.getWord(), t.getPreWord(), String.valueOf(t.getLanguageIndex()) });
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getTranslations", e);
        }
        return cursor;
    }
}
