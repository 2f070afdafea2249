/*
 * Base for tabs whose results come from a background lookup. Text changes are delayed through a
 * Handler into a SearchTask, which subclasses extend to start the lookup, and completions come
 * back through onResults or onError. The pendingQueries counter, lastQuery and queryText, guarded
 * by synchronizing on the instance, keep one batch of lookups in flight at a time. Text typed
 * meanwhile is parked in queryText and sent once the counter returns to zero or on resume. A
 * connectivity receiver keeps the online flag current for the status label, and the adapter
 * methods show a placeholder row while results is empty.
 */
package com.mibetia.dict.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.AdIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * A ReferenceSource that performs background asynchronous searches.
 *
 * @param <T> the target type.
 */
public abstract class AsyncSearchSource<T> extends MessageTab<T> {
    /**
     * Created on the constructing thread, so posted search tasks run on that thread's looper.
     */
    protected Handler handler = new Handler();
    /**
     * Registered in the constructor for connectivity broadcasts; the extra is true only when no
     * network exists, so a missing extra (default false) counts as online, and observers are told
     * so the status label is redrawn.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            SourceRegistry.dataChanged.notifyObservers(AsyncSearchSource.this);
        }
    };

    // Needs to be accessible to sub classes.
    protected abstract class SearchTask implements Runnable {
        public String text;

        public void run() {
            // Empty text and a case-insensitive repeat of the last sent query are ignored, so
            // retyping the same word does not search again.
            if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase(lastQuery)) {
                synchronized (AsyncSearchSource.this) {
                    // A batch is still running: the text is only parked in queryText and is sent
                    // later by onResults, onError or onResume once the count drops to zero.
                    if (pendingQueries != 0) {
                        queryText = text;
                        return;
                    }
                    // Two completions are expected per batch, one per callback; each onResults,
                    // onError or onTranslated decrements the count, 2 to 1 to 0.
                    pendingQueries = 2;
                    lastQuery = text;
                }
                // Old results are cleared outside the lock, after the new batch has been claimed.
                results.clear();
            }
        }
    }

    /**
     * Outstanding callback count for the current batch, zero when idle; volatile so the
     * unsynchronized reads in getItem and TranslateTask see the latest value.
     */
    protected volatile int pendingQueries = 0;
    /**
     * Newest text typed while a batch was running or the tab was not selected; hasPendingQuery
     * compares it with lastQuery.
     */
    protected String queryText;
    /**
     * Filled by the callbacks, so results from both lookups of a batch accumulate here.
     */
    protected List<Translation> results = new ArrayList<>();
    protected boolean online;
    /**
     * Set by the subclass constructor; onTextChanged uses it without a null check, while
     * flushPendingQuery checks for null.
     */
    protected SearchTask searchTask;

    public AsyncSearchSource(T item) {
        super(item);
        online = AdIntents.isConnected();
        StaticContextApplication.getAppContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int getCount() {
        // An empty list still reports one row so getItem can supply the placeholder.
        return results.isEmpty() ? 1 : results.size();
    }

    @Override
    public Object getItem(int position) {
        Object result;
        if(results.isEmpty()) {
            // The single placeholder is a processing entry while callbacks are outstanding and a
            // no-result entry otherwise.
            result = pendingQueries > 0 ? createProcessingEntry() : createNoResultEntry();
        } else {
            result = results.get(position);
        }
        return result;
    }

    @Override
    public String getStatus() {
        return online ? "ON" : "OFF";
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // The flag is stored per class and per ordinal of the item, which must be an enum, and
        // defaults to off.
        return AppSettings.getInstance().getClassFlag(getClass(), ((Enum) item).ordinal(), false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        AppSettings.getInstance().setClassFlag(getClass(), ((Enum) item).ordinal(), enabled);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // No sections are used: every position maps to section 0 and getSections returns null.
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
    public void onResume() {
        super.onResume();
        // Text parked while the tab was not selected or busy is sent when the tab resumes.
        if(hasPendingQuery()) {
            flushPendingQuery();
        }
    }

    protected boolean hasPendingQuery() {
        // True only for non-empty text that differs, ignoring case, from the last query sent.
        return !TextUtils.isEmpty(queryText) && !queryText.equalsIgnoreCase(lastQuery);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final String text = s.toString();
        synchronized (this) {
            // Unselected or busy: only the newest text is kept, to be flushed later.
            if (!isSelected() || pendingQueries != 0) {
                queryText = text;
            } else {
                // Cancelling the earlier posting restarts the delay, so a burst of keystrokes
                // yields one search getDelayMillis after the last key, e.g. 500 ms here or 1000 ms
                // in TranslateSource.
                handler.removeCallbacks(searchTask);
                searchTask.text = text.trim();
                handler.postDelayed(searchTask, getDelayMillis());
                // Logged when scheduled, even if SearchTask.run later drops the text as empty or
                // repeated.
                logSearch(getLogName(), searchTask.text, getTypeId());
            }
        }
    }

    protected long getDelayMillis() {
        return 500L;
    }

    protected void flushPendingQuery() {
        synchronized (this) {
            if(searchTask != null) {
                // Posted without delay; the task's own checks and lock decide whether a batch
                // starts. Clearing queryText keeps the same text from being flushed twice.
                searchTask.text = queryText;
                handler.post(searchTask);
                logSearch(getLogName(), queryText, getTypeId());
                queryText = null;
            }
        }
    }

    /**
     * The exception is not inspected: every failure becomes a general-error entry with the
     * no-connection message and language index -1.
     */
    protected Translation createErrorTranslation(Exception e) {
        Translation error = new Translation();
        error.setLangIndex(-1);
        error.setWord(StaticContextApplication.getAppContext().getString(R.string.error_general));
        error.getMeanings().add(StaticContextApplication.getAppContext().getString(R.string.error_noconnection));
        return error;
    }

    protected void onResults(List<Translation> translations) {
        synchronized (this) {
            // Decrement pending queries.
            pendingQueries--;
            // Newer text arrived during this batch, so these results are dropped; once the last
            // callback is in, the parked text is sent.
            if (hasPendingQuery()) {
                if (pendingQueries == 0) {
                    flushPendingQuery();
                }
            } else {
                // Appended rather than replaced so both callbacks of a batch add to the list
                // SearchTask cleared.
                results.addAll(translations);
                SourceRegistry.dataChanged.notifyObservers(this);
                SourceRegistry.suggestionsChanged.notifyObservers();
            }
        }
    }

    protected void onError(Exception e, Translation error) {
        synchronized (this) {
            // Decrement pending queries.
            pendingQueries--;
            if (hasPendingQuery()) {
                if (pendingQueries == 0) {
                    flushPendingQuery();
                }
            } else {
                // The error entry becomes a row, so a failed lookup shows its message instead of
                // the no-result placeholder.
                results.add(error);
                SourceRegistry.dataChanged.notifyObservers(this);
                SourceRegistry.suggestionsChanged.notifyObservers();
            }
        }
    }

    protected abstract String getLogName();

    protected abstract int getTypeId();
}
