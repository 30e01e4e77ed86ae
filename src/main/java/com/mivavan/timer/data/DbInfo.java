/*
 * Defines the schema and row-level SQL for three tables: timers ("item"), links from widget ids to
 * timer types ("widget_timer") and key/value settings ("app_settings"). Each nested class holds
 * its column names, table-qualified names for joins, a createTable that builds a CREATE TABLE IF
 * NOT EXISTS statement, and static helpers that take the SQLiteDatabase from the caller. DATABASE
 * joins item to widget_timer on timer type and defines a projection whose first 17 entries follow
 * ALL_COL, with widget id and mode at positions 17 and 18. Settings writes check whether the key
 * exists, then update or insert, which keeps one row per key as long as rows are written only
 * through these helpers.
 */
package com.mivavan.timer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;

public class DbInfo {
	/**
	 * Padded with spaces so they can sit directly between a column name and the following comma in
	 * createTable.
	 */
	private static final String TEXT = " TEXT ";
	private static final String INTEGER = " INTEGER ";

	public static class DATABASE {
		public static final String NAME = "timer";
		public static final int VERSION = 1;

		/**
		 * Used as the table argument of queries. The inner join drops timers whose type has no
		 * widget row and repeats a timer once per matching widget row.
		 */
		public static final String TIMER_JOIN_WIDGET = DbInfo.TIMER_TABLE.TABLE
				+ " INNER JOIN " + DbInfo.WIDGET_TIMER.TABLE + " ON "
				+ DbInfo.TIMER_TABLE.J_TYPE + " = " + DbInfo.WIDGET_TIMER.J_TIMER_TYPE;

		/**
		 * Positions 0 to 16 follow ALL_COL in the same order, and positions 17 and 18 are
		 * widget_id and timer_mode, which DbHelper reads by index.
		 */
		public static final String[] JOIN_TIMER_WIDGET = { DbInfo.TIMER_TABLE.J_ID,
				DbInfo.TIMER_TABLE.J_TIME, DbInfo.TIMER_TABLE.J_ICON,
				DbInfo.TIMER_TABLE.J_LABEL, DbInfo.TIMER_TABLE.J_IS_REPEAT,
				DbInfo.TIMER_TABLE.J_START_TIME, DbInfo.TIMER_TABLE.J_SOUND_ID,
				DbInfo.TIMER_TABLE.J_SOUND_TITLE, DbInfo.TIMER_TABLE.J_SOUND_PATH,
				DbInfo.TIMER_TABLE.J_SOUND_STREAM_TYPE, DbInfo.TIMER_TABLE.J_SNOOZE,
				DbInfo.TIMER_TABLE.J_START_SNOOZE, DbInfo.TIMER_TABLE.J_DELTA_TIME,
				DbInfo.TIMER_TABLE.J_DELTA_START_TIME, DbInfo.TIMER_TABLE.J_REPEAT_COUNT,
				DbInfo.TIMER_TABLE.J_IMAGE_URI, DbInfo.TIMER_TABLE.J_TYPE,

				DbInfo.WIDGET_TIMER.J_WIDGET_ID, DbInfo.WIDGET_TIMER.J_TIMER_MODE };
	}

	/**
	 * Implements BaseColumns to get the _ID column name used as the autoincrement key.
	 */
	public static class TIMER_TABLE implements BaseColumns {
		public static final String TABLE = "item";

		public static final String TIME = "time";
		public static final String ICON = "icon";
		public static final String LABEL = "label";
		public static final String IS_REPEAT = "is_repeat";
		public static final String START_TIME = "start_time";
		public static final String SOUND_ID = "sound_id";
		public static final String SOUND_TITLE = "sound_title";
		public static final String SOUND_PATH = "sound_path";
		public static final String SOUND_STREAM_TYPE = "sound_stream_type";
		public static final String SNOOZE = "snooze";
		public static final String START_SNOOZE = "start_snooze";
		public static final String DELTA_TIME = "delta_time";
		public static final String DELTA_START_TIME = "delta_start_time";
		public static final String REPEAT_COUNT = "repeat_count";
		public static final String IMAGE_URI = "image_uri";
		public static final String TYPE = "type";

		/**
		 * Qualifying with the table name keeps joined queries unambiguous, since widget_timer also
		 * has an _id column and shares no other names only by chance.
		 */
		public static final String J_ID = TABLE + "." + BaseColumns._ID;
		public static final String J_TIME = TABLE + "." + TIME;
		public static final String J_ICON = TABLE + "." + ICON;
		public static final String J_LABEL = TABLE + "." + LABEL;
		public static final String J_IS_REPEAT = TABLE + "." + IS_REPEAT;
		public static final String J_START_TIME = TABLE + "." + START_TIME;
		public static final String J_SOUND_ID = TABLE + "." + SOUND_ID;
		public static final String J_SOUND_TITLE = TABLE + "." + SOUND_TITLE;
		public static final String J_SOUND_PATH = TABLE + "." + SOUND_PATH;
		public static final String J_SOUND_STREAM_TYPE = TABLE + "." + SOUND_STREAM_TYPE;
		public static final String J_SNOOZE = TABLE + "." + SNOOZE;
		public static final String J_START_SNOOZE = TABLE + "." + START_SNOOZE;
		public static final String J_DELTA_TIME = TABLE + "." + DELTA_TIME;
		public static final String J_DELTA_START_TIME = TABLE + "." + DELTA_START_TIME;
		public static final String J_REPEAT_COUNT = TABLE + "." + REPEAT_COUNT;
		public static final String J_IMAGE_URI = TABLE + "." + IMAGE_URI;
		public static final String J_TYPE = TABLE + "." + TYPE;

		/**
		 * Column order matches createTable and the first 17 entries of JOIN_TIMER_WIDGET.
		 */
		public static final String[] ALL_COL = { _ID, TIME, ICON, LABEL, IS_REPEAT,
				START_TIME, SOUND_ID, SOUND_TITLE, SOUND_PATH, SOUND_STREAM_TYPE,
				SNOOZE, START_SNOOZE, DELTA_TIME, DELTA_START_TIME, REPEAT_COUNT,
				IMAGE_URI, TYPE };

		/**
		 * _ID is never put, so an insert receives a fresh autoincrement id and an update leaves
		 * the id unchanged. getIcon() must be non-null because toString is called on it. A null
		 * image URI is stored as an empty string, and a missing ringtone as empty strings with
		 * stream type -1.
		 */
		private static ContentValues getContentValues(Timer item) {
			ContentValues values = new ContentValues();
			values.put(ICON, item.getIcon().toString());
			values.put(IS_REPEAT, item.isRepeat() ? 1 : 0);
			values.put(LABEL, item.getLabel());
			values.put(TIME, item.getTime());
			values.put(START_TIME, item.getStartTime());
			values.put(SNOOZE, item.getSnooze());
			values.put(START_SNOOZE, item.getSnoozeStartTime());
			values.put(DELTA_TIME, item.getDeltaTime());
			values.put(DELTA_START_TIME, item.getDeltaStartTime());
			values.put(REPEAT_COUNT, item.getLoopCount());
			values.put(IMAGE_URI, item.getImageUri() == null ? "" : item.getImageUri()
					.toString());
			values.put(TYPE, item.getType());
			if (item.getRingtone() != null) {
				RingtoneInfo rt = item.getRingtone();
				values.put(SOUND_ID, rt.getID());
				values.put(SOUND_PATH, rt.getPath());
				values.put(SOUND_STREAM_TYPE, rt.getStreamType());
				values.put(SOUND_TITLE, rt.getTitle());
			} else {
				values.put(SOUND_ID, "");
				values.put(SOUND_PATH, "");
				values.put(SOUND_STREAM_TYPE, -1);
				values.put(SOUND_TITLE, "");
			}

			return values;
		}

		/**
		 * Builds the statement in the same column order as ALL_COL. IF NOT EXISTS makes a repeated
		 * call harmless.
		 */
		public static void createTable(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE);
			sb.append("(");
			sb.append(_ID + " INTEGER primary key autoincrement" + ",");
			sb.append(TIME + INTEGER + ",");
			sb.append(ICON + TEXT + ",");
			sb.append(LABEL + TEXT + ",");
			sb.append(IS_REPEAT + INTEGER + ",");
			sb.append(START_TIME + INTEGER + ",");
			sb.append(SOUND_ID + INTEGER + ",");
			sb.append(SOUND_TITLE + TEXT + ",");
			sb.append(SOUND_PATH + TEXT + ",");
			sb.append(SOUND_STREAM_TYPE + INTEGER + ",");
			sb.append(SNOOZE + INTEGER + ",");
			sb.append(START_SNOOZE + INTEGER + ",");
			sb.append(DELTA_TIME + INTEGER + ",");
			sb.append(DELTA_START_TIME + INTEGER + ",");
			sb.append(REPEAT_COUNT + INTEGER + ",");
			sb.append(IMAGE_URI + TEXT + ",");
			sb.append(TYPE + INTEGER);
			sb.append(")");

			db.execSQL(sb.toString());
		}

		public static Timer getItem(Cursor cursor) {
			return new Timer(cursor);
		}

		/**
		 * Chooses update or insert by looking up the item's id first. Example: an existing id 12
		 * returns 1, the updated row count. A new timer returns its new row id, or -1 if
		 * SQLiteDatabase.insert fails.
		 */
		public static int insertOrUpdate(SQLiteDatabase db, Timer item) {
			int result = -1;

			if (db == null || item == null)
				return -1;

			if (isExist(db, item)) {
				result = db.update(TABLE, getContentValues(item), _ID + "=?", new String[] { item
						.getID() + "" });
			} else {
				result = (int) db.insert(TABLE, null, getContentValues(item));
			}
			return result;
		}

		/**
		 * Always inserts, and any id already set on item is not written. Inserting a saved timer
		 * therefore creates a second row with a new id.
		 */
		public static int insert(SQLiteDatabase db, Timer item) {
			int result = -1;

			if (db == null || item == null)
				return -1;

			// SQLiteDatabase.insert returns a long row id, or -1 on failure, and it is narrowed to
			// int here.
			result = (int) db.insert(TABLE, null, getContentValues(item));

			return result;
		}

		/**
		 * Returns -1 for a null database or item, -2 for a protected id, otherwise the number of
		 * rows removed. Example: id 9 gives -2, and id 10 deletes that row and returns 1 if it
		 * existed.
		 */
		public static int delete(SQLiteDatabase db, Timer item) {
			int result = -1;

			if (db == null || item == null)
				return -1;

			// items with an id up to 9 are never deleted
			if (item.getID() <= 9) {
				return -2;
			} else {
				result = db.delete(TABLE, _ID + "=?", new String[] { item.getID() + "" });
			}
			return result;
		}

		/**
		 * Deletes only timers of the type whose start_time is below 1, so running ones stay.
		 * Returns the number of rows removed.
		 */
		public static int deleteTimerWithType(SQLiteDatabase db, long type) {
			return db.delete(TABLE, TYPE + "=? AND " + START_TIME + " < 1",
					new String[] { String.valueOf(type) });
		}

		/**
		 * True only when a row with the item's id exists, which decides the update or insert path
		 * in insertOrUpdate.
		 */
		private static boolean isExist(SQLiteDatabase db, Timer item) {
			Cursor cursor = db.query(TABLE, new String[] { _ID }, _ID + "=?",
					new String[] { item.getID() + "" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return true;
					} else {
						return false;
					}
				} finally {
					cursor.close();
				}
			}

			return false;
		}
	}

	/**
	 * Each row links a widget id to a timer type and a display mode. Rows are matched to timers by
	 * type, not by timer id.
	 */
	public static class WIDGET_TIMER implements BaseColumns {
		public static final String TABLE = "widget_timer";

		public static final String WIDGET_ID = "widget_id";
		public static final String TIMER_TYPE = "timer_type";
		public static final String TIMER_MODE = "timer_mode";

		public static final String J_WIDGET_ID = TABLE + "." + WIDGET_ID;
		public static final String J_TIMER_TYPE = TABLE + "." + TIMER_TYPE;
		public static final String J_TIMER_MODE = TABLE + "." + TIMER_MODE;

		public static void createTable(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE);
			sb.append("(");
			sb.append(_ID + " INTEGER AUTO_INCREMENT" + ",");
			sb.append(WIDGET_ID + INTEGER + ",");
			sb.append(TIMER_TYPE + INTEGER + ",");
			sb.append(TIMER_MODE + INTEGER);
			sb.append(")");

			db.execSQL(sb.toString());
		}

		/**
		 * Has no existence check, so inserting the same widget id twice leaves two rows, and both
		 * show up in the join.
		 */
		public static void insert(SQLiteDatabase db, long type, int widgetId, int mode) {
			ContentValues values = getContentValues(widgetId, type, mode);
			db.insert(TABLE, null, values);
		}

		/**
		 * Removes every row with this widget id, matched as a bound string.
		 */
		public static void delete(SQLiteDatabase db, int id) {
			db.delete(TABLE, WIDGET_ID + "=?", new String[] { String.valueOf(id) });
		}

		/**
		 * Returns the type from the first matching row, or -1 when none exists. The id is
		 * concatenated into the SQL as an integer literal.
		 */
		public static long getTimerType(SQLiteDatabase db, int id) {
			Cursor c = db.query(TABLE, new String[] { TIMER_TYPE }, WIDGET_ID + "=" + id, null,
					null, null, null);
			long result = -1;
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						result = c.getLong(0);
					}
				} finally {
					c.close();
				}
			}
			return result;
		}

		private static ContentValues getContentValues(int widgetId, long timerType, int timerMode) {
			ContentValues v = new ContentValues();
			v.put(WIDGET_ID, widgetId);
			v.put(TIMER_TYPE, timerType);
			v.put(TIMER_MODE, timerMode);
			return v;
		}
	}

	/**
	 * Stores settings as text key/value rows. The typed getters and setters convert numbers to and
	 * from strings.
	 */
	public static class APP_SETTINGS implements BaseColumns {
		public static final String TABLE = "app_settings";

		public static final String COL_KEY = "col_key";
		public static final String COL_VALUE = "col_value";

		/**
		 * These strings are the stored key values, so changing one makes previously saved rows
		 * unreachable under the new key.
		 */
		public static final String KEY_THEME_PREFIX = "theme_prefix";
		public static final String KEY_RUN = "_run";
		public static final String KEY_SEC_COUNT = "sec_count";
		public static final String KEY_SERVICE_DEATH_TIME = "serive_death_time";

		public static void createTable(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE);
			sb.append("(");
			sb.append(_ID + " INTEGER AUTO_INCREMENT" + ",");
			sb.append(COL_KEY + TEXT + ",");
			sb.append(COL_VALUE + TEXT);
			sb.append(")");

			db.execSQL(sb.toString());
		}

		/**
		 * Writes the theme value by updating the existing key row, or inserting one when the key
		 * is absent.
		 */
		public static void setThemePkg(SQLiteDatabase db, String pkg) {
			if (isExist(db, KEY_THEME_PREFIX)) {
				db.update(TABLE, getContentValues(KEY_THEME_PREFIX, pkg), COL_KEY + "=?",
						new String[] { KEY_THEME_PREFIX });
			} else {
				db.insert(TABLE, null, getContentValues(KEY_THEME_PREFIX, pkg));
			}
		}

		public static String getThemePrefix(SQLiteDatabase db) {
			return getValue(db, KEY_THEME_PREFIX);
		}

		/**
		 * Returns an empty string when the run count was never stored, which DbHelper.isFirstRun
		 * treats as a first run.
		 */
		public static String getRunTime(SQLiteDatabase db) {
			return getValue(db, KEY_RUN);
		}

		/**
		 * Stores the count as decimal text, updating the existing row or inserting the first one.
		 */
		public static void setRunTimes(SQLiteDatabase db, int times) {
			if (isExist(db, KEY_RUN)) {
				db.update(TABLE, getContentValues(KEY_RUN, times + ""), COL_KEY + "=?",
						new String[] { KEY_RUN });
			} else {
				db.insert(TABLE, null, getContentValues(KEY_RUN, times + ""));
			}
		}

		public static void setSecCount(SQLiteDatabase db, int second) {
			if (isExist(db, KEY_SEC_COUNT)) {
				db.update(TABLE, getContentValues(KEY_SEC_COUNT, second + ""), COL_KEY + "=?",
						new String[] { KEY_SEC_COUNT });
			} else {
				db.insert(TABLE, null, getContentValues(KEY_SEC_COUNT, second + ""));
			}
		}

		public static String getSecCount(SQLiteDatabase db) {
			return getValue(db, KEY_SEC_COUNT);
		}

		public static void setServiceDeathTime(SQLiteDatabase db, long time) {
			if (isExist(db, KEY_SERVICE_DEATH_TIME)) {
				db.update(TABLE, getContentValues(KEY_SERVICE_DEATH_TIME, time + ""), COL_KEY
						+ "=?", new String[] { KEY_SERVICE_DEATH_TIME });
			} else {
				db.insert(TABLE, null, getContentValues(KEY_SERVICE_DEATH_TIME, time + ""));
			}
		}

		public static String getServiceDeathTime(SQLiteDatabase db) {
			return getValue(db, KEY_SERVICE_DEATH_TIME);
		}

		/**
		 * Returns an empty string when no row has the key. If duplicate rows exist, it returns the
		 * value of the first one the query yields.
		 */
		private static String getValue(SQLiteDatabase db, String key) {
			String result = "";
			Cursor c = db.query(TABLE, new String[] { COL_VALUE }, COL_KEY + "=?",
					new String[] { key }, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						result = c.getString(0);
					}
				} finally {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Only the presence of a row matters here. The selected value column is never read.
		 */
		private static boolean isExist(SQLiteDatabase db, String key) {
			Cursor c = db.query(TABLE, new String[] { COL_VALUE }, COL_KEY + "=?",
					new String[] { key }, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						return true;
					}
				} finally {
					c.close();
				}
			}
			return false;
		}

		/**
		 * Builds the key/value pair used by both the insert and update paths of the setters.
		 */
		private static ContentValues getContentValues(String key, String value) {
			ContentValues v = new ContentValues();
			v.put(COL_KEY, key);
			v.put(COL_VALUE, value);
			return v;
		}
	}
}
