/*
 * Draws each dictionary widget as one bitmap and reacts to the alarms that `WidgetUtil` schedules.
 * An update broadcast for a single id calls `updateWidget`. That method picks a random translation
 * from the dictionary, favorites or recents for the widget's language and renders it with the
 * frame and app icon. It sets a click that opens the word, and re-arms alarms depending on whether
 * the broadcast came from the starter or an sd-card retry. An update without an id re-arms the
 * repeating alarm of every widget from its stored interval, and deletion cancels the alarm and
 * clears that widget's preference file.
 */
package com.mibetia.dict.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.WordCellView;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.wordlists.WordLists;
import com.mibetia.dict.wordlists.WordLists.ListKind;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Pixel sizes are read once from resources when the class loads and are shared by all widgets;
	 * the bitmap is always `widgetWidth` by `widgetHeight`.
	 */
	private static int paddingWidth;
	private static int paddingHeight;
	private static int widgetWidth;
	private static int widgetHeight;
	private static int iconSize;
	static
	{
		Resources r = StaticContextApplication.getInstance().getResources();
		paddingWidth = r.getDimensionPixelSize(R.dimen.widget_padding_width);
		paddingHeight = r.getDimensionPixelSize(R.dimen.widget_padding_height);
		widgetWidth = r.getDimensionPixelSize(R.dimen.widget_width);
		widgetHeight = r.getDimensionPixelSize(R.dimen.widget_height);
		iconSize = r.getDimensionPixelSize(R.dimen.widget_icon_size);
	}

	private Random random = new Random();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Alarms built by `WidgetUtil` carry the widget id, while system updates for all widgets
		// carry none.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction()))
		{
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				updateWidget(context, appWidgetId, intent.getBooleanExtra(WidgetUtil.sdCardUpdateAction, false), intent.getBooleanExtra(WidgetUtil.starterAction, false));
			} else {
				int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(intent.getComponent());
				for (int widgetId : appWidgetIds) {
					SharedPreferences prefs = WidgetUtil.getPreferences(context, widgetId);
					if (prefs != null) {
						// -1 marks a widget whose interval was never stored, for example one never
						// configured; such widgets get no alarm.
						int updateTime = (int)prefs.getLong("widgetupdatetime", -1);
						if (updateTime != -1) {
							// The first firing is after the two-second lead that `scheduleAlarm`
							// adds, then it repeats at the stored interval.
							WidgetUtil.scheduleUpdate(context, widgetId, 0, updateTime);
						}
					}
				}
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Handled here rather than by the base class so only the single id from the extra
				// is processed.
				onDeleted(context, new int[] { appWidgetId });
			}
		} else
		{
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			// A negative rate makes `scheduleAlarm` cancel that widget's pending alarm instead of
			// setting one.
			WidgetUtil.scheduleUpdate(context, widgetId, 0, -1);

			SharedPreferences prefs = WidgetUtil.getPreferences(context, widgetId);
			Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
		}

		super.onDeleted(context, appWidgetIds);
	}

	private void updateWidget(Context context, int appWidgetId, boolean isSdCardEvent, boolean isStarter)
	{
		SharedPreferences prefs = WidgetUtil.getPreferences(context, appWidgetId);

		boolean isTransparent = prefs.getBoolean("widgettransparentbackground", false);

		// A transparent widget always uses the dark theme so the white text and light views stand
		// out; otherwise the app's theme name is resolved to a style id at run time.
		String themeType = isTransparent ? "Theme.Dark" : AppSettings.getInstance().getThemeName();
		int themeId = context.getResources().getIdentifier(themeType, "style", context.getPackageName());
		context.setTheme(themeId);

		DatabaseCache cache = DatabaseCache.getInstance();

		WordCellView wordView = null;
		TextView text = null;
		Translation dto = null;

		Bitmap widgetBitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(widgetBitmap);
		Drawable background = null;
		if (!isTransparent) {
			background = AppSettings.getInstance().getFrameDrawable();
			background.setBounds(0, 0, widgetBitmap.getWidth(), widgetBitmap.getHeight());
		}
		int position = -1;

		// -1 is the fallback when the widget has no stored language.
		int language = prefs.getInt("widgetLanguage", -1);
		int wordSource = prefs.getInt("widgetWordSource", 0);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		try {
			if (wordSource == 0) {
				// Picks a uniform random index in 0 to count - 1; a count of 0 makes `nextInt`
				// throw, which the catch below turns into an sd-card retry.
				position = random.nextInt(cache.getWordCount(language));
				dto = cache.getTranslation(position, language);
			} else {
				List<Translation> wordList;
				if (wordSource == 1) {
					wordList = WordLists.getInstance().getList(ListKind.Favorites);
				} else {
					wordList = WordLists.getInstance().getList(ListKind.Recents);
				}

				// Removes list entries whose language differs from the widget's, so only matching
				// words can be drawn.
				Iterator<Translation> it = wordList.iterator();
				while (it.hasNext()) {
					Translation tmp = it.next();
					if (tmp.getLanguageIndex() != language) {
						it.remove();
					}
				}

				// An empty filtered list also throws here and ends in the catch, leaving `dto`
				// null so the message text is drawn.
				dto = wordList.get(random.nextInt(wordList.size()));
				position = dto.getId();
			}

			// A successful sd-card retry replaces the 30-second retry alarm with the normal
			// repeating update, starting at once.
			if (isSdCardEvent) {
				WidgetUtil.scheduleUpdate(context, appWidgetId, 0, (int)prefs.getLong("widgetupdatetime", -1));
			} else if (isStarter) {
				int checkInterval = (int)prefs.getLong("widgetupdatetime", -1);
				// After the starter, the next update waits one full interval and then repeats, so
				// the widget is not redrawn twice in a row.
				WidgetUtil.scheduleUpdate(context, appWidgetId, checkInterval, checkInterval);
			}
		} catch (Exception ex) {
			Log.d("WidgetProvider", "Dictionary does not exists.");
			// Retries are not re-armed from a failing retry, since the 30-second repeating alarm
			// is already running.
			if (!isSdCardEvent) {
				// If the db is not found it might be that the sd card is not ready.
				WidgetUtil.scheduleSdCardRetry(context, appWidgetId);
			}
		}

		if (dto != null) {
			wordView = new WordCellView(context);

			wordView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			wordView.setVisibility(View.VISIBLE);

			wordView.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
			wordView.setIconsShowing(false);
			wordView.setDrawBackground(false);
			wordView.layout(0, 0, widgetWidth, widgetHeight);
			wordView.setDetailed(true);
			wordView.setDto(dto);

			// The click opens `ReferenceActivity` with data such as "42,1" (position 42, language
			// 1).
			String data = Integer.toString(position) + "," + Integer.toString(language);
			Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(data), context, ReferenceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			updateViews.setOnClickPendingIntent(R.id.widgetImageView,
					PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			text = new TextView(context);

			text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			text.setVisibility(View.VISIBLE);

			text.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
			text.layout(0, 0, widgetWidth, widgetHeight);

			// With the card mounted, the message names the empty source for each word-source
			// value.
			if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				text.setText("Waiting for sdcard!");
			} else {
				if (wordSource == 0) {
					text.setText("Please start the application to install the database!");
				} else if (wordSource == 1) {
					text.setText("There is no favorite word available!");
				} else {
					text.setText("There is no recent word available!");
				}
			}

			if (isTransparent) {
				text.setTextColor(Color.WHITE);
			} else {
				text.setTextColor(Color.BLACK);
			}
		}

		BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(AppSettings.getInstance().isAdsEnabled() ? R.drawable.icon_free : R.drawable.icon_full);

		// Clears the new bitmap to fully transparent so a transparent widget shows the home screen
		// behind the text.
		canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		if (background != null) {
			background.draw(canvas);
		}
		if (wordView != null) {
			wordView.draw(canvas);
		} else {
			text.draw(canvas);
		}
		// Places the app icon in the bottom-right corner, inset by the side padding; for width
		// 300, icon 32 and padding 10 it spans x 258 to 290.
		canvas.drawBitmap(icon.getBitmap(), null, new Rect(widgetWidth - iconSize - paddingWidth, widgetHeight - iconSize, widgetWidth - paddingWidth, widgetHeight), null);

		updateViews.setImageViewBitmap(R.id.widgetImageView, widgetBitmap);

		// Push the widget update to the home screen.
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(appWidgetId, updateViews);
	}
}
