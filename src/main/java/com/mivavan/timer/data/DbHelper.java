/*
 * Gives the rest of the app one shared access point to a single SQLite database holding timers,
 * widget-to-timer links and key/value app settings. getInstance lazily builds the one instance,
 * and its constructor opens a writable database that every method then uses. Each read builds a
 * cursor over the item table or its inner join with widget_timer and turns rows into Timer objects
 * via DbInfo.TIMER_TABLE.getItem. Any exception is printed and swallowed, and the cursor is closed
 * in a finally block. Writes go to the static helpers in DbInfo. Settings reads go through an
 * in-memory map that caches the first value read per key, and the setters update both the map and
 * the table.
 */
package com.mivavan.timer.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivavan.timer.model.Timer;

import java.util.ArrayList;
import java.util.HashMap;

public class DbHelper {
	/**
	 * Writable database opened once in the constructor and shared by every query and write below.
	 */
	private SQLiteDatabase mDb;
	private static DbHelper mInstance = null;

	/**
	 * The class lock makes concurrent first calls build only one instance. Only the first call's
	 * Context is used to open the database, and later arguments are ignored.
	 */
	public static DbHelper getInstance(Context c) {
		synchronized (DbHelper.class) {
			if (mInstance == null) {
				mInstance = new DbHelper(c);
			}
		}
		return mInstance;
	}

	/**
	 * getWritableDatabase runs DbOpener.onCreate when the database does not exist yet, so the
	 * tables are in place before any method runs.
	 */
	protected DbHelper(Context context) {
		DbOpener opener = new DbOpener(context);
		mDb = opener.getWritableDatabase();
	}

	/**
	 * Cache of app_settings values keyed by the APP_SETTINGS key strings. Getters fill an entry on
	 * first read and setters overwrite it, so a repeated read hits the map, not the database.
	 */
	private HashMap<String, String> mAppSettings = new HashMap<String, String>();

	/**
	 * Looks up one timer by _id with a bound argument. Returns null when no row matches or when
	 * building the Timer throws.
	 */
	public Timer getTimer(int id) {
		Timer timer = null;

		Cursor cursor = mDb.query(DbInfo.TIMER_TABLE.TABLE,
				DbInfo.TIMER_TABLE.ALL_COL, DbInfo.TIMER_TABLE._ID + "=?",
				new String[] { "" + id }, null, null, DbInfo.TIMER_TABLE._ID
						+ " ASC");

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					timer = DbInfo.TIMER_TABLE.getItem(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return timer;
	}

	/**
	 * Returns the lowest-id timer of the given type whose start_time is below 1, meaning 0 or
	 * negative. Example: rows (id 5, start 0) and (id 8, start 0) of type 3 give id 5.
	 */
	public Timer getTimerHasType(long type) {
		Timer timer = null;

		Cursor cursor = mDb.query(DbInfo.TIMER_TABLE.TABLE,
				DbInfo.TIMER_TABLE.ALL_COL, DbInfo.TIMER_TABLE.TYPE + "=? AND "
						+ DbInfo.TIMER_TABLE.START_TIME + " < 1",
				new String[] { "" + type }, null, null, DbInfo.TIMER_TABLE._ID
						+ " ASC");

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					timer = DbInfo.TIMER_TABLE.getItem(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return timer;
	}

	/**
	 * Because of the inner join on type, a timer appears once for each widget row linked to its
	 * type. A type linked to widgets 11 and 12 therefore yields two Timer objects, each with its
	 * own widget id.
	 */
	public ArrayList<Timer> getAllNonRunningTimersAttachedToWidgets() {
		ArrayList<Timer> list = new ArrayList<Timer>();
		Timer timer = null;
		Cursor cursor = mDb.query(DbInfo.DATABASE.TIMER_JOIN_WIDGET,
				DbInfo.DATABASE.JOIN_TIMER_WIDGET, DbInfo.TIMER_TABLE.J_START_TIME
						+ " < 1 AND " + DbInfo.WIDGET_TIMER.J_WIDGET_ID + " > 0", null,
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						timer = DbInfo.TIMER_TABLE.getItem(cursor);
						// columns 17 and 18 are widget_id and timer_mode of the joined table
						timer.setWidgetId(cursor.getInt(17));
						timer.setGraphicMode(cursor.getInt(18));
						list.add(timer);
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * The type is concatenated into the SQL as a number rather than bound. The query has no ORDER
	 * BY, so the first match is not fixed when several widgets or timers qualify. Returns null
	 * when none match.
	 */
	public Timer getTimerAttachedToWidgetHasType(long type) {
		Timer timer = null;

		Cursor cursor = mDb.query(DbInfo.DATABASE.TIMER_JOIN_WIDGET,
				DbInfo.DATABASE.JOIN_TIMER_WIDGET,
				DbInfo.TIMER_TABLE.J_START_TIME + " < 1 AND " + DbInfo.TIMER_TABLE.J_TYPE + " = "
						+ type + " AND " + DbInfo.WIDGET_TIMER.J_WIDGET_ID + " > 0", null, null,
				null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					timer = DbInfo.TIMER_TABLE.getItem(cursor);
					timer.setWidgetId(cursor.getInt(17));
					timer.setGraphicMode(cursor.getInt(18));
					return timer;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Every timer, ordered by id. Returns an empty list for an empty table, and keeps rows read
	 * before any exception.
	 */
	public ArrayList<Timer> getAllItems() {
		ArrayList<Timer> list = new ArrayList<Timer>();
		Timer timer = null;
		Cursor cursor = mDb.query(DbInfo.TIMER_TABLE.TABLE,
				DbInfo.TIMER_TABLE.ALL_COL, null, null, null, null,
				DbInfo.TIMER_TABLE._ID + " ASC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						timer = DbInfo.TIMER_TABLE.getItem(cursor);
						list.add(timer);
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * In these queries start_time > 0 marks a running timer, the complement of the < 1 test used
	 * for stopped ones.
	 */
	public ArrayList<Timer> getRunningTimersOfSameType(long type) {
		ArrayList<Timer> list = new ArrayList<Timer>();
		Timer timer = null;
		Cursor cursor = mDb.query(DbInfo.TIMER_TABLE.TABLE,
				DbInfo.TIMER_TABLE.ALL_COL, DbInfo.TIMER_TABLE.TYPE + "=" + type
						+ " AND " + DbInfo.TIMER_TABLE.START_TIME + " > 0", null, null,
				null, DbInfo.TIMER_TABLE._ID + " ASC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						timer = DbInfo.TIMER_TABLE.getItem(cursor);
						list.add(timer);
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns null, not an empty array, when no widget rows exist. The array is sized from
	 * getCount, so it has one slot per row.
	 */
	public int[] getAllWidgetIds() {
		Cursor cursor = mDb.query(DbInfo.WIDGET_TIMER.TABLE,
				new String[] { DbInfo.WIDGET_TIMER.WIDGET_ID }, null, null, null,
				null, null);
		int[] array = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					array = new int[cursor.getCount()];
					int i = 0;
					do {
						array[i++] = cursor.getInt(0);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return array;
	}

	/**
	 * Unlike the non-running variant, this does not require widget_id > 0, so any linked row is
	 * returned.
	 */
	public ArrayList<Timer> getAllRunningTimersWithWidgetId() {
		ArrayList<Timer> list = new ArrayList<Timer>();
		Timer item = null;
		Cursor c = mDb.query(DbInfo.DATABASE.TIMER_JOIN_WIDGET,
				DbInfo.DATABASE.JOIN_TIMER_WIDGET, DbInfo.TIMER_TABLE.J_START_TIME + " > 0",
				null, null, null, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						item = DbInfo.TIMER_TABLE.getItem(c);
						item.setWidgetId(c.getInt(17));
						item.setGraphicMode(c.getInt(18));
						list.add(item);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		return list;
	}

	/**
	 * Same running filter as getRunningTimersOfSameType, but across all types and with no
	 * ordering.
	 */
	public ArrayList<Timer> getAllItemsRunning() {
		ArrayList<Timer> list = new ArrayList<Timer>();
		Timer item = null;
		Cursor c = mDb.query(DbInfo.TIMER_TABLE.TABLE, DbInfo.TIMER_TABLE.ALL_COL,
				DbInfo.TIMER_TABLE.START_TIME + " > ?", new String[] { "0" }, null, null, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						item = DbInfo.TIMER_TABLE.getItem(c);
						list.add(item);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		return list;
	}

	/**
	 * A null timer returns -1 without touching the database. Otherwise returns the updated row
	 * count or the new row id.
	 */
	public int insertOrUpdateItem(Timer timer) {
		if (timer == null)
			return -1;

		return DbInfo.TIMER_TABLE.insertOrUpdate(mDb, timer);
	}

	public int insert(Timer timer) {
		return DbInfo.TIMER_TABLE.insert(mDb, timer);
	}

	/**
	 * Returns -2 without deleting for ids up to 9.
	 */
	public int deleteItem(Timer timer) {
		return DbInfo.TIMER_TABLE.delete(mDb, timer);
	}

	/**
	 * Deletes only timers of that type that have not been started.
	 */
	public int deleteItemHasType(long type) {
		return DbInfo.TIMER_TABLE.deleteTimerWithType(mDb, type);
	}

	/**
	 * Argument order differs from DbInfo.WIDGET_TIMER.insert, which takes the type before the
	 * widget id. Each call adds a new row even if the widget id is already stored.
	 */
	public void insertWidgetId(int id, long type, int mode) {
		DbInfo.WIDGET_TIMER.insert(mDb, type, id, mode);
	}

	/**
	 * Removes every link row for this widget id.
	 */
	public void deleteWidgetId(int id) {
		DbInfo.WIDGET_TIMER.delete(mDb, id);
	}

	/**
	 * Returns -1 when the widget has no link row.
	 */
	public long getWidgetTimerType(int id) {
		return DbInfo.WIDGET_TIMER.getTimerType(mDb, id);
	}

	/**
	 * A missing row reads as an empty string, and that value is cached, so the method keeps
	 * returning true without querying again until setRunTimes stores a value.
	 */
	public boolean isFirstRun() {
		String result = mAppSettings.get(DbInfo.APP_SETTINGS.KEY_RUN);
		if (result == null) {
			result = DbInfo.APP_SETTINGS.getRunTime(mDb);

			mAppSettings.put(DbInfo.APP_SETTINGS.KEY_RUN, result);
		}

		return TextUtils.isEmpty(result);
	}

	/**
	 * Any stored count, including 0 stored as "0", is a non-empty string, so isFirstRun returns
	 * false from then on.
	 */
	public void setRunTimes(int times) {
		mAppSettings.put(DbInfo.APP_SETTINGS.KEY_RUN, times + "");
		DbInfo.APP_SETTINGS.setRunTimes(mDb, times);
	}

	public void setSecCount(int times) {
		mAppSettings.put(DbInfo.APP_SETTINGS.KEY_SEC_COUNT, times + "");
		DbInfo.APP_SETTINGS.setSecCount(mDb, times);
	}

	/**
	 * setSecCount must be called before the first read: with no row, getValue yields an empty
	 * string and Integer.parseInt throws NumberFormatException.
	 */
	public int getSecCount() {
		String result = mAppSettings.get(DbInfo.APP_SETTINGS.KEY_SEC_COUNT);
		if (result == null) {
			result = DbInfo.APP_SETTINGS.getSecCount(mDb);

			mAppSettings.put(DbInfo.APP_SETTINGS.KEY_SEC_COUNT, result);
		}

		return Integer.parseInt(result);
	}
	
	/**
	 * The value is stored as decimal text and parsed back by getServiceDeathTime.
	 */
	public void setServiceDeathTime(long time) {
		mAppSettings.put(DbInfo.APP_SETTINGS.KEY_SERVICE_DEATH_TIME, time + "");
		DbInfo.APP_SETTINGS.setServiceDeathTime(mDb, time);
	}
	
	/**
	 * With no stored row the cached empty string makes Long.parseLong throw NumberFormatException,
	 * so a value must be set first.
	 */
	public long getServiceDeathTime() {
		String result = mAppSettings.get(DbInfo.APP_SETTINGS.KEY_SERVICE_DEATH_TIME);
		if (result == null) {
			result = DbInfo.APP_SETTINGS.getServiceDeathTime(mDb);
			mAppSettings.put(DbInfo.APP_SETTINGS.KEY_SERVICE_DEATH_TIME, result);
		}

		return Long.parseLong(result);
	}

	/**
	 * onCreate creates all three tables when the database file is first made. onUpgrade is empty,
	 * so raising DATABASE.VERSION leaves existing tables unchanged.
	 */
	private class DbOpener extends SQLiteOpenHelper {

		public DbOpener(Context context) {
			super(context, DbInfo.DATABASE.NAME, null, DbInfo.DATABASE.VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			DbInfo.TIMER_TABLE.createTable(db);
			DbInfo.APP_SETTINGS.createTable(db);
			DbInfo.WIDGET_TIMER.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

}
