/*
 * Keeps one row list per ListKind, loaded from preferences on first use and written back after
 * each add or remove. All access to the row map goes through methods that hold the instance lock.
 * getList copies the rows under that lock and then resolves each row against DatabaseCache outside
 * it. Observers in SourceRegistry.wordlistChanged are notified after the lock is released.
 */
package com.mibetia.dict.wordlists;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.model.Translation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The user's word lists, Recents and Favorites, oldest first. Each row is kept as "id,lang" and
 * stored on every change in AppSettings' preferences ("wordlistRecents", "wordlistFavorites") as
 * "id,lang;id,lang"; the entries themselves are re-read from the dictionary.
 */
public class WordLists {

    /**
     * name() forms the preference key and ordinal() forms WordListStore's file id, so renaming or
     * reordering these changes both.
     */
    public enum ListKind {
        Recents, Favorites
    }

    private static final WordLists instance = new WordLists();

    /**
     * A missing key means the kind is not loaded yet; rows() fills it lazily, and all access
     * happens under the instance lock.
     */
    private final Map<ListKind, List<String>> rows = new EnumMap<ListKind, List<String>>(ListKind.class);

    public static WordLists getInstance() {
        return instance;
    }

    /** The list's entries that the dictionary still holds, as a fresh list. */
    public List<Translation> getList(ListKind kind) throws IOException {
        // Copying under the lock lets the dictionary lookups below run without holding it while
        // other threads add or remove rows.
        List<String> copy;
        synchronized (this) {
            copy = new ArrayList<String>(rows(kind));
        }
        List<Translation> result = new ArrayList<Translation>();
        for (String row : copy) {
            // A row such as "19,0" gives id 19 and language 0; a row that is not two integers
            // makes parseInt throw NumberFormatException.
            String[] parts = row.split(",");
            Translation t = DatabaseCache.getInstance().getTranslation(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    public List<Translation> getTranslations(ListKind kind) throws IOException {
        return getList(kind);
    }

    public void add(ListKind kind, Translation translation) {
        add(kind, translation, true);
    }

    /**
     * There is no duplicate check, so adding the same entry twice stores its row twice.
     */
    public void add(ListKind kind, Translation translation, boolean notify) {
        synchronized (this) {
            rows(kind).add(key(translation));
            save(kind);
        }
        // Observers are notified outside the synchronized block, so they can call back into the
        // locked methods.
        if (notify) {
            SourceRegistry.wordlistChanged.notifyObservers(kind);
        }
    }

    public void remove(ListKind kind, Translation translation) {
        synchronized (this) {
            // List.remove(Object) drops only the first matching row; if the row is absent, nothing
            // changes but the list is still saved and observers are still notified.
            rows(kind).remove(key(translation));
            save(kind);
        }
        SourceRegistry.wordlistChanged.notifyObservers(kind);
    }

    public synchronized boolean contains(ListKind kind, Translation translation) {
        return rows(kind).contains(key(translation));
    }

    /** Drops the in-memory copy; the lists are already stored and are read again when needed. */
    public synchronized void close() {
        // The next rows() call for each kind reloads that kind from preferences.
        rows.clear();
    }

    private static String key(Translation translation) {
        // Produces, for example, "19,0" for id 19 and language 0, the same form that getList
        // splits and that rows() loads.
        return translation.getId() + "," + translation.getLanguageIndex();
    }

    /**
     * Callers must hold the instance lock. The length check matters because splitting an empty
     * string would yield a single empty row.
     */
    private List<String> rows(ListKind kind) {
        List<String> list = rows.get(kind);
        if (list == null) {
            list = new ArrayList<String>();
            String stored = prefs().getString("wordlist" + kind.name(), "");
            if (stored.length() > 0) {
                // The split result is copied into an ArrayList so the list can grow and shrink.
                list.addAll(Arrays.asList(stored.split(";")));
            }
            rows.put(kind, list);
        }
        return list;
    }

    private void save(ListKind kind) {
        // commit writes synchronously while the lock is held, so the stored order matches memory;
        // for example, rows [3,0] and [19,0] are stored as "3,0;19,0".
        prefs().edit().putString("wordlist" + kind.name(), TextUtils.join(";", rows(kind))).commit();
    }

    private static SharedPreferences prefs() {
        return AppSettings.getInstance().getPreferences();
    }
}
