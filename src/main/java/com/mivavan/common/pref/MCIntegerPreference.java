/*
 * Reads and writes one key as an int; the caller's default comes back only when the key is absent.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCIntegerPreference extends MCPreference {

    public MCIntegerPreference(Context context, String key) {
        super(context, key);
    }

    public Integer getValue(int defValue) {
        return mPrefs.getInt(mKey, defValue);
    }

    public void setValue(int value) {
        mPrefs.edit().putInt(mKey, value).apply();
    }
}
