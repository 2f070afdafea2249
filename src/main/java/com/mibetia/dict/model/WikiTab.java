package com.mibetia.dict.model;

import android.text.TextUtils;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.wiki.WikiSearchResult;
import com.mibetia.dict.wiki.WikiSearchTask;
import com.mibetia.dict.wiki.WikiSearchTask.WikiSearchListener;
import com.mibetia.dict.wiki.WikiSearchTask.WikiSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the article titles of both languages' Wikipedia; a row opens the article.
 */
public class WikiTab extends AsyncSearchSource<WikiSource> implements WikiSearchListener {

    public WikiTab(WikiSource source) {
        super(source);
        // This task runs each search; WikiTask adds the two wiki requests.
        searchTask = new WikiTask();
    }

    /** A failed search comes to onError, so the list is always there. */
    @Override
    public void onResults(List<WikiSearchResult> found, int languageIndex) {
        // Copied into a list of Translation rows. Which language a batch came from is not used.
        onResults(new ArrayList<Translation>(found));
    }

    @Override
    public void onError(Exception exception) {
        // The error is shown as a row made from the exception.
        onError(exception, createErrorTranslation(exception));
    }

    @Override
    public int getTabIcon() {
        return R.attr.tabicon_smartsearch;
    }

    @Override
    public String getDescription() {
        return StaticContextApplication.getAppContext().getString(R.string.datasource_desc_wiki);
    }

    @Override
    protected String getLogName() {
        return item.name();
    }

    @Override
    protected int getTypeId() {
        return item.ordinal();
    }

    /**
     * Searches language 0 and language 1: the two replies SearchTask.run counts on. Nothing is
     * sent when run only parked the text (lastQuery unchanged).
     */
    private class WikiTask extends SearchTask {
        public void run() {
            // This value is compared after super.run to see whether it took a new query.
            String previous = lastQuery;
            super.run();
            if (!TextUtils.equals(previous, lastQuery)) {
                // Observers are told before the requests start, when lastQuery already holds the
                // new text.
                SourceRegistry.suggestionsChanged.notifyObservers();
                WikiSearchTask.startSearch(WikiTab.this, text, 0);
                WikiSearchTask.startSearch(WikiTab.this, text, 1);
            }
        }
    }
}
