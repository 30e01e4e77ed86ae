// Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android), which is
// not served as a library. Analytics is an outside service: nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Both activity callbacks are empty, unlike the library's session-tracking ones.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
