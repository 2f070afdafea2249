package com.mibetia.dict;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: gives static access to its context and to the activity in front, which the
 * dialogs of the database and billing code need.
 */
public class StaticContextApplication extends Application {
    /**
     * Set in attachBaseContext, so it is null before that; getInteger throws if called then.
     */
    private static StaticContextApplication instance;
    private static Activity currentActivity;
    private static Activity previousActivity;

    /** Set as soon as there is a context: receivers can be created before onCreate. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    public static StaticContextApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static int getInteger(int resId) {
        return instance.getResources().getInteger(resId);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @return the activity in front, or the application context when there is none
     */
    public static Context getActivityContext() {
        return currentActivity != null ? currentActivity : instance;
    }

    public static void clearCurrentActivity(Activity activity) {
        // A late clear from an activity already replaced leaves the newer current one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * An activity started over the current one becomes current until it stops.
     */
    public static void activityStarted(Activity activity) {
        // Starting the current activity again keeps the remembered previous one.
        if (currentActivity != activity) {
            previousActivity = currentActivity;
            currentActivity = activity;
        }
    }

    public static void activityStopped(Activity activity) {
        if (currentActivity == activity) {
            // Only one previous activity is remembered: after this stop there is none to return
            // to.
            currentActivity = previousActivity;
            previousActivity = null;
        }
    }
}
