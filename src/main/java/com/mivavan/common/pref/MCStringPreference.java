package com.mivavan.common.pref;

import android.content.Context;

/**
 * Reads and writes one key as a String; setValue(null) removes the key, so a later read gives the
 * default.
 */
public class MCStringPreference extends MCPreference {

    public MCStringPreference(Context context, String key) {
        super(context, key);
    }

    public String getValue(String defValue) {
        return mPrefs.getString(mKey, defValue);
    }

    public void setValue(String value) {
        mPrefs.edit().putString(mKey, value).apply();
    }
}
