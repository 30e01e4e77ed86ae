// Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android), which is
// not served as a library. It logs each event and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Events reach only Logcat, at debug level.
 */
public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("Analytics", category + " / " + action + " / " + label + " / " + value);
    }
}
