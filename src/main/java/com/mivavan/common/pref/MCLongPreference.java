/*
 * Reads and writes one key as a long; apply() makes the new value visible to reads at once.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCLongPreference extends MCPreference {

    public MCLongPreference(Context context, String key) {
        super(context, key);
    }

    public Long getValue(long defValue) {
        return mPrefs.getLong(mKey, defValue);
    }

    public void setValue(long value) {
        mPrefs.edit().putLong(mKey, value).apply();
    }
}
