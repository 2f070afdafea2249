/*
 * Tab that sends the typed text to an online translation service, chosen by the enum item, in both
 * language directions. TranslateTask, after the base SearchTask has claimed a batch of two, calls
 * TranslationTask.translate for language indexes 0 and 1 with this object as callback. Each answer
 * arrives in onTranslated or onError and decrements pendingQueries, and observers are told once
 * both answers of the batch are in. Typing is delayed for one second before a request goes out.
 */
package com.mibetia.dict.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.model.Translation.SourceType;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.translate.TranslationTask;
import com.mibetia.dict.translate.TranslationTask.TranslationCallback;
import com.mibetia.dict.translate.TranslationTask.TranslationService;

public class TranslateSource extends AsyncSearchSource<TranslationService>
        implements TranslationCallback {
    private static final String TAG = TranslateSource.class.getName();

    public TranslateSource(TranslationService service) {
        super(service);
        searchTask = new TranslateTask();
    }

    @Override
    public int getTabIcon() {
        return item == TranslationService.GoogleTranslate ?
                R.attr.tabicon_gtranslate : R.attr.tabicon_btranslate;
    }

    @Override
    public String getDescription() {
        Resources res = StaticContextApplication.getAppContext().getResources();
        return res.getString(item == TranslationService.GoogleTranslate ?
                R.string.datasource_desc_google : R.string.datasource_desc_bing);
    }

    @Override
    public void onTranslated(String translation, final int langIndex) {
        synchronized (this) {
            // Decrement pending queries.
            pendingQueries--;
            if (hasPendingQuery()) {
                if (pendingQueries == 0) {
                    flushPendingQuery();
                }
            } else {
                Translation entry = new Translation();
                // Empty answers and answers equal to the query, ignoring case, add no row; word
                // and meaning are stored in lower case.
                if (!TextUtils.isEmpty(translation) && !translation.equalsIgnoreCase(lastQuery)) {
                    entry.setWord(lastQuery.toLowerCase());
                    entry.getMeanings().add(translation.toLowerCase());
                    entry.setLangIndex(langIndex);
                    entry.setSource(item == TranslationService.GoogleTranslate ?
                            SourceType.SourceGoogleTranslate : SourceType.SourceBingTanslate);
                    results.add(entry);
                }
                // Observers hear only after the second of the two callbacks; an entry from the
                // first waits in results until then.
                if (pendingQueries == 0) {
                    SourceRegistry.dataChanged.notifyObservers(this);
                    SourceRegistry.suggestionsChanged.notifyObservers();
                }
            }
        }
    }

    @Override
    protected long getDelayMillis() {
        return 1000;
    }

    @Override
    public void onError(Exception e) {
        Translation entry = createErrorTranslation(e);
        // Goes through the base handler, which decrements the count and adds the error row.
        onError(e, entry);
    }

    @Override
    protected String getLogName() {
        return item.name();
    }

    @Override
    protected int getTypeId() {
        return item.ordinal();
    }

    private class TranslateTask extends SearchTask {
        public void run() {
            super.run();
            if (pendingQueries != 0) {
                SourceRegistry.suggestionsChanged.notifyObservers();
                // One request per direction, language index 0 and 1, each answer consuming one of
                // the two pending slots.
                TranslationTask.translate(item, 0, text, TranslateSource.this);
                TranslationTask.translate(item, 1, text, TranslateSource.this);
                SourceRegistry.suggestionsChanged.notifyObservers();
            }
        }
    }
}
