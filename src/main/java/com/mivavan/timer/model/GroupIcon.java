package com.mivavan.timer.model;

import android.net.Uri;

/**
 * Holds one icon choice: a name, an icon URI and a selection flag.
 */
public class GroupIcon {

    private String mName;
    private Uri mIconUri;

    private boolean mIsSelected;

    public String getName() {
        return mName;
    }

    public void setName(String Name) {
        this.mName = Name;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    /**
     * Sets the icon URI.
     */
    public void setIdIcon(Uri IconUri) {
        this.mIconUri = IconUri;
    }

    public boolean isIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean IsSelected) {
        this.mIsSelected = IsSelected;
    }
}
