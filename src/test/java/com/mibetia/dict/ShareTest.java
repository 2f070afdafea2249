/*
 * Starts ShareTranslateActivity from share, view, ColorDict search and plain intents and checks
 * what it looks up and shows, then queries the app's suggestion and export content providers, each
 * test on reset singletons and the installed sample dictionary. start builds the activity and lets
 * background work and the main looper run a few rounds before any check. detail and title read the
 * detail view and the action bar's source title. One test also turns translateClipboard on and
 * then off through the settings screen to see its notification come and go.
 */
package com.mibetia.dict;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mibetia.dict.detail.DetailView;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.settings.SettingsActivity;
import com.mibetia.dict.widget.WidgetTest;
import com.mibetia.dict.wordlists.WordLists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The test's application, fetched again in setUp since each test gets a new one.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        TestData.installDictionary();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sharedTextShowsFirstLinesBestMatchWithPhrasesAndStarUnderTheFreeOverlay() throws Exception {
        // The shared text starts with a space and spans two lines; the entry shown is house, so
        // the first line's plural still finds its base word.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " Houses\nare big");
        // The share intent must resolve to ShareTranslateActivity.
        assertEquals(ShareTranslateActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareTranslateActivity activity = start(send);
        assertEquals(app.getString(R.string.title_source_share), title(activity));
        // The shown text opens with the headword and transcription, then numbered senses, then
        // phrases such as house party.
        assertTrue(detail(activity).getText().toString().startsWith("house [haʊs]\nn.\n1. дом\n2. здание\n\nhouse party"));
        // Showing an entry adds it to Recents.
        assertTrue(WordLists.getInstance().contains(WordLists.ListKind.Recents, detail(activity).getTranslation()));
        View star = activity.getSupportActionBar().getCustomView().findViewById(R.detail_view.favoritesButton);
        // The star toggles the entry in Favorites: the first click adds it, the second removes it.
        star.performClick();
        assertTrue(WordLists.getInstance().contains(WordLists.ListKind.Favorites, detail(activity).getTranslation()));
        star.performClick();
        assertFalse(WordLists.getInstance().contains(WordLists.ListKind.Favorites, detail(activity).getTranslation()));

        // The free build covers the result with an overlay and shows a dialog; its negative button
        // closes the activity once the looper runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.share_translate.freeOverlay).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrUnmatchedSharedTextSaysSo() throws Exception {
        // Text made only of whitespace gives this title instead of a lookup.
        assertEquals("Nothing to translate!", title(start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " \n"))));
        TextView notFound = (TextView) start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "qqqq")).findViewById(R.detail_view.notFound);
        // An unmatched word is reported with the app's not-found text, filled in with that word.
        assertEquals(app.getString(R.string.text_not_found, "qqqq"), notFound.getText().toString());
    }

    @Test
    public void quickSearchSuggestsBothLanguagesAndAChosenRowOpensItsEntry() throws Exception {
        // Suggestions are asked through the search authority's search_suggest_query path with the
        // typed text appended.
        String base = "content://" + app.getString(R.string.search_authority) + "/search_suggest_query/";
        Cursor en = app.getContentResolver().query(Uri.parse(base + "Ho"), null, null, null, null);
        Cursor ru = app.getContentResolver().query(Uri.parse(base + "дом"), null, null, null, null);
        // "Ho" matches six English rows; "дом" matches four, the first being дом itself.
        assertEquals(6, en.getCount());
        assertEquals(4, ru.getCount());
        ru.moveToFirst();
        assertEquals("дом", ru.getString(1));
        // Column 3 of a row holds the data Uri for a view intent, which opens that entry.
        Intent view = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(ru.getString(3)));
        assertEquals("дом", detail(start(view)).getTranslation().getWord());
        // A bare word as the data Uri opens its entry too.
        assertEquals("house", detail(start(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("house")))).getTranslation().getWord());
        try {
            // Any other path is rejected with IllegalArgumentException.
            app.getContentResolver().query(Uri.parse(base.replace("search_suggest_query/", "words")), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void colorDictSearchIsLookedUp() throws Exception {
        // ColorDict's search action with its EXTRA_QUERY extra resolves to the same activity,
        // which looks the query up.
        Intent search = new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", "cat");
        assertEquals(ShareTranslateActivity.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        assertEquals("cat", detail(start(search)).getTranslation().getWord());
    }

    @Test
    public void otherStartLooksUpClipboard() throws Exception {
        // With no text and nothing on the clipboard, a plain start has nothing to translate.
        assertEquals("Nothing to translate!", title(start(new Intent())));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "moon"));
        // Once the clipboard holds text, a plain start looks it up and titles it as coming from
        // the clipboard.
        ShareTranslateActivity activity = start(new Intent());
        assertEquals(app.getString(R.string.title_source_clipboard), title(activity));
        assertEquals("moon", detail(activity).getTranslation().getWord());
    }

    @Test
    public void translateClipboardSettingPostsNotificationAndFreeBuildImportsNothing() throws Exception {
        // commit writes the setting before the main screen reads it during setup.
        AppSettings.getInstance().getPreferences().edit().putBoolean("translateClipboard", true).commit();
        ActivityController<ReferenceActivity> main = Robolectric.buildActivity(ReferenceActivity.class).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is posted, and its tap intent opens ShareTranslateActivity.
        assertEquals(1, posted.size());
        assertEquals(ShareTranslateActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // The free build starts no import: the filter flag stays false and no ProgressDialog is
        // shown.
        assertFalse(AppSettings.getInstance().isFilterImportChecked());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);

        // Main is stopped while a separate settings screen turns translateClipboard off, then
        // restarted; after resume the notification must be gone.
        main.pause().stop();
        WidgetTest.row(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "translateClipboard", true);
        main.start().resume();
        assertFalse(AppSettings.getInstance().isTranslateClipboard());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutDictionaryItSaysSoAndCloses() throws Exception {
        // Deleting the file leaves DatabaseManager's fixed location empty.
        TestData.dictionaryFile().delete();
        ShareTranslateActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "house"));
        // The dialog's positive button closes the activity; no entry was ever shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(detail(activity).getTranslation());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportProviderGivesEachListsWordsOnlyForKnownUriAndSelection() throws Exception {
        // One Favorites and one Recents entry are added; each export query below must return just
        // that one row.
        WordLists.getInstance().add(WordLists.ListKind.Favorites, com.mibetia.dict.db.DatabaseCache.getInstance().getTranslation(37, 0));
        WordLists.getInstance().add(WordLists.ListKind.Recents, com.mibetia.dict.db.DatabaseCache.getInstance().getTranslation(34, 1));
        // Each list is queried with a path naming it and a selection of the same name.
        String base = "content://" + app.getString(R.string.export_authority) + "/";
        Cursor favorites = app.getContentResolver().query(Uri.parse(base + "FAVOURITES"), null, "FAVOURITES", null, null);
        assertTrue(favorites.moveToFirst() && favorites.getCount() == 1);
        // Columns _id, WORD, PREWORD and LANG are joined with spaces, giving "37 walk to 0" for
        // the Favorites entry.
        assertEquals("37 walk to 0", favorites.getInt(favorites.getColumnIndex("_id")) + " " + favorites.getString(favorites.getColumnIndex("WORD"))
                + " " + favorites.getString(favorites.getColumnIndex("PREWORD")) + " " + favorites.getString(favorites.getColumnIndex("LANG")));
        Cursor recents = app.getContentResolver().query(Uri.parse(base + "RECENTS"), null, "RECENTS", null, null);
        assertTrue(recents.moveToFirst() && recents.getCount() == 1);
        assertEquals("собака", recents.getString(recents.getColumnIndex("WORD")));
        // A path naming no list, or a list path without its selection, must throw
        // IllegalArgumentException.
        for (String[] bad : new String[][] { { "WORDS", "RECENTS" }, { "RECENTS", null } }) {
            try {
                app.getContentResolver().query(Uri.parse(base + bad[0]), null, bad[1], null, null);
                fail(bad[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Builds the activity through setup, then three times sleeps 20 ms so background lookups can
     * post their results and idles the main looper 100 ms to run them; callers check the screen
     * afterwards.
     */
    private static ShareTranslateActivity start(Intent intent) throws Exception {
        ShareTranslateActivity activity = Robolectric.buildActivity(ShareTranslateActivity.class, intent).setup().get();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    private static DetailView detail(ShareTranslateActivity activity) {
        // The detail view of the activity's layout, which holds the entry shown or none.
        return (DetailView) activity.findViewById(R.detail_view.detailView);
    }

    private static String title(ShareTranslateActivity activity) {
        // The source title sits in the action bar's custom view, not in the layout.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.detail_view.sourceTitle)).getText().toString();
    }
}
