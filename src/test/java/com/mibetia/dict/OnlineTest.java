/*
 * Checks the online sources against local stub servers: translation tabs in both directions,
 * dropping an older reply, ON/OFF status from connectivity broadcasts, error rows when the servers
 * are down, the translator view, and Wikipedia rows opening their page. setUp starts the stubs and
 * turns tabs off before building the activity. type() sets the search text and advances the clock,
 * and rows() or translation() wait for the answer before reading it.
 */
package com.mibetia.dict;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.wiki.WikiPageActivity;
import com.mibetia.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Google and Bing tabs, the translator tab and the Wikipedia tab and page. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Source positions after the drawer's header; select() and status() add the header count to
     * them.
     */
    private static final int GOOGLE = 4, BING = 5, TRANSLATOR = 6, WIKI = 7;
    private ReferenceActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        TestData.installDictionary();
        StubServers.start();
        // With tabs off every source is in the drawer, the online ones too.
        AppSettings.getInstance().setTabsEnabled(false);
        activity = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.main.referenceList);
        shadowOf(activity).getNextStartedActivity(); // the voice-data check
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private void select(int tab) {
        ListView drawer = (ListView) activity.findViewById(R.main.naviList);
        // The header count is added to the view position only; the id argument is the bare source
        // index.
        drawer.performItemClick(null, tab + drawer.getHeaderViewsCount(), tab);
    }

    /** Types the text and lets the typing pause pass. */
    private void type(String text) {
        ((EditText) activity.findViewById(R.bar0.EditText)).setText(text);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    /** Waits for the tab's answer and gives its rows as "word=meaning@lang" lines. */
    private String rows() throws Exception {
        ShadowLooper.idleMainLooper();
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only row 0 is watched: once its language index is no longer -875, the whole list
                // is read.
                return ((Translation) list.getItemAtPosition(0)).getLanguageIndex() != -875;
            }
        });
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Translation row = (Translation) list.getItemAtPosition(i);
            // Each row is written as word=translation@languageIndex, e.g. house=дом@0 for the
            // English query.
            rows.append(row.getWord()).append('=').append(row.getTranslation()).append('@').append(row.getLanguageIndex()).append('\n');
        }
        return rows.toString();
    }

    private String status(int tab) {
        ListView drawer = (ListView) activity.findViewById(R.main.naviList);
        // Asks the adapter for a fresh row view instead of an on-screen child, then reads child 2,
        // the status text.
        ViewGroup row = (ViewGroup) drawer.getAdapter().getView(tab + drawer.getHeaderViewsCount(), null, drawer);
        return ((TextView) row.getChildAt(2)).getText().toString();
    }

    @Test
    public void translateTabsTranslateBothWaysAndSendTextTypedWhileHidden() throws Exception {
        type("house");
        select(GOOGLE);
        // English text on Google comes back as language 0. Russian text typed before Bing is
        // chosen is sent once Bing is selected and comes back as language 1.
        assertEquals("house=дом@0\n", rows());
        assertEquals(Translation.SourceType.SourceGoogleTranslate, ((Translation) list.getItemAtPosition(0)).getSourceType());
        type("дом");
        select(BING);
        assertEquals("дом=house@1\n", rows());
        assertEquals("ON", status(BING));
    }

    @Test
    public void replyForAnOlderQueryIsDroppedAndTheNewOneSent() throws Exception {
        select(GOOGLE);
        type("house");
        // house and then cat are typed; only cat's answer is listed.
        type("cat");
        assertEquals("cat=кошка@0\n", rows());
    }

    @Test
    public void connectionStateShowsAsOnOff() throws Exception {
        // The broadcast flags no connectivity and the shadow clears the active network, so the
        // online sources read OFF; a broadcast without that extra switches Google back to ON.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper();
        assertEquals("OFF", status(GOOGLE));
        assertEquals("OFF", status(WIKI));
        assertEquals("OFF", status(TRANSLATOR));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("ON", status(GOOGLE));
    }

    @Test
    public void failingServerGivesTheErrorRow() throws Exception {
        StubServers.stop();
        // Each error row reads as the general error, then the no-connection text, with language
        // -1.
        String error = activity.getString(R.string.error_general) + "=" + activity.getString(R.string.error_noconnection) + "@-1\n";
        // one error row for each of the two failed requests (AsyncSearchSource.onError)
        error += error;
        select(GOOGLE);
        type("house");
        assertEquals(error, rows());
        select(WIKI);
        assertEquals(error, rows());
        // Tapping an error row starts nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(TRANSLATOR);
        // The translator tab shows the no-connection message in its own view, not as a list row.
        assertEquals(activity.getString(R.string.error_noconnection), translation());
    }

    /** Waits for the translator tab's answer, shown in its own view in place of the word list. */
    private String translation() throws Exception {
        // The translator hides the word list and puts its result text first in the container's
        // second child; the wait lasts until that text is no longer the searching message.
        assertEquals(View.GONE, list.getVisibility());
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(R.main.referenceContainer)).getChildAt(1);
        final TextView result = (TextView) content.getChildAt(0);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !result.getText().toString().equals(activity.getString(R.string.msg_searching));
            }
        });
        return result.getText().toString();
    }

    @Test
    public void translatorTranslatesTheTextInTheBarsDirection() throws Exception {
        select(TRANSLATOR);
        type("good morning");
        assertEquals("доброе утро", translation());
        type("кошка");
        // With the bar still from English, Russian text comes back unchanged; after the icon flips
        // the direction the same text gives cat.
        assertEquals("кошка", translation());
        activity.findViewById(R.langChangeBar.langChangeIcon).performClick();
        assertEquals("Russian", ((TextView) activity.findViewById(R.langChangeBar.fromLangText)).getText().toString());
        assertEquals("cat", translation());
    }

    @Test
    public void wikipediaRowsOpenTheArticlesMobilePage() throws Exception {
        select(WIKI);
        type("house");
        assertEquals("House=A 'house' is a single-unit residential building. It may range from a simple hut to a large structure.@0\n", rows());
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The tapped row's intent, given to WikiPageActivity, loads the article's English mobile
        // page and shows its title in the action bar.
        WikiPageActivity wiki = Robolectric.buildActivity(WikiPageActivity.class, page).setup().get();
        assertEquals("http://en.m.wikipedia.org/wiki/House", shadowOf((WebView) wiki.findViewById(R.wiki_detail.webview)).getLastLoadedUrl());
        assertEquals("House", ((TextView) wiki.getSupportActionBar().getCustomView().findViewById(R.wiki_detail.title)).getText().toString());
        // Russian text gives the Russian article, with language 1.
        type("Моск");
        assertEquals("Москва='Москва' — столица России, крупнейший по численности населения город страны.@1\n", rows());
    }
}
