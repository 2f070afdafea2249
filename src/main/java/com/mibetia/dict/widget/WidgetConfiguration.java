/*
 * Lets the user configure one home-screen widget and then starts it. The preference screen edits
 * values in the app's default shared preferences. On Done or Back, `applyAndExit` copies those
 * values into the widget's own preference file from `WidgetUtil`, arms a one-shot starter alarm
 * and returns `RESULT_OK` with the widget id. While the screen is resumed, the activity listens
 * for preference changes. It uses them to refresh the transparency summary and to push ad-enabled
 * builds back to the first word source, offering the buy dialog.
 */
package com.mibetia.dict.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.InAppBilling;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.UpgradeHelper;

public class WidgetConfiguration extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Id of the widget being configured, taken from the launching intent; it stays 0 when the
	 * intent carries no extras.
	 */
	private int widgetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle(AppSettings.getInstance().isAdsEnabled() ? R.string.widgetconf_name_free : R.string.widgetconf_name_full);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The widget host passes the id in the extras, and an invalid id cancels configuration
			// so no widget is added.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		addPreferencesFromResource(R.xml.widget_preferences);

		Preference button = getPreferenceScreen().findPreference("doneButton");
		// The Done preference from the XML acts as a button and triggers the same apply-and-close
		// path as Back.
		button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				WidgetConfiguration.this.applyAndExit();
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				applyAndExit();
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void applyAndExit() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Start from an empty per-widget file so keys from an earlier configuration of the same id
		// do not survive.
		SharedPreferences prefs = WidgetUtil.resetPreferences(this, widgetId);
		Editor editor = prefs.edit();

		editor.putInt("widgetLanguage", settings.getInt("widgetLanguage", 0));
		editor.putInt("widgetWordSource", settings.getInt("widgetWordSource", 0));
		// The stored value is the slider position; `WidgetSeekBarPreference.toUpdateTime` turns it
		// into the interval the provider later reads back as a long.
		editor.putLong("widgetupdatetime", WidgetSeekBarPreference.toUpdateTime(settings.getInt("widgetupdatetime", 0)));
		editor.putBoolean("widgettransparentbackground", settings.getBoolean("widgettransparentbackground", false));

		editor.commit();

		// The starter alarm fires about two seconds later and makes the provider draw the widget
		// and arm its repeating update.
		WidgetUtil.scheduleStarter(getApplicationContext(), widgetId);

		Intent resultValue = new Intent();
		// The host needs the widget id in an OK result to keep the widget; without it the
		// placement is dropped.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();

		// Ends the app's own process right after finishing the activity.
		Process.killProcess(Process.myPid());
	}

	@Override
	protected void onStart() {
		super.onStart();
		StaticContextApplication.activityStarted(this);
	}

	@Override
	protected void onStop() {
		StaticContextApplication.activityStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		InAppBilling.getInstance().releaseForOffer();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equalsIgnoreCase("widgettransparentbackground")) {
			updateTransparencySummary(sharedPreferences);
		} else if (key.equalsIgnoreCase("widgetWordSource")) {
			int position = sharedPreferences.getInt("widgetWordSource", 0);
			// Only the first source (index 0) is allowed while ads are enabled; any other choice
			// is reset to 0. That commit calls this listener again with 0, which does nothing.
			if (position > 0 && AppSettings.getInstance().isAdsEnabled()) {
				Editor e = sharedPreferences.edit();
				e.putInt("widgetWordSource", 0);
				e.commit();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UpgradeHelper.showBuyDialog(WidgetConfiguration.this);
					}
				});
			}
		}
	}

	private void updateTransparencySummary(SharedPreferences sharedPreferences) {
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("widgettransparentbackground");
		if (sharedPreferences.getBoolean("widgettransparentbackground", false)) {
			checkBoxPreference.setSummary(getResources().getString(R.string.wcTransparentSummary1));
		} else {
			checkBoxPreference.setSummary(getResources().getString(R.string.wcTransparentSummary0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while the screen is in front and removed in `onPause`, so background
		// changes do not open dialogs.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Sets the summary to match the stored checkbox value when the screen first appears.
		updateTransparencySummary(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
