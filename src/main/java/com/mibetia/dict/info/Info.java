/*
 * Builds the about screen in code: a padded, scrolling text view with the app name, the installed
 * version name and the full-version feature list.
 */
package com.mibetia.dict.info;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engrus.free.R;

/**
 * The about screen: the app's name and version and what the full version offers.
 */
public class Info extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme named in AppSettings is looked up as a style resource and set before
        // super.onCreate, so the window is built with it.
        setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));

        super.onCreate(savedInstanceState);

        // Stays empty if the package lookup fails, so the screen then shows "Version " with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Info.class.getName(), "Own package not found", e);
        }

        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getString(R.string.app_name) + "\nVersion " + version + "\n\nFull version: " + getString(R.string.full_version_functions));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
