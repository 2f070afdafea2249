/*
 * Checks the main screen of the free build in Robolectric: the source drawer and its rows, the
 * language bar, typing, the Recents and Favorites tabs with their edit mode, the widget's search
 * intent, voice input and the tablet grid. Each test starts from reset data with the dictionary
 * installed. start() ends any previous activity before building the next, so only the newest
 * screen is live. Helpers find a source's drawer row from its active index plus one header row,
 * tap rows, click buttons by label and drain started intents.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.*;
import com.mibetia.dict.util.Colors;
import com.mibetia.dict.wordlists.WordLists;
import com.mibetia.dict.wordlists.WordLists.ListKind;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, word-list tabs, language bar, voice input, widget intent and tablet grid. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Extra keys read from DetailActivity intents; the tests expect NO_RECENTS true for a row
     * opened from the Recents tab, and false from the main list and from Favorites.
     */
    private static final String IDX = "com.mibetia.dict.WORD_IDX", NO_RECENTS = "com.mibetia.dict.NO_RECENTS_UPDATE";
    private ActivityController<ReferenceActivity> controller;
    private ReferenceActivity activity;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        TestData.installDictionary();
    }

    private void start(Intent intent) {
        if (controller != null) {
            // The previous activity is taken through pause, stop and destroy before the next one
            // is built, so two screens never run together.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(ReferenceActivity.class, intent).setup();
        activity = controller.get();
        // Lets posted list and drawer updates land before the test reads any views.
        idle(false);
    }

    /** Runs the looper; drawing the window moves the drawer as the screen's frames would. */
    private void idle(boolean draw) {
        // Eight 50 ms steps advance the looper clock by 400 ms in all.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (draw) {
                activity.getWindow().getDecorView().draw(new Canvas());
            }
        }
    }

    private ListView navi() {
        return (ListView) activity.findViewById(R.main.naviList);
    }

    /** Child k of the source's drawer row: 0 colour strip, 1 icon and description, 2 status. */
    private View row(ReferenceSource source, int k) {
        // Adding one skips the header row; indexOfActive gives -1 for a source not in the drawer,
        // which would land on the header.
        return ((ViewGroup) navi().getChildAt(1 + SourceRegistry.getInstance().indexOfActive(source))).getChildAt(k);
    }

    private void choose(ReferenceSource source) {
        tap(navi(), 1 + SourceRegistry.getInstance().indexOfActive(source));
        idle(false);
    }

    private static ReferenceSource source(int index) {
        return SourceRegistry.getInstance().getSource(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Translation item(AdapterView<?> list, int position) {
        return (Translation) list.getItemAtPosition(position);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The child is found relative to the first visible row, because ListView holds views only
        // for rows on screen; for an off-screen position getChildAt returns null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private Intent started(Class<?> type) {
        Intent found = null;
        // Drains every queued start and keeps the last one whose component class matches. Intents
        // without a component never match, and null comes back when nothing matched. The draining
        // also stops earlier starts from leaking into later checks.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found = type.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()) ? i : found;
        }
        return found;
    }

    private static void click(View view, String label) {
        // The walk goes on after a match, so every button with the label is clicked, not only the
        // first.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), label);
        }
    }

    @Test
    public void drawerListsSourcesRefreshesAndTheChosenOneComesBackAtNextStart() throws Exception {
        start(null);
        ReferenceSource russian = source(1);
        assertEquals(5, navi().getCount()); // header, English, Russian, Recents, Favorites
        assertEquals("Russian word list", ((TextView) row(russian, 1)).getText().toString());
        assertNotNull(((TextView) row(russian, 1)).getCompoundDrawables()[0]);
        // The strip takes the language colour at index 1 for the Russian source.
        assertEquals(Colors.LANGUAGE_COLORS[1], ((ColorDrawable) row(russian, 0).getBackground()).getColor());
        ((EditText) activity.findViewById(R.bar0.EditText)).setText("house");
        idle(false);
        assertEquals("H", ((TextView) row(russian, 2)).getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.slidingmenulayout);
        drawer.openDrawer(Gravity.LEFT, false);
        // Choosing a source closes the drawer; the drawing in idle(true) lets it finish closing
        // before isDrawerOpen is checked.
        choose(russian);
        idle(true);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(russian.isSelected() && !source(0).isSelected());
        assertEquals("Russian", text(R.langChangeBar.fromLangText));
        assertEquals(1, item((ListView) activity.findViewById(R.main.referenceList), 0).getLanguageIndex());

        // A new start with the same stored settings brings Russian back as the selected source.
        start(null);
        assertTrue(source(1).isSelected());
        assertEquals("Russian", text(R.langChangeBar.fromLangText));
    }

    @Test
    public void languageBarSwitchesDirectionTurningOnADisabledSourceOrIsHidden() throws Exception {
        AppSettings.getInstance().setClassFlag(LiveSearchSource.class, 1, false);
        AppSettings.getInstance().setClassFlag(TranslatorTab.class, 0, true);
        start(null);
        // With these flags the Russian source is not active. Tapping the language icon enables and
        // selects it, and the drawer then has six rows.
        assertEquals(-1, SourceRegistry.getInstance().indexOfActive(source(1)));
        assertEquals("English", text(R.langChangeBar.fromLangText));
        activity.findViewById(R.langChangeBar.langChangeIcon).performClick();
        idle(false);
        assertTrue(source(1).isEnabled() && source(1).isSelected());
        assertEquals(6, navi().getCount());
        assertEquals("Russian", text(R.langChangeBar.fromLangText));
        assertEquals("English", text(R.langChangeBar.toLangText));

        ReferenceSource translator = source(6); // its own listener flips the direction in place
        choose(translator);
        activity.findViewById(R.langChangeBar.langChangeIcon).performClick();
        assertTrue(translator.isSelected());
        assertEquals("Russian", text(R.langChangeBar.fromLangText));
        // Source 8 has no language bar, so its from-language view is absent.
        choose(source(8));
        assertNull(activity.findViewById(R.langChangeBar.fromLangText));

        // The earlier icon tap turned Russian back on, so its flag is cleared again. With tabs off
        // every registered source gets a row after the header, which gives getSourceCount() plus
        // one.
        AppSettings.getInstance().setClassFlag(LiveSearchSource.class, 1, false);
        AppSettings.getInstance().setTabsEnabled(false);
        start(null);
        assertEquals(1 + SourceRegistry.getInstance().getSourceCount(), navi().getCount());
    }

    @Test
    public void typingScrollsTheSelectedListAndTappingARowOpensIt() throws Exception {
        start(null);
        ((EditText) activity.findViewById(R.bar0.EditText)).setText("dog");
        final ListView list = (ListView) activity.findViewById(R.main.referenceList);
        // The list updates off the main thread, so the test polls until the first visible row is
        // the typed word.
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "dog".equals(item(list, list.getFirstVisiblePosition()).getWord());
            }
        });
        tap(list, list.getFirstVisiblePosition());
        Intent detail = started(DetailActivity.class);
        // The detail intent carries the row's position as its index, with NO_RECENTS false for the
        // main list.
        assertEquals(list.getFirstVisiblePosition(), detail.getIntExtra(IDX, -1));
        assertFalse(detail.getBooleanExtra(NO_RECENTS, true));
    }

    @Test
    public void wordListTabsShowTheListsAndDeleteTheCheckedRows() throws Exception {
        DatabaseCache db = DatabaseCache.getInstance();
        WordLists lists = WordLists.getInstance();
        // Favorites gets its entry before start, while Recents is filled after its tab is shown,
        // to check that the tab follows later changes.
        lists.add(ListKind.Favorites, db.getTranslation(3, 0));
        start(null);
        choose(source(8));
        ListView list = (ListView) activity.findViewById(R.main.referenceList);
        assertEquals(-876, item(list, 0).getLanguageIndex()); // empty: one "No results" row
        lists.add(ListKind.Recents, db.getTranslation(5, 0));
        lists.add(ListKind.Recents, db.getTranslation(1, 1));
        lists.add(ListKind.Recents, db.getTranslation(2, 0));
        idle(false);
        // Row 1 is the second entry added, so Recents lists entries in insertion order; row 0 is
        // the entry at index 5.
        assertEquals(db.getTranslation(1, 1), item(list, 1));
        tap(list, 0);
        Intent detail = started(DetailActivity.class);
        assertEquals(5, detail.getIntExtra(IDX, -1));
        assertTrue(detail.getBooleanExtra(NO_RECENTS, false));

        View bar = activity.getWindow().getDecorView();
        click(bar, "Edit");
        idle(false);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.wordlist_cell.deleteCheckBox).getVisibility());
        // Two presses of All leave nothing to delete: after Delete all three rows remain.
        click(bar, "All");
        click(bar, "All");
        click(bar, "Delete");
        idle(false);
        assertEquals(3, list.getCount());
        // Checking only row 1 and deleting removes that entry, leaving the entries at 5 and 2 in
        // their order.
        list.getChildAt(1).findViewById(R.wordlist_cell.deleteCheckBox).performClick();
        click(bar, "Delete");
        lists.close(); // read back from storage
        assertEquals(Arrays.asList(db.getTranslation(5, 0), db.getTranslation(2, 0)), lists.getList(ListKind.Recents));
        // All followed by Delete empties the list, which shows the single No results row again.
        click(bar, "All");
        click(bar, "Delete");
        idle(false);
        assertEquals(-876, item(list, 0).getLanguageIndex());

        choose(source(9));
        assertEquals(db.getTranslation(3, 0), item(list, 0));
        tap(list, 0);
        // A Favorites row opens the detail with NO_RECENTS false.
        assertFalse(started(DetailActivity.class).getBooleanExtra(NO_RECENTS, true));
    }

    @Test
    public void afterARotationDeleteRemovesOnlyTheCheckedRowsOfTheShownList() throws Exception {
        DatabaseCache db = DatabaseCache.getInstance();
        WordLists lists = WordLists.getInstance();
        lists.add(ListKind.Favorites, db.getTranslation(3, 0));
        lists.add(ListKind.Recents, db.getTranslation(5, 0));
        lists.add(ListKind.Recents, db.getTranslation(1, 1));
        start(null);
        choose(source(9));
        // The controller now holds a new activity, so the field must be refreshed before any view
        // is read.
        controller.recreate();
        activity = controller.get();
        // only the new screen follows the selection
        assertEquals(1, SourceRegistry.selectionChanged.countObservers());
        idle(false);
        choose(source(8));
        ListView list = (ListView) activity.findViewById(R.main.referenceList);
        View bar = activity.getWindow().getDecorView();
        click(bar, "Edit");
        click(bar, "All");
        idle(false);
        // All checks both Recents rows and this tap unchecks row 1, so Delete removes only the
        // first entry; Favorites, shown before the rotation, keeps its entry.
        list.getChildAt(1).findViewById(R.wordlist_cell.deleteCheckBox).performClick();
        click(bar, "Delete");
        lists.close();
        assertEquals(Arrays.asList(db.getTranslation(1, 1)), lists.getList(ListKind.Recents));
        assertEquals(Arrays.asList(db.getTranslation(3, 0)), lists.getList(ListKind.Favorites));
    }

    @Test
    public void widgetTapOpensItsEntryAndMalformedDataOpensNothing() throws Exception {
        // Widget data reads as "index,language": "9,1" opens entry 9 in language 1, while "9",
        // "x,1" and "9999,0" each open nothing.
        start(widget("9,1"));
        Intent detail = started(DetailActivity.class);
        assertEquals(9, detail.getIntExtra(IDX, -1));
        assertEquals(1, detail.getIntExtra("com.mibetia.dict.WORD_LANG", -1));
        for (String data : new String[] {"9", "x,1", "9999,0"}) {
            start(widget(data));
            assertNull(data, started(DetailActivity.class));
        }
    }

    private static Intent widget(String data) {
        // The index and language pair travels as the data URI of a search intent aimed at
        // ReferenceActivity.
        return new Intent(Intent.ACTION_SEARCH, Uri.parse(data), StaticContextApplication.getAppContext(), ReferenceActivity.class);
    }

    @Test
    public void voiceButtonStartsTheRecognizerOnlyWhereOneIsInstalled() throws Exception {
        start(null);
        // No activity answers the recognizer intent yet, so the mic is hidden; once one is
        // registered, a new start shows it.
        assertEquals(View.GONE, activity.findViewById(R.bar0.ImageButtonVoiceInput).getVisibility());
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = recognizer.activityInfo.name = "com.example.Voice";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        start(null);
        View mic = activity.findViewById(R.bar0.ImageButtonVoiceInput);
        assertEquals(View.VISIBLE, mic.getVisibility());
        // Clears earlier starts so that the next for-result start is the mic's own request.
        shadowOf(activity).clearNextStartedActivities();
        mic.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7890, request.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // Of the recognizer's two results, the first one, house, goes into the search bar.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("house", "horse"))));
        assertEquals("house", text(R.bar0.EditText));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void tabletListLayoutSettingChoosesTheGridOrTheList() throws Exception {
        // On this xlarge screen a listOnTablet value of "0" gives the grid and "2" gives the list;
        // only one of the two views exists at a time.
        AppSettings.getInstance().getPreferences().edit().putString("listOnTablet", "0").commit();
        start(null);
        assertNull(activity.findViewById(R.main.referenceList));
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.main.referenceGrid);
        assertEquals("apple", item(grid, 0).getWord());

        AppSettings.getInstance().getPreferences().edit().putString("listOnTablet", "2").commit();
        start(null);
        assertNull(activity.findViewById(R.main.referenceGrid));
        assertNotNull(activity.findViewById(R.main.referenceList));
    }
}
