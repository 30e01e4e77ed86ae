/*
 * Parcelable description of one sound: media-store id, title, file path, content Uri, stream type
 * and duration. setPath builds the content Uri from the path's media volume and the id. The Uri
 * therefore exists only if an id other than -1 is set before the first non-empty path. Equality
 * and hashing use the path alone. Parceling skips the Uri, and the Parcel constructor rebuilds it
 * through setPath.
 */
package com.mivavan.timer.model;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

public class RingtoneInfo implements Parcelable {

	public static final String INFO = "sound_INFO";

	private int mID = -1;

	private String mPath = "";

	private String mTitle = "";

	private Uri mUri = null;

	private int mStreamType = AudioManager.STREAM_ALARM;

	private long mDuration;

	public RingtoneInfo() {

	}

	public RingtoneInfo(int id, String title, String path, int streamType, long duration) {
		mID = id;
		// setPath must run before the title is assigned, because an empty path clears mTitle and
		// resets mID.
		setPath(path);
		// A null or empty title becomes ""; other titles are trimmed.
		mTitle = (TextUtils.isEmpty(title) ? "" : title).trim();
		mStreamType = streamType;
		mDuration = duration;
	}

	/**
	 * Reads fields in the order writeToParcel writes them: id, stream type, path, title, duration.
	 */
	protected RingtoneInfo(Parcel p) {
		// The id is read first so setPath can build the Uri from it.
		setID(p.readInt());
		mStreamType = p.readInt();
		setPath(p.readString());
		mTitle = p.readString();
		mDuration = p.readLong();
	}

	public void setPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			mPath = path;
			// The first Uri built is kept; a later call with another path changes mPath but not
			// mUri. Example: id 12 with an internal path gives the internal audio content Uri
			// ending in "/12".
			if (mUri == null && mID != -1) {
				Uri u = MediaStore.Audio.Media.getContentUriForPath(path);
				mUri = Uri.withAppendedPath(u, mID + "");
			}
		} else {
			mPath = "";
			mTitle = "";
			mUri = null;
			mID = -1;
		}
	}

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPath() {
		return mPath;
	}

	public Uri getUri() {
		return mUri;
	}

	public int getStreamType() {
		return mStreamType;
	}

	public long getDuration() {
		return mDuration;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries with the same path but different ids or titles are equal.
		return o != null && o instanceof RingtoneInfo && mPath != null && mPath.equals(((RingtoneInfo) o).mPath);
	}

	@Override
	public int hashCode() {
		return mPath != null ? mPath.hashCode() : 0;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(mID);
		p.writeInt(mStreamType);
		p.writeString(mPath);
		p.writeString(mTitle);
		p.writeLong(mDuration);
	}

	public static final Parcelable.Creator<RingtoneInfo> CREATOR = new Parcelable.Creator<RingtoneInfo>() {
		public RingtoneInfo[] newArray(int size) {
			return new RingtoneInfo[size];
		}

		public RingtoneInfo createFromParcel(Parcel source) {
			return new RingtoneInfo(source);
		}
	};

	@Override
	public String toString() {
		return "id : " + mID + " - title : " + getTitle() + " - path : " + getPath() + " - uri : " + getUri();
	}

}
