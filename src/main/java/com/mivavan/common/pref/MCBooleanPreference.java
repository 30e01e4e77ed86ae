/*
 * Typed boolean access to one preferences key; apply() updates the in-memory value at once, so a
 * following read sees it.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCBooleanPreference extends MCPreference {

    public MCBooleanPreference(Context context, String key) {
        super(context, key);
    }

    public Boolean getValue(boolean defValue) {
        return mPrefs.getBoolean(mKey, defValue);
    }

    public void setValue(boolean value) {
        mPrefs.edit().putBoolean(mKey, value).apply();
    }
}
