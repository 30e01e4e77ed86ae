/*
 * Each instance ties one key to the default preferences of the given context; subclasses add only
 * typed getters and setters.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One key in the app's default SharedPreferences; the typed subclasses read and write it.
 */
abstract class MCPreference {

    protected final SharedPreferences mPrefs;
    protected final String mKey;

    MCPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public void clearValue() {
        // After clearing, every getValue returns the default its caller passes.
        mPrefs.edit().remove(mKey).apply();
    }
}
