// Stand-in for the Appirater library's rate calls: the app's store page in a market app.
package com.zemariamm.appirater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mibetia.dict.StaticContextApplication;

public class a_2 {

    /** Whether the rate button shows: a market app can open the store page. */
    public static boolean a() {
        Context context = StaticContextApplication.getAppContext();
        return !context.getPackageManager().queryIntentActivities(marketIntent(context), 0).isEmpty();
    }

    /** Rate now: opens the store page. */
    public static void c(Activity activity) {
        activity.startActivity(marketIntent(activity));
    }

    private static Intent marketIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
