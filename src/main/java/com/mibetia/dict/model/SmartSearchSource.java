/*
 * Tab that lists dictionary matches for the typed text in one language through
 * DatabaseCache.search. Typing is delayed by 500 ms: when the tab is selected a SearchRunnable
 * runs a full search whose list comes back to resultHandler, otherwise a SuggestRunnable only
 * calls countMatches and countHandler shows the count as status. Text that cannot be handled yet
 * is kept in pendingQuery and searched by onResume, or by update once a languageChanged
 * notification marks the database loaded. The runnables and handlers share lastQuery,
 * pendingQuery, results and the searching flag, and run on the thread that created the source.
 */
package com.mibetia.dict.model;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.Colors;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SmartSearchSource
    extends MessageTab<Integer>
    implements Observer
{

    /**
     * Shown by getStatus; set from the match count or from the size of the returned list.
     */
    private int resultCount;
    private boolean loaded;
    /**
     * True from the start of a search until resultHandler receives its list; getItem shows a
     * processing row meanwhile.
     */
    private boolean searching;
    /**
     * Null before any search and while only a count is shown.
     */
    private ArrayList<Translation> results;
    private String pendingQuery;

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            searching = false;
            // The list arrives as the message object; a null list counts as zero results.
            results = (ArrayList<Translation>) msg.obj;
            resultCount = results != null ? results.size() : 0;
            SourceRegistry.suggestionsChanged.notifyObservers();
            SourceRegistry.dataChanged.notifyObservers(SmartSearchSource.this);
        }
    };

    private final Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            resultCount = msg.arg1;
            results = null; // Hide old results until we finish searching.
            SourceRegistry.dataChanged.notifyObservers(SmartSearchSource.this);
        }
    };

    private final SuggestRunnable suggestRunnable = new SuggestRunnable();
    private final SearchRunnable searchRunnable = new SearchRunnable();

    public SmartSearchSource(Integer langIndex) {
        super(langIndex);
        SourceRegistry.languageChanged.addObserver(this);
    }

    @Override
    public int getCount() {
        // A null or empty list still reports one row for the placeholder.
        return results == null || results.isEmpty() ? 1 : results.size();
    }

    @Override
    public Object getItem(int position) {
        Object result;
        if (loaded) {
            // Positions past the list fall through to the processing or no-result entry.
            if (results != null && position < results.size()) {
                result = results.get(position);
            } else if (searching) {
                result = createProcessingEntry();
            } else {
                result = createNoResultEntry();
            }
        } else {
            result = createNoDatabaseEntry();
        }
        return result;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        if (isSelected()) {
            // Removing the earlier posting restarts the 500 ms wait, so only the last text of a
            // burst is handled.
            resultHandler.removeCallbacks(searchRunnable);
            searchRunnable.text = text;
            resultHandler.postDelayed(searchRunnable, 500);
            // Logged when scheduled, even if SearchRunnable later skips the text.
            logSearch("smart", text, getTarget());
        } else {
            countHandler.removeCallbacks(suggestRunnable);
            suggestRunnable.text = text;
            countHandler.postDelayed(suggestRunnable, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A query stored while hidden or unloaded is searched on resume if it differs from
        // lastQuery; when still unloaded it stays for update.
        if (!TextUtils.isEmpty(pendingQuery) && !pendingQuery.equals(lastQuery)) {
            if (loaded) {
                lastQuery = pendingQuery;
                searching = true;
                DatabaseCache.getInstance().search(lastQuery, item, resultHandler, DatabaseCache.LookupMode.Simple);
                logSearch("smart", lastQuery, getTarget());
                SourceRegistry.suggestionsChanged.notifyObservers();
            }
        } else {
            // Nothing new to run, so the stored text is dropped.
            pendingQuery = null;
        }
    }

    @Override
    public int getTabIcon() {
        return R.attr.tabicon_smartsearch;
    }

    @Override
    public int getColor() {
        return Colors.LANGUAGE_COLORS[item];
    }

    @Override
    public String getStatus() {
        return String.valueOf(resultCount);
    }

    @Override
    public String getDescription() {
        Resources res = StaticContextApplication.getAppContext().getResources();
        return res.getString(R.string.datasource_desc_smartsearch, res.getString(item == 0 ? R.string.wcLang0 : R.string.wcLang1));
    }

    @Override
    public boolean isEnabled() {
        // Disabled by default.
        return AppSettings.getInstance().getClassFlag(getClass(), item, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        AppSettings.getInstance().setClassFlag(getClass(), item, enabled);
    }

    @Override
    public int getFromLabel() {
        return item == 0 ? R.string.wcLang0 : R.string.wcLang1;
    }

    @Override
    public int getToLabel() {
        return item == 0 ? R.string.wcLang1 : R.string.wcLang0;
    }

    public void update(Observable observable, Object data) {
        if(observable == SourceRegistry.languageChanged) {
            loaded = true;
            // A stored query is searched if this tab is selected, otherwise only counted for the
            // status.
            if (!TextUtils.isEmpty(pendingQuery) && !pendingQuery.equals(lastQuery)) {
                if (isSelected()) {
                    lastQuery = pendingQuery;
                    searching = true;
                    DatabaseCache.getInstance().search(lastQuery, item, resultHandler, DatabaseCache.LookupMode.Simple);
                } else {
                    // Update suggestion count.
                    DatabaseCache.getInstance().countMatches(pendingQuery, item, countHandler, DatabaseCache.LookupMode.Simple);
                }
            } else {
                pendingQuery = null;
            }
        }
    }

    private class SuggestRunnable implements Runnable {
        private String text;
        public void run() {
            // Skip empty text and text equal to pendingQuery; with no pendingQuery held, also skip
            // text equal to the last search. E.g. pendingQuery null, lastQuery "cat": text "cat"
            // is skipped, text "cats" becomes pendingQuery and is counted.
            if (!TextUtils.isEmpty(text)
                    && (pendingQuery == null || !pendingQuery.equals(text))
                    && (pendingQuery != null || lastQuery == null || !lastQuery.equals(text))) {
                pendingQuery = text;
                // Unloaded: the text stays in pendingQuery and update counts it later.
                if(loaded) {
                    DatabaseCache.getInstance().countMatches(text, item, countHandler, DatabaseCache.LookupMode.Simple);
                }
            }
        }
    }

    private class SearchRunnable implements Runnable {
        private String text;
        public void run() {
            // Empty text and exact repeats of the last search are skipped; comparison is
            // case-sensitive.
            if(!TextUtils.isEmpty(text) && !text.equals(lastQuery)) {
                if(loaded) {
                    lastQuery = text;
                    searching = true;
                    DatabaseCache.getInstance().search(text, item, resultHandler, DatabaseCache.LookupMode.Simple);
                    SourceRegistry.suggestionsChanged.notifyObservers();
                } else {
                    // Unloaded: kept for update or onResume to search.
                    pendingQuery = text;
                }
            }
        }
    }
}
