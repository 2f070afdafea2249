/*
 * Drives ReferenceActivity through the missing-dictionary and outdated-dictionary dialogs,
 * downloads served by StubServers, tab switching and typing, and checks lookups on DatabaseCache
 * and DictionaryFile directly. setUp saves DatabaseManager's private primary and fallback URL
 * fields by reflection, and tearDown restores them, because tests overwrite them to point at
 * refused, silent or stub servers. Each test starts with the dictionary file deleted and installs
 * one when it needs it. Waits poll through TestData.waitUntil, because downloads and searches
 * finish on other threads.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.db.DatabaseCache.LookupMode;
import com.mibetia.dict.db.DictionaryFile;
import com.mibetia.dict.db.MatchType;
import com.mibetia.dict.download.DownloadProgressDialog;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.SmartSearchSource;
import com.mibetia.dict.model.Translation;
import com.mibetia.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dictionary's download, install, browsing, searches and lookups. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /**
     * The download address answered by StubServers, used wherever a test needs a download to
     * succeed.
     */
    private static final String STUB_URL = "http://127.0.0.1/engrus.zip";
    /**
     * These fields belong to a singleton shared by all tests, so the values saved here are put
     * back in tearDown.
     */
    private String[] urls;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        urls = new String[] {(String) url("primaryUrl").get(DatabaseManager.getInstance()),
            (String) url("fallbackUrl").get(DatabaseManager.getInstance())};
        // Deleting the file makes each test start without a dictionary unless it installs one.
        TestData.dictionaryFile().delete();
        StubServers.start();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
        setUrls(urls[0], urls[1]);
    }

    @Test
    public void firstStartDownloadsInstallsAndFillsTheWordList() throws Exception {
        start();
        // With no file present, the first start asks to download, and the positive button starts
        // the download.
        assertTrue(message().contains("not been downloaded"));
        press(BUTTON_POSITIVE);
        waitForWord(0, "apple");
        // The installed test dictionary fills 46 rows, matching the ids 0 to 45 checked in
        // lookups.
        assertEquals(46, list.getCount());
        // The download dialog reached 100 and the install dialog ran as indeterminate.
        assertEquals(100, shown("Downloading...").getProgress());
        assertTrue(shown("Installing, please wait...").isIndeterminate());
        // The downloaded zip is removed once installed.
        assertFalse(new File(TestData.dictionaryFile().getParentFile(), "engrus.zip").exists());
    }

    @Test
    public void laterAndCancelledDownloadsKeepWhatWasThere() throws Exception {
        start();
        press(BUTTON_NEGATIVE);
        // After Later, the list's first row has language index -874, the same value checked after
        // each failed or cancelled download.
        assertEquals(-874, entry(0).getLanguageIndex());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping that row opens a new download dialog rather than the entry.
        list.performItemClick(null, 0, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && message().contains("not been downloaded"));
        // A cancelled download leaves neither a dictionary file nor a different first row.
        cancelDownload();
        assertFalse(TestData.dictionaryFile().exists());
        assertEquals(-874, entry(0).getLanguageIndex());
        // An older dictionary, found when the row is tapped: a cancelled update opens it again.
        File old = installOldDictionary();
        list.performItemClick(null, 0, 0);
        assertTrue(message().contains("needs update"));
        cancelDownload();
        waitForWord(0, "apple");
        // The first line still carries the old stamp and the directory holds only that file, so
        // the cancelled update kept the old dictionary and left no zip.
        assertTrue(Files.readAllLines(old.toPath()).get(0).startsWith("2020"));
        assertEquals(1, old.getParentFile().list().length);
    }

    @Test
    public void olderDictionaryAsksToUpdateAndLaterKeepsIt() throws Exception {
        installOldDictionary();
        start();
        assertTrue(message().contains("needs update"));
        press(BUTTON_NEGATIVE);
        waitForWord(0, "apple");
    }

    @Test
    public void failedPrimaryUrlFallsBackAndFailedFallbackCancels() throws Exception {
        // Binding port 0 and closing the socket yields a loopback port with no listener, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/engrus.zip";
        // The configured fallback (downloads.example) does not resolve here (stubs/hosts).
        setUrls(refused, urls[1]);
        start();
        press(BUTTON_POSITIVE);
        // Both addresses fail, so the download dialog closes without producing a file.
        waitUntilDownloadEnds();
        assertFalse(TestData.dictionaryFile().exists());
        assertEquals(-874, entry(0).getLanguageIndex());
        // With the fallback pointed at the stub, the refused primary is followed by a successful
        // fallback download.
        setUrls(refused, STUB_URL);
        list.performItemClick(null, 0, 0);
        press(BUTTON_POSITIVE);
        waitForWord(0, "apple");
    }

    @Test
    public void liveSearchBrowsesBothLanguagesJumpsAndKeepsThePosition() throws Exception {
        TestData.installDictionary();
        ActivityController<ReferenceActivity> controller = start();
        waitForWord(0, "apple");
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // Section 7 is H, whose first row is position 16.
        assertEquals("[A, B, C, D, E, F, G, H, L, M, O, P, R, S, T, W, Y]", Arrays.toString(index.getSections()));
        assertEquals(16, index.getPositionForSection(7));
        // The active tab's drawer status shows the section letter of the first visible word.
        assertEquals("A", status(0));
        selectTab(1);
        waitForWord(0, "бежать");
        type("дом");
        // Typing scrolls the list so that the match becomes the first visible row.
        waitForWord(-1, "дом");
        selectTab(0);
        type("hou");
        waitForWord(-1, "house");
        assertEquals("H", status(0));
        // After the activity is destroyed and TestData reset, a new start still shows house first,
        // so the position is kept.
        controller.pause().stop().destroy();
        TestData.reset();
        start();
        waitForWord(-1, "house");
    }

    @Test
    public void smartSearchCountsWhileUnselectedAndListsWhenSelected() throws Exception {
        TestData.installDictionary();
        // Turns on the smart search source so the drawer gets a third tab.
        AppSettings.getInstance().setClassFlag(SmartSearchSource.class, 0, true);
        start();
        waitForWord(0, "apple");
        type("hot");
        // While tab 0 is active, tab 2's status counts 3 matches for "hot" and the main list is
        // unchanged.
        waitForStatus(2, "3");
        assertEquals("apple", entry(0).getWord());
        selectTab(2);
        // Once tab 2 is selected, the list shows the phrase matches themselves.
        waitForWord(2, "hot water");
        assertEquals("hot dog", entry(1).getWord());
        type("xyz");
        waitForStatus(2, "0");
        // With no match, the count drops to 0 and the single row has language index -876.
        assertEquals(-876, entry(0).getLanguageIndex());
    }

    @Test
    public void lookups() throws Exception {
        TestData.installDictionary();
        DatabaseCache cache = DatabaseCache.getInstance();
        Translation house = cache.getTranslation(19, 0);
        assertEquals("house n. haʊs [дом, здание]", house.getWord() + " " + house.getWordType() + " "
                + house.getPhonetic() + " " + house.getMeanings());
        // Ids run from 0 to 45, so id 46 returns null.
        assertNull(cache.getTranslation(46, 0));
        DictionaryFile db = DatabaseManager.getInstance().getDatabase();
        // indexOf finds the prefix "hou" at 19, and gives -1 with the third argument true and for
        // a prefix that is absent.
        assertEquals(Arrays.asList(19, -1, -1), Arrays.asList(db.indexOf("hou", MatchType.WORD, false, 0),
                db.indexOf("hou", MatchType.WORD, true, 0), db.indexOf("zzz", MatchType.WORD, false, 0)));
        // WordTap lookups map inflected forms to their headword and return an empty list for
        // unknown words.
        assertEquals("[house]", words(cache.search("houses", 0, 1, LookupMode.WordTap)));
        assertEquals("[walk]", words(cache.search("walked", 0, 1, LookupMode.WordTap)));
        assertEquals("[]", words(cache.search("zebra", 0, 1, LookupMode.WordTap)));
        final List<Translation> phrases = new ArrayList<Translation>();
        // Phrases arrive as a List in a Message on the main looper, so the test polls until the
        // handler has filled the list.
        cache.searchPhrases("house", 0, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                phrases.addAll((List<Translation>) msg.obj);
            }
        });
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !phrases.isEmpty();
            }
        });
        assertEquals("[house party, the White House, white house]", words(phrases));
        // Language -1 searches both languages; the Russian phrase hit carries language index 1.
        assertEquals("[white, white house]", words(cache.findTranslations("wh", -1, 10, LookupMode.Suggestion)));
        List<Translation> russian = cache.findTranslations("дом", -1, 2, LookupMode.Suggestion);
        assertEquals("[дом, дом отдыха]", words(russian));
        assertEquals(1, russian.get(1).getLanguageIndex());
        // After close() a new file is read afresh.
        File file = TestData.dictionaryFile();
        // Rewrites the file on disk; the cache keeps serving apple until close() makes it read the
        // file again.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("apple\t", "apricot\t").getBytes("UTF-8"));
        assertEquals("apple", cache.getTranslation(0, 0).getWord());
        cache.close();
        assertEquals("apricot", cache.getTranslation(0, 0).getWord());
    }

    private ActivityController<ReferenceActivity> start() {
        ActivityController<ReferenceActivity> controller = Robolectric.buildActivity(ReferenceActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.main.referenceList);
        return controller;
    }

    private void type(String text) {
        ((EditText) list.getRootView().findViewById(R.bar0.EditText)).setText(text);
        // 500 ms of looper time lets any delayed search triggered by typing run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void selectTab(int index) {
        ListView drawer = (ListView) list.getRootView().findViewById(R.main.naviList);
        // The drawer's first row is a header, so tab index i sits at position i + 1.
        drawer.performItemClick(null, index + 1, index);
        ShadowLooper.idleMainLooper();
    }

    /** The status shown in the drawer row of the active tab at index (after the header row). */
    private String status(int index) {
        ListView drawer = (ListView) list.getRootView().findViewById(R.main.naviList);
        // Builds the row view fresh from the adapter; child 2 of the row is the status TextView.
        ViewGroup row = (ViewGroup) drawer.getAdapter().getView(index + 1, null, drawer);
        return ((TextView) row.getChildAt(2)).getText().toString();
    }

    private void waitForStatus(final int index, final String text) throws Exception {
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return status(index).equals(text);
            }
        });
    }

    private Translation entry(int position) {
        return (Translation) list.getItemAtPosition(position);
    }

    /** Waits until the row at position (-1: the first visible row) shows word. */
    private void waitForWord(final int position, final String word) throws Exception {
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A position of -1 checks the first visible row instead of a fixed one.
                return word.equals(entry(position < 0 ? list.getFirstVisiblePosition() : position).getWord());
            }
        });
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ProgressDialog shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the shown ProgressDialog whose message matches, or null if there is none.
            if (dialog instanceof ProgressDialog && text.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /** Starts the download from a server that never answers, and cancels it. */
    private void cancelDownload() throws Exception {
        // This socket listens but is never accepted or answered, so the download hangs until it is
        // cancelled.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        setUrls("http://127.0.0.1:" + silent.getLocalPort() + "/engrus.zip", STUB_URL);
        press(BUTTON_POSITIVE);
        // The positive button must have opened the download progress dialog, whose negative button
        // cancels it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof DownloadProgressDialog);
        press(BUTTON_NEGATIVE);
        // The socket is closed after the cancel, and the test waits for the dialog to go away.
        silent.close();
        waitUntilDownloadEnds();
    }

    private static void waitUntilDownloadEnds() throws Exception {
        // Captures the current dialog first, then polls until that dialog is no longer showing.
        final Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    private static File installOldDictionary() throws Exception {
        File file = TestData.installDictionary();
        List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath()));
        // Replaces the first line with an older stamp, so the installed dictionary is reported as
        // needing an update.
        lines.set(0, "2020-01-01T00:00:00+0000");
        Files.write(file.toPath(), lines);
        return file;
    }

    private static String words(List<Translation> entries) {
        List<String> words = new ArrayList<String>();
        for (Translation t : entries) {
            words.add(t.getWord());
        }
        return words.toString();
    }

    private static Field url(String name) throws Exception {
        // The URL fields are private, so they are opened by reflection for both reading and
        // writing.
        Field field = DatabaseManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setUrls(String primary, String fallback) throws Exception {
        url("primaryUrl").set(DatabaseManager.getInstance(), primary);
        url("fallbackUrl").set(DatabaseManager.getInstance(), fallback);
    }
}
