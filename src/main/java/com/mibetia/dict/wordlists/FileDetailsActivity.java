/*
 * Shows the entries of one stored word list as HTML-styled text. onCreate applies the theme named
 * in settings before inflating the layout. onResume sets the title from the intent, reads the
 * entries on a worker thread, then posts the finished markup to the UI thread.
 */
package com.mibetia.dict.wordlists;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engrus.free.R;

import java.util.List;

public class FileDetailsActivity extends ActionBarActivity {

    private TextView wordsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are built
        // without it.
        setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_details);
        wordsView = (TextView) findViewById(R.id.words);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitle(getIntent().getStringExtra("FileDetailsActivity::INTENT_EXTRA_FILE_NAME"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing file-id extra falls back to id 0.
                final List<WordListStore.WordListEntry> entries = WordListStore.getInstance().getEntries(getIntent().getIntExtra("FileDetailsActivity::INTENT_EXTRA_FILE_ID", 0));
                final StringBuilder content = new StringBuilder();
                for(WordListStore.WordListEntry entry : entries) {
                    // Word "chat" with translation "cat" gives <b>chat</b><br><i>cat</i><br><br>,
                    // which Html.fromHtml renders as a bold line, an italic line and a gap.
                    content.append("<b>").append(entry.word).append("</b>").append("<br><i>").append(entry.translation).append("</i>").append("<br><br>");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wordsView.setText(Html.fromHtml(content.toString()));
                    }
                });
            }
        }).start();
    }
}
