/*
 * Shows the user what the billing code reports about the full-version purchase, and checks whether
 * a package is on the device. The purchase callbacks only log or show a toast and keep no state.
 */
package com.mibetia.dict.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.mibetia.dict.StaticContextApplication;

/**
 * Hears what the billing code finds out about the purchase, and looks for the full version.
 */
public class FullVersionChecker {
    private static final String TAG = FullVersionChecker.class.getName();

    /**
     * Only logs; the user sees nothing.
     */
    public static void onPremiumVerified() {
        Log.i(TAG, "The purchase of the full version is verified.");
    }

    public static void onPremiumPurchased() {
        Toast.makeText(StaticContextApplication.getAppContext(),
                "Thank you! The full version is unlocked.", Toast.LENGTH_LONG).show();
    }

    public static void onPremiumRevoked() {
        Toast.makeText(StaticContextApplication.getAppContext(),
                "The purchase was not found: this is the free version again.", Toast.LENGTH_LONG).show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic package info only. A missing package throws
            // NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
