/*
 * Reads and writes one key as a float; a key stored with another type makes the read throw
 * ClassCastException.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCFloatPreference extends MCPreference {

    public MCFloatPreference(Context context, String key) {
        super(context, key);
    }

    public Float getValue(float defValue) {
        return mPrefs.getFloat(mKey, defValue);
    }

    public void setValue(float value) {
        mPrefs.edit().putFloat(mKey, value).apply();
    }
}
