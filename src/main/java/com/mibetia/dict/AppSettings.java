/*
 * Keeps the dictionary's user settings, counters and flags in one SharedPreferences file, behind a
 * process-wide singleton, and every setter here writes with a synchronous commit. The constructor
 * builds the file name once by adding the two capitalized language strings to the base name, so
 * each language pair gets its own store. The scheme and word color indexes are stored as strings.
 * They select entries from the theme and suffix tables to build theme names, and the scheme index
 * also picks the frame drawable. Build-time boolean resources and PremiumStatus together decide
 * whether ads are shown, and a resource timestamp is compared with a database date.
 */
package com.mibetia.dict;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.preference.PremiumStatus;
import com.mibetia.dict.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSettings {
	/**
	 * This field is declared above instance so that it is assigned before the constructor appends
	 * to it. If it were moved below instance, the append would start from null (giving "null" plus
	 * the suffix), and the field would then be reset to the bare base.
	 */
	public static String prefsName = "MibeTiaDictDatas";
	private static final String logTag = AppSettings.class.getName();
	private SharedPreferences prefs;

	private Drawable[] backgroundDrawables;
	/**
	 * Indexed by the scheme color index: 0 selects the black frame and 1 the plain one.
	 */
	private Drawable[] frameDrawables;

	/**
	 * Created during class initialization from the application context, so
	 * StaticContextApplication must already return a context the first time AppSettings is
	 * touched.
	 */
	private static AppSettings instance = new AppSettings(StaticContextApplication.getAppContext());
	/**
	 * Indexed by the scheme color index; getThemeName appends a wordColorNames suffix to the
	 * chosen entry.
	 */
	private static String[] themeNames = { "Theme.Dark", "Theme.Light" };
	/**
	 * Suffixes indexed by the word color index. Index 1 and the last index add nothing, and the
	 * last index (5) is the default when nothing is stored.
	 */
	private static String[] wordColorNames = { ".Blue", "", ".Green", ".Red", ".Pink", "" };

	public static AppSettings getInstance() {
		return instance;
	}

	private AppSettings(final Context context) {
		backgroundDrawables = new Drawable[] { Resources.getSystem().getDrawable(android.R.drawable.screen_background_dark), Resources.getSystem().getDrawable(android.R.drawable.screen_background_light) };
		// Must run before getSharedPreferences. For lang strings "eng" and "rus" the name becomes
		// MibeTiaDictDatasEngRus.
		prefsName += capitalize(context.getString(R.string.lang0)) + capitalize(context.getString(R.string.lang1));
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		frameDrawables = new Drawable[] { context.getResources().getDrawable(R.drawable.widget_frame_black), context.getResources().getDrawable(R.drawable.widget_frame) };
	}

	private String capitalize(final String s) {
		// Only the first character is uppercased. An empty string makes substring(0, 1) throw
		// StringIndexOutOfBoundsException.
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}

	public int getActualLang() {
		return prefs.getInt("actualLang", 0);
	}

	public void setActualLang(final int val) {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("actualLang", val);
		edit.commit();
	}

	@SuppressWarnings("boxing")
	public int getFirstVisiblePos(final int typeOfLang) {
		// Each language index gets its own key; for example typeOfLang 1 reads
		// firstVisiblePosForLang1.
		return prefs.getInt("firstVisiblePosForLang" + typeOfLang, 0);
	}

	@SuppressWarnings("boxing")
	public void setFirstVisiblePos(int typeOfLang, int firstVisiblePos) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("firstVisiblePosForLang" + typeOfLang, firstVisiblePos);
		edit.commit();
	}

	public Drawable getFrameDrawable() {
		// The frame array has only two entries, so this relies on getSchemeColorIndex returning 0
		// or 1.
		return this.frameDrawables[getSchemeColorIndex()];
	}

	/**
	 * The value is read as a string first. If that fails, either because parseInt rejects it or
	 * because getString throws ClassCastException on a stored int, it is read as an int. If that
	 * also fails, 0 is used. When the key is absent the result is 1.
	 */
	public int getSchemeColorIndex() {
		int result = 0;
		try {
			result = Integer.parseInt(prefs.getString("schemeColorIndex", "1"));
		} catch (Exception ex) {
			try {
				Log.e(logTag, "Error while reading string: FILTER_SCHEME_COLOR", ex);
				result = prefs.getInt("schemeColorIndex", 1);
			} catch (Exception ex2) {
				Log.e(logTag, "Error while reading integer: FILTER_SCHEME_COLOR", ex2);
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Uses the same string-then-int fallback as getSchemeColorIndex, but the default is the last
	 * index, 5. If both reads fail, result keeps that default because the inner catch does not
	 * reassign it.
	 */
	public int getWordColorIndex() {
		int result = wordColorNames.length - 1;
		try {
			result = Integer.parseInt(prefs.getString("wordColorIndex", String.valueOf(wordColorNames.length - 1)));
		} catch (Exception ex) {
			Log.e(logTag, "Error while reading string: FILTER_WORD_COLOR", ex);
			try {
				result = prefs.getInt("wordColorIndex", wordColorNames.length - 1);
			} catch (Exception ex2) {
				Log.e(logTag, "Error while reading integer: FILTER_WORD_COLOR", ex2);
			}
		}
		// Word color 1 is not kept together with scheme 0. For example, a stored "1" with scheme 0
		// returns 5 and rewrites the preference as "5", so later reads get 5 directly.
		if (result == 1 && getSchemeColorIndex() == 0) {
			result = wordColorNames.length - 1;
			this.setWordColorIndex(result);
		}
		return result;
	}

	public void setWordColorIndex(int index) {
		SharedPreferences.Editor edit = prefs.edit();
		// Out-of-range indexes such as -1 or 6 are stored as 0 rather than rejected. The value is
		// stored as a string to match the string-first read above.
		edit.putString("wordColorIndex", String.valueOf((index <= -1 || index >= wordColorNames.length) ? 0 : index));
		edit.commit();
	}

	public float getVoiceSpeed() {
		int speed = prefs.getInt("voiceSpeed", 5);
		// 5 is the neutral step: 5 gives 1.0, 10 gives 2.0 and 0 gives 0.0.
		return speed / 5f;
	}

	public float getVoicePitch() {
		int pitch = prefs.getInt("voicePitch", 5);
		return pitch / 5f;
	}

	public boolean isTtsAskAgain() {
		return prefs.getBoolean("ttsAskAgain", true);
	}

	public void disableTtsAskAgain() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ttsAskAgain", false);
		edit.commit();
	}

	@SuppressWarnings("boxing")
	public int getFreePopupCounter() {
		int result = prefs.getInt("freePopupCounter", 0);
		return result;
	}

	@SuppressWarnings("boxing")
	public void setFreePopupCounter(int counter) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("freePopupCounter", counter);
		edit.commit();
	}

	@SuppressWarnings("boxing")
	public int getInterstitialCounter() {
		return prefs.getInt("interstitialCounter", 0);
	}

	@SuppressWarnings("boxing")
	public void setInterstitialCounter(int counter) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("interstitialCounter", counter);
		edit.commit();
	}

	public String getThemeName() {
		// Scheme 1 with word color 2 gives "Theme.Light.Green", and word color 5 gives
		// "Theme.Light". getWordColorIndex may write to the preferences during this call.
		return themeNames[getSchemeColorIndex()] + wordColorNames[getWordColorIndex()];
	}

	public String getTransparentThemeName() {
		// ".Transparent" goes between the theme and the suffix; scheme 0 with word color 3 gives
		// "Theme.Dark.Transparent.Red".
		return themeNames[getSchemeColorIndex()] + ".Transparent" + wordColorNames[getWordColorIndex()];
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	public boolean isPayed() {
		return StaticContextApplication.getAppContext().getResources().getBoolean(R.bool.payed);
	}

	public boolean isPremium() {
		// True when either the payed build flag is set or PremiumStatus reports active.
		return StaticContextApplication.getAppContext().getResources().getBoolean(R.bool.payed) || PremiumStatus.getInstance().isActive();
	}

	public boolean isAmazon() {
		return StaticContextApplication.getAppContext().getResources().getBoolean(R.bool.amazon);
	}

	public boolean isNook() {
		return StaticContextApplication.getAppContext().getResources().getBoolean(R.bool.nook);
	}

	public boolean isMobiroo() {
		return StaticContextApplication.getAppContext().getResources().getBoolean(R.bool.mobiroo);
	}

	public boolean isAdsEnabled() {
		Resources rsrc = StaticContextApplication.getAppContext().getResources();
		// Ads are enabled only when payed and the three other build booleans are all false and
		// premium is inactive. isAdsAllowedWithoutPremium is the same test without the premium
		// check.
		return !rsrc.getBoolean(R.bool.payed) && !PremiumStatus.getInstance().isActive() && !rsrc.getBoolean(R.bool.amazon) && !rsrc.getBoolean(R.bool.nook) && !rsrc.getBoolean(R.bool.mobiroo);
	}

	/**
	 * Returns true when ads are allowed by the build, regardless of the premium status. This is close but not the same as {@link #isAdsEnabled()}
	 *
	 * @return true when ads are allowed by the build, regardless of the premium status.
	 */
	public boolean isAdsAllowedWithoutPremium() {
		Resources rsrc = StaticContextApplication.getAppContext().getResources();
		return !rsrc.getBoolean(R.bool.payed) && !rsrc.getBoolean(R.bool.amazon) && !rsrc.getBoolean(R.bool.nook) && !rsrc.getBoolean(R.bool.mobiroo);
	}

	public boolean isSpeechModeOnDetail() {
		return prefs.getBoolean("speechModeOnDetail", false);
	}

	public void setSpeechModeOnDetail(boolean val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("speechModeOnDetail", val);
		edit.commit();
	}

	public int getZoomModeOnDetail() {
		return prefs.getInt("zoomModeOnDetail", 0);
	}

	public void setZoomModeOnDetail(int mode) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("zoomModeOnDetail", mode);
		edit.commit();
	}

	@SuppressWarnings("boxing")
	public int getLastUsedTab() {
		return prefs.getInt("lastusedTab", 0);
	}

	@SuppressWarnings("boxing")
	public void setLastUsedTab(int val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("lastusedTab", val);
		edit.commit();
	}

	public enum ListLayout {
		USE_GRID, USE_LIST_PORTRAIT, USE_LIST_ONLY
	}

	/**
	 *
	 * Get the {@link ListLayout} (USE_GRID | USE_LIST_PORTRAIT | USE_LIST_ONLY)
	 *
	 * @return {@link ListLayout} (USE_GRID | USE_LIST_PORTRAIT | USE_LIST_ONLY)
	 *
	 */
	public ListLayout getListLayout() {
		// The stored string is an ordinal of ListLayout: "0" is USE_GRID, "1" is USE_LIST_PORTRAIT
		// and "2" is USE_LIST_ONLY. A non-numeric or out-of-range value throws, because nothing
		// here catches it.
		return ListLayout.values()[Integer.parseInt(prefs.getString("listOnTablet", StaticContextApplication.getAppContext().getString(R.string.listOnTabletDefault)))];
	}

	public boolean isColorOrListKey(String key) {
		// Matches exactly the three keys read by getSchemeColorIndex, getWordColorIndex and
		// getListLayout.
		return key.equals("schemeColorIndex") || key.equals("wordColorIndex") || key.equals("listOnTablet");
	}

	@SuppressWarnings("boxing")
	public boolean isDbNewerThan(Date date) {
		boolean result = false;
		// Expects a timestamp that ends in a numeric zone offset such as +0100.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date dbDate = sdf.parse(StaticContextApplication.getAppContext().getResources().getString(R.string.db_last));
			result = dbDate.after(date);
		} catch (Exception ex) {
			// Any failure, including a parse error or a null date, is logged and counts as not
			// newer, so checkForUpdate then offers no update.
			Log.e(this.getClass().getName(), ex.getMessage());
		}
		return result;
	}

	@SuppressWarnings("boxing")
	public boolean getClassFlag(Class<?> clazz, int hashCode, boolean defaultVal) {
		// The key is the class name followed by the decimal hashCode; AppSettings with 42 gives
		// com.mibetia.dict.AppSettings42.
		return prefs.getBoolean(clazz.getName() + hashCode, defaultVal);
	}

	@SuppressWarnings("boxing")
	public void setClassFlag(Class<?> clazz, int hashCode, boolean val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(clazz.getName() + hashCode, val);
		edit.commit();
	}

	public boolean isDataSourcesConfigured() {
		return prefs.getBoolean("hasConfiguredDataSources", false);
	}

	public void setDataSourcesConfigured() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("hasConfiguredDataSources", true);
		edit.commit();
	}

	public boolean isSearchOptionOutdated() {
		// A missing key reads as -1, so any version code of 0 or more counts as outdated until
		// updateSearchOptionVersion stores the current code.
		return prefs.getInt("newSearchOptionVersion", -1) < StaticContextApplication.getAppContext().getResources().getInteger(R.integer.new_search_option_version_code);
	}

	public void updateSearchOptionVersion() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("newSearchOptionVersion", StaticContextApplication.getAppContext().getResources().getInteger(R.integer.new_search_option_version_code));
		edit.commit();
	}

	public boolean isFilterImportChecked() {
		return prefs.getBoolean("filterImportChecked", false);
	}

	public void setFilterImportChecked() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("filterImportChecked", true);
		edit.commit();
	}

	public void setTabsEnabled(boolean enabled) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("enableTabs", enabled);
		edit.commit();
	}

	public boolean isTabsEnabled() {
		// When no value is stored, the default comes from DeviceUtils.
		return prefs.getBoolean("enableTabs", DeviceUtils.defaultTabsEnabled());
	}

	public boolean shouldSendTabsStat() {
		// This is 30 days in milliseconds (2,592,000,000). The L keeps the product in long
		// arithmetic, because in int it would overflow past 2^31. A missing timestamp reads as 0,
		// so the first call returns true.
		return System.currentTimeMillis() - prefs.getLong("sendTabsEnabledStat", 0) > 1000L * 60 * 60 * 24 * 30;
	}

	public void markTabsStatSent() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("sendTabsEnabledStat", System.currentTimeMillis());
		edit.commit();
	}

	public boolean isTranslateClipboard() {
		return prefs.getBoolean("translateClipboard", false);
	}

	public boolean isTapModeHelp() {
		return prefs.getBoolean("tapModeHelp", true);
	}
}
