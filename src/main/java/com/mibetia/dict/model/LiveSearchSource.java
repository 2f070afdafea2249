/*
 * Tab that scrolls through the whole word list of one language, the Integer item being the
 * language index, instead of filtering it. Until a languageChanged notification reaches update,
 * sections are absent, the tab shows one no-database row and typed text is only stored in
 * lastQuery. Afterwards typing asks DatabaseCache.findWord to locate the word, and resultHandler
 * receives the found index, broadcasts it through selectionChanged and remembers it. Sections from
 * the database drive the index and the status label, and the current position is restored from
 * settings in the constructor and saved in onPause.
 */
package com.mibetia.dict.model;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.data.Section;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.Colors;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LiveSearchSource
    extends MessageTab<Integer>
    implements Observer
{
    private static final String TAG = LiveSearchSource.class.getName();

    /**
     * Loaded in update and null before, so the section lookups below are only reached once loaded
     * is true.
     */
    private List<Section> sections;
    /**
     * Index into sections whose label getStatus shows; kept in step with scrolling by getItem.
     */
    private int currentSection;
    private int currentIndex;
    private boolean loaded;

    /**
     * Text of the findWord request in flight; logged when its result arrives, then cleared.
     */
    private String pendingQuery;

    /**
     * Created on the constructing thread; DatabaseCache reports the found position under the key
     * "wordIndex".
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int newIndex = data.getInt("wordIndex");
            SourceRegistry.selectionChanged.notifyObservers(newIndex);
            LiveSearchSource.this.currentIndex = newIndex; // Needed for onPause.
            if (pendingQuery != null) {
                logSearch("live", pendingQuery, getTarget());
                pendingQuery = null;
            }
        }
    };

    public LiveSearchSource(Integer langIdx) {
        super(langIdx);
        // Restores the position saved by onPause for this language.
        currentIndex = AppSettings.getInstance().getFirstVisiblePos(langIdx);
        SourceRegistry.languageChanged.addObserver(this);
        if (loaded) {
            currentSection = getSectionForPosition(currentIndex);
        } else {
            currentSection = 0;
        }
    }

    @Override
    public int getCount() {
        // Before loading, one row is reported so the no-database entry can show.
        return loaded ? DatabaseCache.getInstance().getWordCount(item) : 1;
    }

    @Override
    public Object getItem(int position) {
        Object result;
        if(loaded) {
            final int section = getSectionForPosition(position);
            // Scrolling into another section changes the status label; the notification is posted
            // rather than sent directly, so observers run after this adapter call returns instead
            // of during it.
            if (section != currentSection) {
                currentSection = section;
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        SourceRegistry.dataChanged.notifyObservers(LiveSearchSource.this);
                    }
                });
            }
            result = DatabaseCache.getInstance().getTranslation(position, item);
        } else {
            result = createNoDatabaseEntry();
        }
        return result;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(int position) {
        currentIndex = position;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int result;
        if (sections.size() > sectionIndex) {
            // Section starts are turned into 0-based positions by subtracting one, e.g. start 27
            // gives position 26. An index past the end gives the last position of the last
            // section: start 500, size 20 gives 500 + 20 - 1 - 1 = 518.
            result = sections.get(sectionIndex).getStart() - 1;
        } else {
            Section s = sections.get(sections.size() - 1);
            result = s.getStart() + s.getSize() - 1 - 1;
        }
        return result;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A section covers positions from start - 1 up to but not including start + size - 1, e.g.
        // start 27, size 10 covers 26 to 35; positions outside every section fall back to section
        // 0.
        int result = 0;
        int i = 0;
        for (Section s : sections) {
            if (position >= s.getStart() - 1 &&
                    position < s.getStart() + s.getSize() - 1) {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    @Override
    public Object[] getSections() {
        return loaded && sections != null ? sections.toArray() : null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        // Empty text and exact repeats of lastQuery are ignored; unlike AsyncSearchSource this
        // comparison is case-sensitive.
        if (!TextUtils.isEmpty(text) && !text.equals(lastQuery)) {
            String previousQuery = lastQuery;
            if (isSelected() && loaded) {
                DatabaseCache.getInstance().findWord(text, item, resultHandler);
                pendingQuery = text;
                // Clearing lastQuery means the query no longer counts as waiting, so getStatus
                // falls back to the section label and the same word can be searched again.
                lastQuery = null;
            } else {
                // Not selected or not loaded: the text waits for onResume or update, and observers
                // are told only when the first letter changes, since that letter is all the status
                // shows.
                lastQuery = text;
                if (TextUtils.isEmpty(previousQuery) || previousQuery.charAt(0) != text.charAt(0)) {
                    SourceRegistry.dataChanged.notifyObservers(this);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Execute pending query.
        if (!TextUtils.isEmpty(lastQuery) && loaded) {
            // Only runs after loading; an unloaded tab keeps lastQuery for update.
            DatabaseCache.getInstance().findWord(lastQuery, item, resultHandler);
            pendingQuery = lastQuery;
            lastQuery = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist our state.
        AppSettings.getInstance().setFirstVisiblePos(item, currentIndex);
    }

    @Override
    public int getTabIcon() {
        return R.attr.tabicon_livesearch;
    }

    @Override
    public int getColor() {
        // Colour is picked by language index.
        return Colors.LANGUAGE_COLORS[item];
    }

    @Override
    public String getStatus() {
        // A waiting query shows its first letter in upper case; otherwise the current section
        // label, cut to three characters, is shown.
        String charStr = "";
        if (!TextUtils.isEmpty(lastQuery)) {
            char c = lastQuery.charAt(0);
            charStr = String.valueOf(c).toUpperCase();
        } else if(loaded) {
            try {
                charStr = sections.get(currentSection).getLabel();
                if (charStr.length() > 3)
                    charStr = charStr.substring(0, 3);
            } catch (Exception e) {
                // A currentSection outside the loaded sections lands here and yields an empty
                // label instead of an exception.
                Log.e(TAG, "Probably error with updating database", e);
                charStr = "";
            }
        }
        return charStr;
    }

    @Override
    public String getDescription() {
        Resources res = StaticContextApplication.getAppContext().getResources();
        return res.getString(R.string.datasource_desc_livesearch, res.getString(item == 0 ? R.string.wcLang0 : R.string.wcLang1));
    }

    @Override
    public boolean isEnabled() {
        // Enabled by default, unlike the other sources here.
        return AppSettings.getInstance().getClassFlag(getClass(), item, true);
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
        // Each languageChanged notification reloads sections; if selected, a waiting query is
        // searched now, otherwise the current index is rebroadcast.
        if(observable == SourceRegistry.languageChanged) {
            loaded = true;
            sections = DatabaseCache.getInstance().getSections(item);
            if (isSelected()) {
                if (!TextUtils.isEmpty(lastQuery)) {
                    DatabaseCache.getInstance().findWord(lastQuery, item, resultHandler);
                    lastQuery = null;
                } else {
                    SourceRegistry.selectionChanged.notifyObservers(currentIndex);
                }
            } else {
                // Not selected: only the section for the status label is recomputed and observers
                // are told.
                currentSection = getSectionForPosition(currentIndex);
                SourceRegistry.dataChanged.notifyObservers(this);
            }
        }
    }
}
