/*
 * Mutable holder pairing a name with an icon Uri and a selection flag. Fields start as null, null
 * and false, and the setters store values without checks.
 */
package com.mivavan.timer.model;

import android.net.Uri;

public class GroupIcon {

    private String mName;
    private Uri mIconUri;

    private boolean mIsSelected;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public void setIconUri(Uri iconUri) {
        this.mIconUri = iconUri;
    }

    public boolean isIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }
}
