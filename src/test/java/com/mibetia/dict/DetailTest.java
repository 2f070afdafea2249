/*
 * Robolectric tests that open entries in DetailActivity and check recents order, prev and next
 * paging, the favorites limit, zoom bounds, word taps before and after purchase, speech mode,
 * phrase listing and the floating window. Each test starts from a reset with the test dictionary
 * installed. Activities are started through a controller that is kept for recreate and pause.
 * settle() alternates real sleeps with main-looper idling so background results get delivered.
 * Views are reached through the action bar's custom view and the pager's current page.
 */
package com.mibetia.dict;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.a.d;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.detail.DetailPagerAdapter;
import com.mibetia.dict.detail.DetailView;
import com.mibetia.dict.detail.FloatingDetailActivity;
import com.mibetia.dict.detail.TextZoom;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.wordlists.WordLists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.mibetia.dict.wordlists.WordLists.ListKind.Favorites;
import static com.mibetia.dict.wordlists.WordLists.ListKind.Recents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Holds the controller of the last detail activity started by start(), for recreate, pause and
     * stop.
     */
    private ActivityController<? extends DetailActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the dictionary is installed into fresh state for every test.
        TestData.reset();
        TestData.installDictionary();
    }

    @After
    public void tearDown() {
        // Undoes the setOwnedForTest(true) call of the tapped-word test, so later tests do not
        // depend on run order.
        d.setOwnedForTest(false);
        // Shuts down speech so a TextToSpeech set up in one test does not carry over.
        SpeechManager.getInstance().shutdown();
    }

    @Test
    public void openedEntryGoesLastInRecentsAndPrevNextStopAtTheEnds() throws Exception {
        // Recents start as dog then apple; opening dog should move it to the end rather than add a
        // second row.
        WordLists.getInstance().add(Recents, entry("dog", 0));
        WordLists.getInstance().add(Recents, entry("apple", 0));
        ReferenceActivity main = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        ((EditText) main.findViewById(R.bar0.EditText)).setText("dog");
        settle();
        ListView list = (ListView) main.findViewById(R.main.referenceList);
        // After typing "dog", the first visible row is dog, and clicking it starts the detail
        // activity captured on the next line.
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
        DetailActivity activity = start(DetailActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(page(activity).getText().toString().startsWith("dog [dɒɡ]\nn.\n1. собака\n2. пёс"));
        // dog now comes after apple and appears only once, which gives "apple,dog".
        assertEquals("apple,dog", recents());
        // dog is the last recent, so prev is enabled and next is not.
        assertTrue(button(activity, R.detail_view.prevButton).isEnabled());
        assertFalse(button(activity, R.detail_view.nextButton).isEnabled());

        button(activity, R.detail_view.prevButton).performClick();
        settle();
        assertEquals("apple", page(activity).getTranslation().getWord());
        assertFalse(button(activity, R.detail_view.prevButton).isEnabled());
        assertTrue(button(activity, R.detail_view.nextButton).isEnabled());

        // Recreating the activity must keep the page on apple.
        controller.recreate();
        settle();
        assertEquals("apple", page(controller.get()).getTranslation().getWord());

        // With the NO_RECENTS_UPDATE extra, opening apple leaves recents as they were.
        start(DetailActivity.class, intent(entry("apple", 0)).putExtra("com.mibetia.dict.NO_RECENTS_UPDATE", true));
        assertEquals("apple,dog", recents());
    }

    @Test
    public void starTogglesFavoriteUpToFreeLimit() throws Exception {
        // i runs from 20 to 38, so 19 favorites are seeded, one below the limit of 20 named in the
        // dialog.
        for (int i = 20; i < 39; i++) {
            WordLists.getInstance().add(Favorites, DatabaseCache.getInstance().getTranslation(i, 0));
        }
        DetailActivity activity = startOn("dog");
        View star = button(activity, R.detail_view.favoritesButton);
        // The 20th favorite is accepted and the second click removes it again.
        star.performClick();
        assertTrue(star.isSelected() && isFavorite("dog"));
        star.performClick();
        assertFalse(star.isSelected() || isFavorite("dog"));

        // year brings the count to 20, so the next star click is refused and a dialog is shown.
        WordLists.getInstance().add(Favorites, entry("year", 0));
        star.performClick();
        assertFalse(star.isSelected() || isFavorite("dog"));
        // Idling lets the posted dialog appear before its message is read.
        ShadowLooper.idleMainLooper();
        assertTrue(message().startsWith("The free version keeps at most 20 favorites"));
    }

    @Test
    public void zoomStaysWithinBoundsAndIsStored() throws Exception {
        DetailActivity activity = startOn("dog");
        View in = button(activity, R.detail_view.zoomInButton);
        View out = button(activity, R.detail_view.zoomOutButton);
        // The loop is capped at 10 clicks and stops early once the button disables, at 30 going up
        // and 12 going down.
        for (int i = 0; i < 10 && in.isEnabled(); i++) {
            in.performClick();
        }
        assertEquals(30f, page(activity).getTextSize(), 0);
        assertFalse(in.isEnabled());
        for (int i = 0; i < 10 && out.isEnabled(); i++) {
            out.performClick();
        }
        assertFalse(out.isEnabled());
        assertEquals(12f, page(activity).getTextSize(), 0);
        assertTrue(in.isEnabled());
        // Pausing and stopping must store the current zoom mode in the settings.
        controller.pause().stop();
        assertEquals(TextZoom.getZoomMode(), AppSettings.getInstance().getZoomModeOnDetail());
    }

    @Test
    public void tappedWordOpensItsEntryOnceBoughtElseNotFound() throws Exception {
        DetailActivity activity = startOn("dog");
        // Before purchase, tapping a word only shows the full-version dialog and leaves recents as
        // "dog".
        tap(activity, "собака");
        assertTrue(message().startsWith("Looking up a tapped word is part of the full version"));
        assertEquals("dog", recents());

        d.setOwnedForTest(true);
        // The billing helper is initialised again so the purchase just set is picked up.
        InAppBilling.getInstance().initHelper();
        settle();
        // Once bought, a tapped word opens its entry and is appended to recents.
        tap(activity, "собака");
        assertEquals("собака", page(activity).getTranslation().getWord());
        assertEquals("dog,собака", recents());
        // Tapping dog moves it behind собака, giving "собака,dog".
        tap(activity, "dog");
        assertEquals("dog", page(activity).getTranslation().getWord());
        assertEquals("собака,dog", recents());
        // No WordTap match for пёс, so a not-found dialog appears and recents stay unchanged.
        tap(activity, "пёс");
        assertEquals("The word 'пёс' could not be found!", message());
        assertEquals("собака,dog", recents());
    }

    @Test
    public void speechModeSpeaksWhereVoiceIsAndIsKept() throws Exception {
        DetailActivity activity = startOn("dog");
        // The word-tap help toast appears on the first start because the help flag has not been
        // cleared yet.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are in word-tap mode!"));
        // The activity asks for a voice-data check; the test answers it as passed with English
        // registered as available.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(63535, check.requestCode);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not call the init listener on its own, so the test reports success by
        // hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        button(activity, R.detail_view.speakerButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are in speech mode!"));
        // In speech mode, a tapped English word is spoken instead of opened.
        tap(activity, "dog");
        assertEquals("dog", shadowOf(tts).getLastSpokenText());
        // No Russian locale was registered, so tapping a Russian word shows the Not Available
        // dialog.
        tap(activity, "собака");
        assertEquals("Not Available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the help flag off, a new start shows no toast, and the speaker button being
        // selected shows the mode was kept.
        AppSettings.getInstance().getPreferences().edit().putBoolean("tapModeHelp", false).commit();
        int toasts = ShadowToast.shownToastCount();
        activity = startOn("dog");
        assertTrue(button(activity, R.detail_view.speakerButton).isSelected());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void phrasesHoldingTheWordAreListed() throws Exception {
        DetailActivity activity = startOn("house");
        // Phrases follow the entry text after a blank line, in the order asserted.
        assertTrue(page(activity).getText().toString().endsWith("\n\nhouse party — домашняя вечеринка\n"
                + "the White House — Белый дом\nwhite house — белый дом"));
        // The progress indicator is hidden once the phrases have loaded.
        assertEquals(View.GONE, button(activity, R.detail_view.phraseProgress).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletOpensFloatingWindow() throws Exception {
        ReferenceActivity main = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        main.openEntry(entry("dog", 0), true);
        DetailActivity activity = start(FloatingDetailActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("dog", page(activity).getTranslation().getWord());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.floating_detail_width), activity.getWindow().getAttributes().width);
    }

    /**
     * setup() runs create, start and resume; settle then lets the page's background loading
     * finish.
     */
    private DetailActivity start(Class<? extends DetailActivity> type, Intent intent) throws Exception {
        controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    private DetailActivity startOn(String word) throws Exception {
        return start(DetailActivity.class, intent(entry(word, 0)));
    }

    private static Intent intent(Translation t) {
        return new Intent().putExtra("com.mibetia.dict.WORD_IDX", t.getId()).putExtra("com.mibetia.dict.WORD_LANG", t.getLanguageIndex());
    }

    private static Translation entry(String word, int lang) {
        // Returns the first WordTap hit and throws IndexOutOfBoundsException if the word is not
        // found.
        return DatabaseCache.getInstance().search(word, lang, 1, DatabaseCache.LookupMode.WordTap).get(0);
    }

    /**
     * Four rounds of a 20 ms real sleep followed by 500 ms of main-looper time, so background
     * threads can post results and the looper can run them.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    private static View button(DetailActivity activity, int id) {
        // The toolbar buttons live in the action bar's custom view, not in the activity's content
        // view.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static DetailView page(DetailActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.detail.viewPager);
        // Returns the DetailView of the page the pager currently shows.
        return DetailPagerAdapter.getDetailView(((DetailPagerAdapter) pager.getAdapter()).findViewAt(pager.getCurrentItem()));
    }

    private static void tap(DetailActivity activity, String word) throws Exception {
        Spanned text = (Spanned) page(activity).getText();
        // Clicks the ClickableSpan on the first character of the word's first occurrence, so the
        // word must be in the page text.
        int at = text.toString().indexOf(word);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(page(activity));
        settle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean isFavorite(String word) {
        return WordLists.getInstance().contains(Favorites, entry(word, 0));
    }

    private static String recents() throws Exception {
        StringBuilder words = new StringBuilder();
        for (Translation t : WordLists.getInstance().getList(Recents)) {
            // Joins the words in list order, oldest first, for example "apple,dog".
            words.append(words.length() > 0 ? "," : "").append(t.getWord());
        }
        return words.toString();
    }
}
