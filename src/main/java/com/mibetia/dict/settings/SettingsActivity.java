/*
 * Shows the preference screen stored under AppSettings' preferences file and hands the caller a
 * result code when something it cares about changes. onCreate binds the screen to that file, adds
 * a tab switch set from the device-dependent default, and wires two rows: one opens a multi-choice
 * dialog over SourceRegistry, the other starts FileManagerActivity. While the screen is in front,
 * the activity listens to the same preferences file. It sets a result code for some keys and hides
 * the clipboard notification when that option is switched off.
 */
package com.mibetia.dict.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.util.UpgradeHelper;
import com.mibetia.dict.wordlists.FileManagerActivity;

/**
 * The settings screen, on the preferences AppSettings reads. A change of a color or list layout
 * key returns 38290 (the app restarts); "Configure data sources" lets the user choose the sources and returns 47525 (the drawer opens).
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppSettings completes prefsName when it is first created.
        AppSettings settings = AppSettings.getInstance();
        // Must come before addPreferencesFromResource, so that the xml's preferences load from and
        // save to AppSettings' file rather than the default preferences file.
        getPreferenceManager().setSharedPreferencesName(AppSettings.prefsName);
        addPreferencesFromResource(R.xml.settings);

        // The default of enableTabs depends on the device, so the xml cannot hold it.
        ((CheckBoxPreference) findPreference("enableTabs")).setChecked(settings.isTabsEnabled());

        // Returning true from the click listener marks the click as handled.
        findPreference("configureDataSources").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                configureDataSources();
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

    /** The user picks the sources that the drawer lists when tabs are on; then the drawer opens. */
    private void configureDataSources() {
        // Copies each source's description and enabled flag into arrays that share the registry's
        // indices, so dialog row i is source i and the dialog opens with the current choices
        // already checked.
        final SourceRegistry registry = SourceRegistry.getInstance();
        String[] names = new String[registry.getSourceCount()];
        final boolean[] enabled = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = registry.getSource(i).getDescription();
            enabled[i] = registry.getSource(i).isEnabled();
        }
        new AlertDialog.Builder(this).setTitle("Data sources")
                .setMultiChoiceItems(names, enabled, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticks change only this local array. If the dialog is dismissed without
                        // OK, no source is touched and the result stays as it was.
                        enabled[which] = isChecked;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the choices back by index. This relies on the registry still
                        // holding the same sources in the same order as when the arrays were
                        // filled.
                        for (int i = 0; i < enabled.length; i++) {
                            registry.getSource(i).setEnabled(enabled[i]);
                        }
                        AppSettings.getInstance().setDataSourcesConfigured();
                        // The result is set before finish() so that the caller receives it. This
                        // code replaces any 38290 set earlier in this visit.
                        setResult(47525);
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits the callbacks to while the
        // screen is visible, and pairs each registration with one removal.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the result is set here; it reaches the caller when the screen finishes.
        if (AppSettings.getInstance().isColorOrListKey(key)) {
            setResult(38290);
        } else if ("translateClipboard".equals(key) && !AppSettings.getInstance().isTranslateClipboard()) {
            // Only the off case is handled here. Turning the option on does not post the
            // notification from this screen.
            UpgradeHelper.hideNotification();
        }
    }
}
