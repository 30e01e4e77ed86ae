/*
 * Mutable holder for one image Uri and a selection flag that starts false; the setters store
 * values as given, including null.
 */
package com.mivavan.timer.model;

import android.net.Uri;

public class ImagePicker {

    private Uri mUriImage;

    private boolean mIsSelected = false;

    public Uri getUriImage() {
        return mUriImage;
    }

    public void setUriImage(final Uri uriImage) {
        mUriImage = uriImage;
    }

    public boolean isIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(final boolean isSelected) {
        mIsSelected = isSelected;
    }

}
