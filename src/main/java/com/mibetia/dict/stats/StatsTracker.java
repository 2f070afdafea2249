package com.mibetia.dict.stats;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibetia.dict.StaticContextApplication;

/**
 * Sends the searches the sources run to analytics as "search" events (source, query, target
 * language). It holds the tracker until release().
 */
public class StatsTracker {

    private static EasyTracker tracker;

    /**
     * The tracker is created lazily, and again after release(). The lock keeps two threads from
     * racing on the field.
     */
    public static synchronized void logSearch(String source, String query, int target) {
        if (tracker == null) {
            tracker = EasyTracker.getInstance(StaticContextApplication.getAppContext());
        }
        // The target language index is sent as the event's value.
        tracker.send(MapBuilder.createEvent("search", source, query, Long.valueOf(target)).build());
    }

    public static synchronized void release() {
        tracker = null;
    }
}
