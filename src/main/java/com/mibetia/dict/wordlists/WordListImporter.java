/*
 * Runs the import on a new thread and reads two lists in turn, Favorites and then Recents, each
 * from its own URI on the other build's content provider. Each cursor row gives an _id and a LANG,
 * which are resolved against this build's DatabaseCache. The resulting entries are added to
 * WordLists without notifying observers. After both lists are read, the import flag is set in
 * AppSettings and the listener is called on the UI thread.
 */
package com.mibetia.dict.wordlists;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.Translation;

/**
 * The paid build's one-time import of the free build's Favorites and Recents, read from the free
 * build's ExportContentProvider on a background thread. The free build's authority is
 * R.string.export_authority as this (free) build defines it. A missing provider imports nothing.
 */
public class WordListImporter {

    /**
     * Called on the main thread once, after both lists have been read and the import flag has been
     * set.
     */
    public interface ImportListener {
        void onImportFinished();
    }

    /**
     * Supplies the string resource, the content resolver and the UI thread, and is held until the
     * background thread finishes.
     */
    private final Activity activity;
    private final ImportListener listener;

    public WordListImporter(Activity activity, ImportListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns at once, because all provider and dictionary reads happen on the new thread.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                importList(WordLists.ListKind.Favorites, "FAVOURITES");
                importList(WordLists.ListKind.Recents, "RECENTS");
                // Set after both lists even if neither provider query returned a cursor, so an
                // absent provider still counts as checked.
                AppSettings.getInstance().setFilterImportChecked();
                // Posted to the UI thread so the listener may touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImportFinished();
                    }
                });
            }
        }).start();
    }

    private void importList(WordLists.ListKind kind, String name) {
        Uri uri = Uri.parse("content://" + activity.getString(R.string.export_authority) + "/" + name);
        Cursor cursor = activity.getContentResolver().query(uri, null, name, null, null);
        // A null cursor leaves this list unchanged and lets execute go on to the next list.
        if (cursor == null) {
            return;
        }
        try {
            WordLists lists = WordLists.getInstance();
            while (cursor.moveToNext()) {
                // Rows whose id and language this dictionary does not hold come back null and are
                // skipped.
                Translation t = DatabaseCache.getInstance().getTranslation(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("LANG")));
                // WordLists.add appends without checking, so this contains test keeps an entry
                // that is already listed from appearing twice.
                if (t != null && !lists.contains(kind, t)) {
                    // notify is false, so no observer runs per row; the listener callback follows
                    // the whole import.
                    lists.add(kind, t, false);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when a lookup throws.
            cursor.close();
        }
    }
}
