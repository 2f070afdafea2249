/*
 * Builds store intents for the paid build and two companion apps, and checks whether the device
 * has a connected network.
 */
package com.mibetia.dict.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.mibetia.dict.StaticContextApplication;

/**
 * Store pages of the full version and of the maker's other apps, and the connection state.
 */
public class AdIntents {

    public static Intent fullVersionIntent(Context context) {
        String fullPackage = context.getPackageName();
        // Strips the 5-character suffix ".free", so a package a.b.free points to a.b. A name
        // without that suffix is used as it is.
        if (fullPackage.endsWith(".free")) {
            fullPackage = fullPackage.substring(0, fullPackage.length() - 5);
        }
        return storeIntent(fullPackage);
    }

    public static Intent mnemolingoIntent() {
        return storeIntent("com.mibetia.mnemolingo");
    }

    public static Intent translatorIntent() {
        return storeIntent("com.mibetia.translator");
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) StaticContextApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static Intent storeIntent(String packageName) {
        // The market scheme is handled by a store app. If no app handles it, starting this intent
        // throws ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
