// Stand-in for the analytics tracker: it sends nothing, it logs each hit and keeps the last few
// for tests to read (sent()).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final int KEPT_HITS = 20;
    private static final EasyTracker instance = new EasyTracker();
    private static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    /** The last hits sent, oldest first. */
    public static List<Map<String, String>> sent() {
        synchronized (hits) {
            return new ArrayList<Map<String, String>>(hits);
        }
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getName());
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
        synchronized (hits) {
            hits.add(hit);
            if (hits.size() > KEPT_HITS) {
                hits.remove(0);
            }
        }
    }
}
