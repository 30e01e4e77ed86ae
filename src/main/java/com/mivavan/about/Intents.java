/*
 * Starts a browser view of a URL taken from a string resource.
 */
package com.mivavan.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {

    /**
     * Opens the URL held by the string resource in a browser; without a browser nothing happens.
     */
    public static void openUrl(Context context, int urlStringRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlStringRes)));
        if (!(context instanceof Activity)) {
            // A start from a non-Activity context needs a new task; without the flag the platform
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
