package com.mibetia.dict.widget;

import android.app.AlarmManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.a.d;
import com.mibetia.dict.InAppBilling;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.TestData;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.preference.PremiumStatus;
import com.mibetia.dict.wordlists.WordLists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget's configuration, its alarms, drawing, tap and removal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        d.setOwnedForTest(false);
    }

    private WidgetConfiguration configure(int id) {
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, WidgetProvider.class));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
    }

    /** The row of a preference as the screen's list makes it; click = tap the row. */
    public static View row(Activity activity, String key, boolean click) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int i = 0;
        while (!key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
            assertTrue("no setting " + key, ++i < list.getAdapter().getCount());
        }
        View view = list.getAdapter().getView(i, null, list);
        if (click) {
            list.performItemClick(view, i, i);
        }
        return view;
    }

    public static void pressRight(View row, int times) {
        for (int i = 0; i < times; i++) {
            ((ViewGroup) row).getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    private ShadowAlarmManager.ScheduledAlarm fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        return alarms.peekNextScheduledAlarm();
    }

    private Intent tapWidget(int id) {
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        assertNotNull(((ImageView) view.findViewById(R.id.widgetImageView)).getDrawable());
        view.findViewById(R.id.widgetImageView).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void configurationStoresTheChoicesAndArmsTheStarter() {
        WidgetConfiguration activity = configure(7);
        View language = row(activity, "widgetLanguage", false);
        language.findViewById(R.lang_pref.radiobutton2).performClick();
        assertEquals(R.drawable.lang2, shadowOf(((ImageView) language.findViewById(R.lang_pref.image)).getDrawable()).getCreatedFromResId());
        ((RadioGroup) ((ViewGroup) row(activity, "widgetWordSource", false)).getChildAt(1)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View interval = row(activity, "widgetupdatetime", false);
        pressRight(interval, 1);
        assertEquals("Every 30 minutes", ((TextView) interval.findViewById(android.R.id.summary)).getText().toString());
        row(activity, "widgettransparentbackground", true);
        assertEquals(activity.getString(R.string.wcTransparentSummary1), activity.findPreference("widgettransparentbackground").getSummary());

        row(activity, "doneButton", true);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The free build keeps the random word.
        SharedPreferences stored = WidgetUtil.getPreferences(context, 7);
        assertEquals(1, stored.getInt("widgetLanguage", 0));
        assertEquals(0, stored.getInt("widgetWordSource", -1));
        assertEquals(1800000, stored.getLong("widgetupdatetime", 0));
        assertTrue(stored.getBoolean("widgettransparentbackground", false));
        ShadowAlarmManager.ScheduledAlarm starter = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 2000, starter.triggerAtTime);
        assertEquals(0, starter.interval);
    }

    @Test
    public void startWithoutValidWidgetIdIsCancelled() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetConfiguration activity = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void updateDrawsRandomWordRepeatsAtIntervalAndTapOpensIt() throws Exception {
        TestData.installDictionary();
        WidgetConfiguration activity = configure(8);
        pressRight(row(activity, "widgetupdatetime", false), 2);
        row(activity, "doneButton", true);

        ShadowAlarmManager.ScheduledAlarm repeat = fireAlarm();

        // The starter delays the first repeat by one interval.
        assertTrue(repeat.triggerAtTime > SystemClock.elapsedRealtime() + 3600000);
        assertEquals(3600000, repeat.interval);
        Intent tap = tapWidget(8);
        assertEquals(Intent.ACTION_SEARCH, tap.getAction());
        assertEquals(ReferenceActivity.class.getName(), tap.getComponent().getClassName());
        String[] data = tap.getDataString().split(",");
        assertNotNull(DatabaseCache.getInstance().getTranslation(Integer.parseInt(data[0]), 0));
        assertEquals("0", data[1]);
    }

    @Test
    public void withoutDictionaryRetriesEvery30sUntilThere() throws Exception {
        TestData.dictionaryFile().delete();
        row(configure(9), "doneButton", true);

        assertEquals(30000, fireAlarm().interval);
        assertNull(tapWidget(9));
        assertEquals(30000, fireAlarm().interval);
        TestData.installDictionary();
        ShadowAlarmManager.ScheduledAlarm normal = fireAlarm();

        // Never repeating (-1): the retry is cancelled once a word is drawn.
        assertNull(normal);
        assertNotNull(tapWidget(9));
    }

    @Test
    public void paidFavoritesSourceWaitsForAFavoriteOfItsLanguage() throws Exception {
        TestData.installDictionary();
        d.setOwnedForTest(true);
        InAppBilling.getInstance().initHelper();
        TestData.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PremiumStatus.getInstance().isPremium();
            }
        });
        WidgetConfiguration activity = configure(10);
        ((RadioGroup) ((ViewGroup) row(activity, "widgetWordSource", false)).getChildAt(1)).getChildAt(1).performClick();
        pressRight(row(activity, "widgetupdatetime", false), 6);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, WidgetUtil.getPreferences(context, 10).getInt("widgetWordSource", 0));

        assertEquals(30000, fireAlarm().interval);
        assertNull(tapWidget(10));
        Translation book = DatabaseCache.getInstance().getTranslation(3, 0);
        WordLists.getInstance().add(WordLists.ListKind.Favorites, DatabaseCache.getInstance().getTranslation(2, 1));
        WordLists.getInstance().add(WordLists.ListKind.Favorites, book);

        assertEquals(86400000, fireAlarm().interval);
        assertEquals(book.getId() + ",0", tapWidget(10).getDataString());
    }

    @Test
    public void hostUpdateRearmsAndRemovalCancelsAndClears() {
        WidgetConfiguration activity = configure(11);
        pressRight(row(activity, "widgetupdatetime", false), 1);
        row(activity, "doneButton", true);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetProvider.class);
        context.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 11 }));
        ShadowLooper.idleMainLooper();
        assertEquals(1800000, alarms.peekNextScheduledAlarm().interval);

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, WidgetProvider.class);
        context.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11));
        ShadowLooper.idleMainLooper();

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertTrue(WidgetUtil.getPreferences(context, 11).getAll().isEmpty());
    }
}
