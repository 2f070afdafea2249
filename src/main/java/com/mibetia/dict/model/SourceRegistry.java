/*
 * Process-wide singleton that owns every tab source and the shared Observable channels the sources
 * and the UI use to signal changes. The source list is built lazily on first access through the
 * getters, then filtered into activeSources by refreshActive using each source's enabled flag when
 * tabs are enabled in settings. clear releases and drops all sources so the next getter call
 * rebuilds them. attachTo registers each source in the list at that time as a text-change listener
 * of the query field.
 */
package com.mibetia.dict.model;

import android.widget.EditText;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.translate.TranslationTask.TranslationService;
import com.mibetia.dict.wiki.WikiSearchTask.WikiSource;
import com.mibetia.dict.wordlists.WordLists.ListKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Repository of search source data.
 */
public class SourceRegistry {
    // Add more for different types of events as necessary.
    public static final Observable selectionChanged = new ChangeNotifier();
    public static final Observable dataChanged = new ChangeNotifier();
    public static final Observable suggestionsChanged = new ChangeNotifier();
    public static final Observable statusChanged = new ChangeNotifier();
    public static final Observable selectAllChanged = new ChangeNotifier();
    public static final Observable wordlistChanged = new ChangeNotifier();
    public static final Observable deleteRequested = new ChangeNotifier();
    /**
     * Observed by live and smart search sources, which mark themselves loaded and run waiting
     * queries when it fires.
     */
    public static final Observable languageChanged = new ChangeNotifier();

    private static final SourceRegistry INSTANCE = new SourceRegistry();

    private List<ReferenceSource> sources;
    private List<ReferenceSource> activeSources;

    /**
     * Compared case-insensitively with the two language names by hasMatchingLanguage.
     */
    private static String[] languageCodes = {"eo", "la", "hr"};
    /**
     * Resolved from resources when the class initializes, so the application context must exist
     * before SourceRegistry is first used.
     */
    private static String[] languageNames = {
            StaticContextApplication.getAppContext().getString(R.string.lang0),
            StaticContextApplication.getAppContext().getString(R.string.lang1)
    };

    private SourceRegistry() {
        sources = new ArrayList<ReferenceSource>();
        activeSources = new ArrayList<ReferenceSource>();
    }

    public static final SourceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The order here fixes tab indexes: live and smart search for language indexes 0 and 1, then
     * translation, wiki and word-list tabs. The second TranslateSource is added only when neither
     * language name matches an entry of languageCodes.
     */
    private void addSources() {
        sources.add(new LiveSearchSource(0));
        sources.add(new LiveSearchSource(1));
        sources.add(new SmartSearchSource(0));
        sources.add(new SmartSearchSource(1));
        sources.add(new TranslateSource(TranslationService.GoogleTranslate));
        if (!hasMatchingLanguage())
            sources.add(new TranslateSource(TranslationService.BingTranslate));

        sources.add(new TranslatorTab(TranslationService.GoogleTranslate));
        sources.add(new WikiTab(WikiSource.Wikipedia));

        sources.add(new WordListTab(ListKind.Recents));
        sources.add(new WordListTab(ListKind.Favorites));
    }

    private void initSources() {
        addSources();
        refreshActive();
    }

    /**
     * Must be called to ensure sources are cleaned up so objects can be GCed.
     */
    public void clear() {
        for (ReferenceSource s : sources) {
            s.release();
        }
        sources.clear();
        activeSources.clear();
    }

    public void attachTo(EditText queryText) {
        // EditText textChange observers.
        for (ReferenceSource s : sources)
            queryText.addTextChangedListener(s);
    }

    /**
     * @return the number of active tabs
     */
    public int getActiveCount() {
        // Lazy build on first use, shared by the getters below.
        if (sources.isEmpty()) {
            initSources();
        }

        return activeSources.size();
    }

    /**
     * @return the number of enabled (not necessarily active) tabs
     */
    public int countEnabled() {
        int count = 0;
        // Does not trigger the lazy build, so it returns 0 before the first getter call.
        for (int i = 0; i < sources.size(); i++)
            if (sources.get(i).isEnabled())
                count++;
        return count;
    }

    /**
     * @param i the index of the data source
     * @return the data source at index i
     */
    public ReferenceSource getActiveSource(int i) {
        if (sources.isEmpty()) {
            initSources();
        }

        return activeSources.get(i);
    }

    public int getSourceCount() {
        if (sources.isEmpty()) {
            initSources();
        }

        return sources.size();
    }

    public ReferenceSource getSource(int i) {
        if (sources.isEmpty()) {
            initSources();
        }

        return sources.get(i);
    }

    public void refreshActive() {
        if (sources.isEmpty()) {
            // Only addSources here, because initSources itself calls this method.
            addSources();
        }

        activeSources.clear();
        // With tabs turned off in settings, every source is active whatever its own flag says.
        if (AppSettings.getInstance().isTabsEnabled()) {
            for (ReferenceSource s : sources)
                if (s.isEnabled())
                    activeSources.add(s);
        } else {
            activeSources.addAll(sources);
        }
    }

    public int indexOfActive(ReferenceSource source) {
        // Returns -1 for a source that is not active.
        return activeSources.indexOf(source);
    }

    public int indexOf(ReferenceSource source) {
        return sources.indexOf(source);
    }

    public ReferenceSource findSameType(ReferenceSource source) {
        ReferenceSource result = null;
        for (ReferenceSource other : sources) {
            // Returns the first other instance of the same class, e.g. LiveSearchSource(1) for
            // LiveSearchSource(0), or null when the class has only one instance.
            if (other.getClass().equals(source.getClass()) && !other.equals(source)) {
                result = other;
                break;
            }
        }
        return result;
    }

    private boolean hasMatchingLanguage() {
        boolean found = false;
        for (int idx = 0; idx < languageCodes.length; idx++) {
            if (languageNames[0].equalsIgnoreCase(languageCodes[idx]) ||
                    languageNames[1].equalsIgnoreCase(languageCodes[idx])) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // Observable only notifies after setChanged, so each call marks the change first; the
            // no-argument notifyObservers delegates to this method, so it fires too.
            setChanged();
            super.notifyObservers(data);
        }
    }
}
