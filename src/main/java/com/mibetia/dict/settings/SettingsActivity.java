package com.mibetia.dict.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.wordlists.FileManagerActivity;

/**
 * The settings screen, on the preferences AppSettings reads. A change of a color or list layout
 * key returns 38290 (the app restarts); "Configure data sources" returns 47525 (the drawer opens).
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppSettings completes prefsName when it is first created.
        AppSettings settings = AppSettings.getInstance2();
        getPreferenceManager().setSharedPreferencesName(AppSettings.prefsName);
        addPreferencesFromResource(R.xml.settings);

        // The default of enableTabs depends on the device, so the xml cannot hold it.
        ((CheckBoxPreference) findPreference("enableTabs")).setChecked(settings.isTabsEnabled());

        findPreference("configureDataSources").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(47525);
                finish();
                return true;
            }
        });
        findPreference("fileManager").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsActivity.this, FileManagerActivity.class));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (AppSettings.getInstance2().isColorOrListKey(key)) {
            setResult(38290);
        }
    }
}
