/*
 * Translates the whole typed text with one online service and shows the reply in a selectable text
 * view that replaces the word list. Typed text is trimmed into queryText and, while the tab is
 * shown, sent by translateRunnable one second after the last keystroke. Showing the tab or
 * flipping the direction runs it at once. A request counter lets only the newest reply reach the
 * screen, and result keeps the last text so a rebuilt view can show it again.
 */
package com.mibetia.dict.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.translate.TranslationTask;
import com.mibetia.dict.translate.TranslationTask.TranslationCallback;
import com.mibetia.dict.translate.TranslationTask.TranslationService;
import com.mibetia.dict.util.AdIntents;
import com.mibetia.dict.util.DeviceUtils;

/**
 * Translates the typed text as a whole with one online service, in the direction its language
 * bar sets, and shows the result in its own view in place of the word list.
 */
public class TranslatorTab extends MessageTab<TranslationService> {
    /**
     * Created with the tab, it posts to the looper of the thread that constructs it.
     */
    private final Handler handler = new Handler();
    /** The language of the typed text: 0 en→ru, 1 ru→en. */
    private int langIndex;
    private String queryText;
    private String result = "";
    /**
     * Counts requests sent or cancelled; each callback compares its own number with it to drop
     * stale replies.
     */
    private int requests;
    private ScrollView contentView;
    private TextView resultView;

    /** Sends queryText unless it is what the shown result answers. */
    private final Runnable translateRunnable = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(queryText)) {
                // Bumping the counter with empty text cancels any pending reply, and clearing
                // lastQuery makes the same text be sent again when typed anew.
                requests++;
                lastQuery = null;
                setResult("");
            } else if (!queryText.equals(lastQuery)) {
                // Example: "cat" is sent as request 3, then "cats" as request 4; when the reply to
                // 3 arrives, 3 != 4 and it is dropped.
                final int request = ++requests;
                lastQuery = queryText;
                setResult(StaticContextApplication.getAppContext().getString(R.string.msg_searching));
                logSearch("translator", lastQuery, langIndex);
                TranslationTask.translate(item, langIndex, lastQuery, new TranslationCallback() {
                    @Override
                    public void onTranslated(String text, int lang) {
                        if (request == requests) {
                            setResult(text);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (request == requests) {
                            setResult(StaticContextApplication.getAppContext().getString(R.string.error_noconnection));
                        }
                    }
                });
            }
        }
    };

    public TranslatorTab(TranslationService service) {
        super(service);
    }

    private void setResult(String text) {
        result = text;
        if (resultView != null) {
            resultView.setText(text);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        queryText = s.toString().trim();
        // Debounced like TranslateSource; an unselected tab translates when it is shown.
        if (isSelected()) {
            handler.removeCallbacks(translateRunnable);
            handler.postDelayed(translateRunnable, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text typed while the tab was hidden is sent now; if it still equals lastQuery, the
        // runnable does nothing.
        handler.post(translateRunnable);
    }

    @Override
    public View getContentView(ViewGroup parent) {
        Context context = parent.getContext();
        // The view is rebuilt when it belongs to another context, and it gets the kept result so
        // the shown text survives the rebuild.
        if (contentView == null || contentView.getContext() != context) {
            int padding = DeviceUtils.dpToPx(16, context);
            resultView = new TextView(context);
            resultView.setPadding(padding, padding, padding, padding);
            resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            resultView.setTextIsSelectable(true);
            resultView.setHint(R.string.translator_hint);
            resultView.setText(result);
            contentView = new ScrollView(context);
            contentView.addView(resultView);
        }
        return contentView;
    }

    /** Flips the direction, shows it on the bar and translates the text again. */
    @Override
    public View.OnClickListener getLangChangeListener(final View langChangeBar) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1; the labels set below read the new value.
                langIndex = 1 - langIndex;
                ((TextView) langChangeBar.findViewById(R.langChangeBar.fromLangText)).setText(getFromLabel());
                ((TextView) langChangeBar.findViewById(R.langChangeBar.toLangText)).setText(getToLabel());
                // Clearing lastQuery forces the same text to be sent again in the new direction,
                // and any pending debounced run is replaced by an immediate one.
                lastQuery = null;
                handler.removeCallbacks(translateRunnable);
                handler.post(translateRunnable);
            }
        };
    }

    @Override
    public int getFromLabel() {
        // Direction 0 reads wcLang0 → wcLang1, and direction 1 the reverse.
        return langIndex == 0 ? R.string.wcLang0 : R.string.wcLang1;
    }

    @Override
    public int getToLabel() {
        return langIndex == 0 ? R.string.wcLang1 : R.string.wcLang0;
    }

    /** The word list is not used: the result has its own view. */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getTabIcon() {
        return item == TranslationService.GoogleTranslate ?
                R.attr.tabicon_gtranslate : R.attr.tabicon_btranslate;
    }

    @Override
    public String getStatus() {
        // ON or OFF follows AdIntents.isConnected at the moment of the call.
        return AdIntents.isConnected() ? "ON" : "OFF";
    }

    @Override
    public String getDescription() {
        return StaticContextApplication.getAppContext().getString(R.string.datasource_desc_translator);
    }

    @Override
    public boolean isEnabled() {
        // Defaults to disabled, like the other online sources.
        return AppSettings.getInstance().getClassFlag(getClass(), item.ordinal(), false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The flag is stored per class and service ordinal, so each service's tab is switched on
        // and off on its own.
        AppSettings.getInstance().setClassFlag(getClass(), item.ordinal(), enabled);
    }
}
