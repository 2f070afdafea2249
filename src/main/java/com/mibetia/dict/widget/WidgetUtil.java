/*
 * Holds the shared pieces of the widget machinery: the per-widget preference file names and the
 * alarms that drive `WidgetProvider`. Every alarm wraps a broadcast built by `createUpdateIntent`,
 * whose data URI and request code both carry the widget id. As a result each widget has one
 * pending intent, and scheduling the starter, a retry or a repeating update replaces whichever of
 * them was set before. A negative update rate cancels that alarm.
 */
package com.mibetia.dict.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.mibetia.dict.engrus.free.R;

public class WidgetUtil
{
	/**
	 * Used as a boolean extra key; `WidgetProvider` reads it to tell sd-card retries from other
	 * updates.
	 */
	public static String sdCardUpdateAction = "com.mibetia.dict.widget.SDCardUpdate";
	public static String starterAction = "com.mibetia.dict.widget.STARTER";

	public static String capitalize(String text)
	{
		// Upper-cases only the first character; an empty string throws
		// `StringIndexOutOfBoundsException` from `substring`.
		return text.substring(0, 1).toUpperCase() + text.substring(1, text.length());
	}

	private static String preferencesName(Context context, int widgetId)
	{
		// The file name combines the widget id with both language names, so each widget and
		// dictionary pair gets its own file.
		return "Widget_" + widgetId + "_Preferences_For_" + capitalize(context.getString(R.string.lang0)) + "_" + capitalize(context.getString(R.string.lang1));
	}

	public static SharedPreferences resetPreferences(Context context, int widgetId)
	{
		String name = preferencesName(context, widgetId);
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);

		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

		return prefs;
	}

	public static SharedPreferences getPreferences(Context context, int appWidgetId)
	{
		return context.getSharedPreferences(preferencesName(context, appWidgetId), Context.MODE_PRIVATE);
	}

	private static void scheduleAlarm(Context context, int appWidgetId, int startTime, int updateRate, Intent updateIntent) {
		// `FLAG_UPDATE_CURRENT` keeps one pending intent per widget and swaps in the newest
		// extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (updateRate >= 0) {
			// The first firing comes `startTime` plus 2000 ms after now on the elapsed clock,
			// which does not wake the device; for start 0 and rate 60000, that is in 2 s, then
			// every minute.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + startTime + 2000, updateRate, pendingIntent);
		} else {
			am.cancel(pendingIntent);
		}
	}

	public static void scheduleUpdate(Context context, int appWidgetId, int startTime, int updateRate)
	{
		Intent updateIntent = createUpdateIntent(context, appWidgetId);
		scheduleAlarm(context, appWidgetId, startTime, updateRate, updateIntent);
	}

	public static void scheduleSdCardRetry(Context context, int appWidgetId)
	{
		Intent updateIntent = createUpdateIntent(context, appWidgetId);
		updateIntent.putExtra(WidgetUtil.sdCardUpdateAction, true);

		// Repeats every 30 000 ms until a retry succeeds and the provider replaces it with the
		// normal update.
		scheduleAlarm(context, appWidgetId, 0, 1000 * 30, updateIntent);
	}

	private static Intent createUpdateIntent(Context context, int appWidgetId) {
		// Putting the id in the data URI keeps the intents of different widgets distinct, because
		// intent matching ignores extras.
		Uri data = Uri.withAppendedPath(Uri.parse(context.getPackageName() + "://widget/id/#"), String.valueOf(appWidgetId));
		Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, data, context, WidgetProvider.class);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return updateIntent;
	}

	public static void scheduleStarter(Context context, int appWidgetId) {
		Intent updateIntent = createUpdateIntent(context, appWidgetId);
		updateIntent.putExtra(WidgetUtil.starterAction, true);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// From KitKat on, `set` may be deferred by the system, so `setExact` is used to keep the
		// start near two seconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setExactAlarm(am, pendingIntent);
		} else {
			setInexactAlarm(am, pendingIntent);
		}
	}

	private static void setInexactAlarm(AlarmManager am, PendingIntent pendingIntent) {
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pendingIntent);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setExactAlarm(AlarmManager am, PendingIntent pendingIntent) {
		am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pendingIntent);
	}
}
