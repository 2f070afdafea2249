/*
 * Drives the settings screen, the info screen, the word-list file manager and live search under
 * Robolectric, each test on reset singletons and a freshly copied sample dictionary. openSettings
 * opens the main screen, clicks its footer's settings button and builds SettingsActivity from the
 * captured intent. back hands that activity's result code to the main screen through the saved
 * intent, so openSettings must run before back. choose and export open a dialog by clicking a row
 * and then click one item of its list. textOf flattens a view tree's texts so a whole row can be
 * compared as one string.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.info.Info;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.settings.SettingsActivity;
import com.mibetia.dict.wordlists.FileDetailsActivity;
import com.mibetia.dict.wordlists.FileManagerActivity;
import com.mibetia.dict.wordlists.WordLists;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mibetia.dict.widget.WidgetTest.pressRight;
import static com.mibetia.dict.widget.WidgetTest.row;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the info screen, the word-list file manager and search statistics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The main screen, opened by openSettings or by a test; results from settings are delivered to
     * it, and the drawer check reads it.
     */
    private ReferenceActivity main;
    /**
     * The intent openSettings caught; back must pass this same intent so receiveResult matches the
     * request main started.
     */
    private Intent settingsRequest;

    @Before
    public void setUp() throws Exception {
        // reset runs first so the singletons belong to this test's application before
        // installDictionary asks DatabaseManager for its location.
        TestData.reset();
        TestData.installDictionary();
    }

    private SettingsActivity openSettings() {
        main = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        // Drains every start-for-result the main screen made during setup, so the next one read is
        // the one the settings button makes.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        main.findViewById(R.tabFooter.settingsButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Settings must be started for result, or its result code could never come back to main;
        // the request code is checked as it stands.
        assertEquals(50434, started.requestCode);
        settingsRequest = started.intent;
        // SettingsActivity is built from the very intent main sent, so it sees whatever extras
        // main put there.
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    private void back(SettingsActivity settings) {
        // Delivers whatever result code settings holds (RESULT_CANCELED if none was set) with no
        // data; receiveResult calls main's onActivityResult.
        shadowOf(main).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), null);
    }

    /** Picks an item of a list setting's dialog. */
    private static void choose(Activity activity, String key, int item) {
        // Clicking the preference row opens its list dialog once the looper runs.
        row(activity, key, true);
        ShadowLooper.idleMainLooper();
        // The item is clicked with a real item view from the adapter so the list's click listener
        // sees an ordinary tap; the looper is idled again so the work the choice posts runs before
        // the caller asserts.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEditAppSettingsAndAColourChangeRestartsTheApp() {
        SettingsActivity settings = openSettings();
        AppSettings app = AppSettings.getInstance();
        // Tabs are checked against the value read here, so the test holds whatever the default is.
        boolean tabs = app.isTabsEnabled();
        row(settings, "enableTabs", true);
        row(settings, "translateClipboard", true);
        row(settings, "tapModeHelp", true);
        // Speed gets one right press and pitch two; the assertions below expect 1.2 and 1.4.
        pressRight(row(settings, "voiceSpeed", false), 1);
        pressRight(row(settings, "voicePitch", false), 2);
        assertEquals(!tabs, app.isTabsEnabled());
        assertTrue(app.isTranslateClipboard());
        assertFalse(app.isTapModeHelp());
        assertEquals(1.2f, app.getVoiceSpeed(), 0.001f);
        assertEquals(1.4f, app.getVoicePitch(), 0.001f);
        // None of these edits sets a result code, so settings still holds RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        // Scheme item 0 with word colour item 2 must give the theme name Theme.Dark.Green;
        // listOnTablet item 2 must give USE_LIST_ONLY.
        choose(settings, "schemeColorIndex", 0);
        choose(settings, "wordColorIndex", 2);
        choose(settings, "listOnTablet", 2);
        assertEquals("Theme.Dark.Green", app.getThemeName());
        assertEquals(AppSettings.ListLayout.USE_LIST_ONLY, app.getListLayout());
        // After the colour choices, settings holds result code 38290 instead of RESULT_CANCELED.
        assertEquals(38290, shadowOf(settings).getResultCode());

        // Handing that result to main must kill the process and start ReferenceActivity again.
        back(settings);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(ReferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesOpenTheFileManagerAndTheDrawer() {
        SettingsActivity settings = openSettings();
        row(settings, "fileManager", true);
        // The file manager is an ordinary start, not one for result.
        assertEquals(FileManagerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        row(settings, "configureDataSources", true);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 4 is clicked with a null view and OK applies the choice; the looper must run before
        // settings finishes with result code 47525.
        sources.getListView().performItemClick(null, 4, 4);
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        assertEquals(47525, shadowOf(settings).getResultCode());
        back(settings);
        // Resume is called by hand after the result, as a real return to main would do, so main
        // acts on the changed sources.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        SourceRegistry registry = SourceRegistry.getInstance();
        // Source 4 is looked up among the active sources by its index there, and must describe
        // itself as Google Translate.
        assertEquals("Google Translate", registry.getActiveSource(registry.indexOfActive(registry.getSource(4))).getDescription());
        // That result also makes main open its left drawer; the slide takes time, so it is driven
        // by the loop below.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.slidingmenulayout);
        // Up to 40 rounds of 50 ms, two seconds of looper time, are allowed; the loop stops as
        // soon as the drawer counts as open.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            // The frames that run the drawer's slide.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // computeScroll is called directly so each idled round advances the slide.
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void infoShowsNameVersionAndFullVersionFunctions() {
        main = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        // The info button may start more than one activity; intents without a component are
        // skipped until Info's turns up.
        main.findViewById(R.tabFooter.infoButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent.getComponent() == null) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());
        Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
        // The content root holds the whole layout; textOf adds no separator between views, so the
        // newline before Version 1.0 must be in the shown text itself.
        String shown = textOf(info.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains(info.getString(R.string.app_name) + "\nVersion 1.0"));
        assertTrue(shown.contains(info.getString(R.string.full_version_functions)));
    }

    /**
     * Depth-first join of every TextView's text under view, with no separator; a view that is
     * neither a TextView nor a ViewGroup gives an empty string. A row with Favorites, 2 words and
     * buttons Open, Export and Delete gives "Favorites2 wordsOpenExportDelete", since buttons are
     * TextViews.
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void fileManagerListsOpensExportsAndDeletesTheWordLists() throws Exception {
        // Two entries go to Favorites before the manager opens, so its row counts 2 words while
        // Recents stays at 0.
        WordLists.getInstance().add(WordLists.ListKind.Favorites, DatabaseCache.getInstance().getTranslation(3, 0));
        WordLists.getInstance().add(WordLists.ListKind.Favorites, DatabaseCache.getInstance().getTranslation(2, 1));
        final FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        final ListView list = (ListView) manager.findViewById(android.R.id.list);
        // The list fills in the background, so the looper runs until both rows, Recents then
        // Favorites, exist.
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        assertEquals("Recents0 wordsOpenExportDelete", textOf(list.getChildAt(0)));
        // The Favorites row view is kept; the open, export and delete clicks below all go through
        // it.
        final View favorites = list.getChildAt(1);
        assertEquals("Favorites2 wordsOpenExportDelete", textOf(favorites));

        favorites.findViewById(R.id.open).performClick();
        // FileDetailsActivity is built from the intent Open started, so it shows the same list.
        final FileDetailsActivity details = Robolectric.buildActivity(FileDetailsActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) details.findViewById(R.id.words)).length() > 0;
            }
        });
        // Each word is followed by its translation on the next line, with a blank line between
        // entries; trim drops whitespace at the ends.
        assertEquals("book\nкнига\n\nБелый дом\nthe White House", textOf(details.findViewById(R.id.words)).trim());
        assertEquals("Favorites", details.getTitle());

        // Format 0 gives one CSV line per entry, word then translation; format 1 gives HTML with
        // the word in bold and the translation in italics.
        assertEquals("book,книга\nБелый дом,the White House\n", export(manager, favorites, 0));
        assertTrue(export(manager, favorites, 1).contains("<b>book</b><br><i>книга</i>"));
        // a translation with a comma is one quoted field
        WordLists.getInstance().add(WordLists.ListKind.Favorites, DatabaseCache.getInstance().getTranslation(1, 0));
        // The third entry is added after the row was drawn, yet the export holds it, so export
        // reads the current list.
        assertTrue(export(manager, favorites, 0).contains("bank,\"банк, берег\"\n"));

        // Delete asks first: the negative button keeps all three entries, and the positive one
        // below clears the list.
        favorites.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, WordLists.getInstance().getList(WordLists.ListKind.Favorites).size());
        favorites.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing runs in the background; the row is fetched from the list anew on each round
        // rather than through the kept view.
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return textOf(list.getChildAt(1)).contains("Favorites0 words");
            }
        });
        assertEquals(0, WordLists.getInstance().getList(WordLists.ListKind.Favorites).size());

        // where the export folder cannot be made, nothing is shared
        File folder = new File(Environment.getExternalStorageDirectory(), "MibeTiaDictionary");
        // Earlier exports left files in the folder; it must be empty before delete can remove it.
        for (File exported : folder.listFiles()) {
            exported.delete();
        }
        // A plain file now takes the folder's name, so the folder cannot be made.
        assertTrue(folder.delete() && folder.createNewFile());
        // The row at index 1 is Favorites; export returns null because no send intent was started.
        assertNull(export(manager, list.getChildAt(1), 0));
    }

    /**
     * Clicks the row's email button, picks item format of the dialog's list, and returns the
     * shared file read as UTF-8, or null when no activity was started. The intent must be
     * ACTION_SEND with a Uri in EXTRA_STREAM whose path is the file's own path.
     */
    private static String export(Activity manager, View row, int format) throws Exception {
        row.findViewById(R.id.email).performClick();
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        formats.performItemClick(formats.getAdapter().getView(format, null, formats), format, format);
        // getNextStartedActivity removes the intent it returns, so each export call sees only its
        // own send.
        Intent send = shadowOf(manager).getNextStartedActivity();
        if (send == null) {
            return null;
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
    }

    @Test
    public void searchesReachAnalyticsAlsoAfterRelease() throws Exception {
        // Each word gets a fresh main screen, the second one after the first was destroyed.
        for (final String word : new String[] { "house", "river" }) {
            ActivityController<ReferenceActivity> controller = Robolectric.buildActivity(ReferenceActivity.class).setup();
            ((TextView) controller.get().findViewById(R.bar0.EditText)).setText(word);
            // Typing the word triggers a live search; the hits the tracker sent are scanned for
            // the last one in category search.
            TestData.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    String last = null;
                    for (Map<String, String> hit : EasyTracker.sent()) {
                        // Only the last search hit counts, so a hit from an earlier word cannot
                        // satisfy the check for the next one.
                        last = "search".equals(hit.get("category")) ? hit.toString() : last;
                    }
                    // The hit map's toString is compared, so key order and the value must match
                    // exactly: for house, "{category=search, action=live, label=house, value=0}".
                    return ("{category=search, action=live, label=" + word + ", value=0}").equals(last);
                }
            });
            // Leaving the main screen releases StatsTracker.
            controller.pause().stop().destroy();
        }
    }
}
