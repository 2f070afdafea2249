// Stand-in for the analytics exception reporter: logs the exception.
package com.google.analytics.tracking.android;

import android.util.Log;

public class x {

    public static void a(Throwable t) {
        Log.e("EasyTracker", "exception", t);
    }
}
