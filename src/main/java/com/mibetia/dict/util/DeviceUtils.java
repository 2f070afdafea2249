/*
 * Reads screen facts from the application's configuration and shows or hides the soft keyboard for
 * a given activity. Values are read on every call, so they follow rotation and other configuration
 * changes.
 */
package com.mibetia.dict.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mibetia.dict.StaticContextApplication;

/**
 * Screen and keyboard helpers.
 */
public class DeviceUtils {

    public static boolean isTablet() {
        // The mask keeps only the size bits of screenLayout.
        int size = configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants increase from small to xlarge, so both large and xlarge screens count
        // as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getOrientation() {
        // Returns a Configuration.ORIENTATION_* value.
        return configuration().orientation;
    }

    /**
     * The standard 320dp banner fits only where the screen is at least that wide.
     */
    public static boolean canUseStandardBanner() {
        // screenWidthDp is the width in the current orientation, so the answer can change on
        // rotation.
        return configuration().screenWidthDp >= 320;
    }

    public static boolean defaultTabsEnabled() {
        // Always true, whatever the device.
        return true;
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel. For example, 8dp at density 1.5 is 12px, and 6dp at density
        // 1.75 is 10.5px, which rounds to 11px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity, View mainLayout, View searchField) {
        // The search field's window is used when there is one, and the main layout's window
        // otherwise. With both null, nothing happens.
        View view = searchField != null ? searchField : mainLayout;
        if (view != null) {
            inputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View field) {
        if (field != null) {
            // Focus comes first so that the input method has the field as its target.
            field.requestFocus();
            inputMethodManager(activity).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static InputMethodManager inputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static Configuration configuration() {
        return StaticContextApplication.getAppContext().getResources().getConfiguration();
    }
}
