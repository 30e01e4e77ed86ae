/*
 * Holds the restart used when every screen must reread the stored settings.
 */
package com.mivavan.timer.util;

import android.app.Activity;
import android.content.Intent;

import com.mivavan.timer.ActivityMain;

public class Util {

    /**
     * Clears the task and opens the main screen anew with the calling screen on top, so that both
     * are created again and read the stored settings.
     */
    public static void restart(Activity activity) {
        Intent main = new Intent(activity, ActivityMain.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The flags on the first intent clear the task; the second intent lands above the main
        // screen, so Back from it returns there.
        activity.startActivities(new Intent[] {main, new Intent(activity, activity.getClass())});
        activity.finish();
    }
}
