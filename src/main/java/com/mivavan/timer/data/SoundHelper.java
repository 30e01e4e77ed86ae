/*
 * Loads the device's sound lists from MediaStore once per process and keeps them for the rest of
 * the app. The lists are alarms, notifications and ringtones from internal storage, plus music of
 * at least 30 seconds from both internal and external storage, each tagged with an AudioManager
 * stream type. getInstance creates the single instance under a class lock, and its constructor
 * runs all five queries up front; nothing shown here queries again. Getters return copies of the
 * cached lists. getRingtoneByPath does a fresh lookup, and getInitalRingtone picks a default: the
 * first alarm, else the first ringtone, else the first notification, else the silent entry.
 */
package com.mivavan.timer.data;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.MediaStore;

import com.mivavan.timer.R;
import com.mivavan.timer.model.RingtoneInfo;

import java.util.ArrayList;

public class SoundHelper {

	/**
	 * Created in getInstance under the class lock and never reset here.
	 */
	private static SoundHelper mInstance = null;

	private RingtoneInfo silentRingtone; // support silence

	private ArrayList<RingtoneInfo> mAlarms = new ArrayList<RingtoneInfo>(); // alarm
	// sounds

	private ArrayList<RingtoneInfo> mNotifications = new ArrayList<RingtoneInfo>(); // notification
	// sounds

	private ArrayList<RingtoneInfo> mTones = new ArrayList<RingtoneInfo>(); // other
																			// defaults
																			// tones

	private ArrayList<RingtoneInfo> mMusics = new ArrayList<RingtoneInfo>(); // music of at least 30 seconds


	/**
	 * Only the context of the first call is used to run the queries; later calls ignore their
	 * argument. The lock stops concurrent first calls from building two instances.
	 */
	public static SoundHelper getInstance(Context context) {
		synchronized (SoundHelper.class) {
			if (mInstance == null) {
				mInstance = new SoundHelper(context);
			}
		}
		return mInstance;
	}

	protected SoundHelper(Context context) {

		// setPath("") inside the constructor clears the title and id, but the constructor assigns
		// the title afterwards, so the localized label survives.
		silentRingtone = new RingtoneInfo(-1, context.getString(R.string.silent), "", -1, -1);

		// The column order fixes the cursor indexes below: 0 is id, 1 title, 2 file path, 3
		// duration in milliseconds.
		String[] PROJECTION = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };

		// query can return null, which skips this category and leaves its list empty; rows come
		// back sorted by title.
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.IS_ALARM + "= 1",
				null, MediaStore.Audio.Media.TITLE);
		if (c != null) {
			try {
				// moveToFirst is false on a cursor with zero rows, so the do-while body never runs
				// on an empty result.
				if (c.moveToFirst()) {
					do {
						mAlarms.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2), AudioManager.STREAM_ALARM, c
								.getLong(3)));
					} while (c.moveToNext());
				}
			} finally {
				// Closing in finally releases the cursor even if reading a row throws.
				c.close();
			}
		}

		c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.IS_NOTIFICATION + "= 1",
				null, MediaStore.Audio.Media.TITLE);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						mNotifications.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2),
								AudioManager.STREAM_NOTIFICATION, c.getLong(3)));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

		// Rows flagged as ringtones go into mTones with STREAM_RING; getRingtones returns this
		// list.
		c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.IS_RINGTONE + "= 1",
				null, MediaStore.Audio.Media.TITLE);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						mTones.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2), AudioManager.STREAM_RING, c
								.getLong(3)));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

		// internal storage
		c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.IS_MUSIC + "= 1",
				null, MediaStore.Audio.Media.TITLE);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// The threshold is 30000 ms, so a 29999 ms track is skipped and a 30000 ms
						// track is kept.
						if (c.getLong(3) >= 30000L) {
							mMusics.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2),
									AudioManager.STREAM_MUSIC, c.getLong(3)));
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

		// external storage
		c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.IS_MUSIC + "= 1",
				null, MediaStore.Audio.Media.TITLE);

		// External results are appended after the internal ones, so mMusics holds two runs, each
		// sorted by title, rather than one sorted list.
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						if (c.getLong(3) >= 30000L) {
							mMusics.add(new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2),
									AudioManager.STREAM_MUSIC, c.getLong(3)));
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
	}

	public RingtoneInfo getSilentRingtone() {
		return silentRingtone;
	}

	public ArrayList<RingtoneInfo> getRingtones() {
		// Returns a new list so callers can reorder or remove items without changing the cache;
		// the RingtoneInfo elements themselves are shared.
		return new ArrayList<RingtoneInfo>(mTones);
	}

	public ArrayList<RingtoneInfo> getAlarms() {
		return new ArrayList<RingtoneInfo>(mAlarms);
	}

	public ArrayList<RingtoneInfo> getNotifications() {
		return new ArrayList<RingtoneInfo>(mNotifications);
	}

	public ArrayList<RingtoneInfo> getMusics() {
		return new ArrayList<RingtoneInfo>(mMusics);
	}
	/**
	 * Searches the internal volume only, for an exact file path match. With no match or a null
	 * cursor it returns a default RingtoneInfo with id -1 and an empty path. A match is always
	 * tagged STREAM_ALARM, whatever its category.
	 */
	public RingtoneInfo getRingtoneByPath(Context context, String path) {

		RingtoneInfo ringtoneInfo = new RingtoneInfo();

		// The indexes here differ from the constructor's: 0 is id, 1 title, 2 duration.
		String[] PROJECTION = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION };

		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
				MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);

		if (c != null) {
			try {
				// If several rows share the path, only the first is used.
				if (c.getCount() > 0) {
					c.moveToFirst();
					ringtoneInfo = new RingtoneInfo(c.getInt(0), c.getString(1), path, AudioManager.STREAM_ALARM, c.getLong(2));
				}
			} finally {
				c.close();
			}
		}

		return ringtoneInfo;
	}

	/**
	 * mMusics is not checked, so a device with only music tracks reports empty.
	 */
	public boolean isEmpty() {
		return mTones.isEmpty() && mAlarms.isEmpty() && mNotifications.isEmpty();
	}

	/**
	 * Example: with no alarms and two ringtones, this returns the ringtone whose title sorts
	 * first.
	 */
	public RingtoneInfo getInitalRingtone() {
		return !mAlarms.isEmpty() ? mAlarms.get(0) : !mTones.isEmpty() ? mTones.get(0)
				: !mNotifications.isEmpty() ? mNotifications.get(0) : getSilentRingtone();
	}
}
