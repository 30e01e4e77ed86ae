/*
 * Sends timer and setting events, plus activity start and stop, to Google Analytics through
 * EasyTracker, and discards any failure from the event send.
 */
package com.mivavan.timer.util;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.google.analytics.tracking.android.EasyTracker;

public class Analytics {

    public static void startTimer(Context ctx, String className, long time) {
        // formatElapsedTime reads its argument as seconds: 3725 becomes "1:02:05".
        sendEvent(ctx, className, "StartTimer", DateUtils.formatElapsedTime(time));
    }

    public static void setting(Context ctx, String prefKey, String object) {
        sendEvent(ctx, "Setting", prefKey, object);
    }

    public static void sendEvent(Context ctx, String eventCategory, String eventAction) {
        sendEvent(ctx, eventCategory, eventAction, "");
    }

    public static void sendEvent(Context ctx, String eventCategory, String eventAction, String object) {
        if (shouldTrack(ctx)) {
            try {
                // The event value is always 0. Any Throwable is swallowed, so a tracking failure
                // never reaches the caller.
                EasyTracker.getTracker().sendEvent(eventCategory, eventAction, object, 0L);
            } catch (Throwable th) {
            }
        }
    }

    public static boolean shouldTrack(Context ctx) {
        // Returns true for every context, so sendEvent and stop always reach the tracker.
        return true;
    }

    public static void start(Activity ctx) {
        EasyTracker.getInstance().activityStart(ctx);
    }

    public static void stop(Activity ctx) {
        if (shouldTrack(ctx))
            EasyTracker.getInstance().activityStop(ctx);
    }

}
