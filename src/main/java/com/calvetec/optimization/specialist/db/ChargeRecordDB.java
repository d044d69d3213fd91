/*
 * Keeps charging sessions in a private SQLite database, with one row per RecordItem in the record
 * table. create must run before insert or find, because both use the database it opens. find
 * returns one day's rows as RecordItem objects, matched on the date text and ordered by
 * start_time.
 */
package com.calvetec.optimization.specialist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's SQLite store of charging sessions.
 */
public class ChargeRecordDB {
	private static final String DB_NAME = "charge_record.db";
	private static final String TABLE = "record";

	private SQLiteDatabase mDatabase = null;

	/**
	 * Opens the database, creating it and its table on first use.
	 */
	public void create(Context context) {
		mDatabase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets create run on every start without failing once the table exists.
		// SQLite fills _id, and it is never read back.
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " date TEXT, start_time INTEGER, end_time INTEGER, start_level INTEGER, end_level INTEGER)");
	}

	public void insert(RecordItem item) {
		ContentValues values = new ContentValues();
		values.put("date", item.mDate);
		values.put("start_time", item.mStartTime);
		values.put("end_time", item.mEndTime);
		values.put("start_level", item.mStartLevel);
		values.put("end_level", item.mEndLevel);
		mDatabase.insert(TABLE, null, values);
	}

	/**
	 * The records of a yyyy-mm-dd date in start order, or null when it has none.
	 */
	public RecordItem[] find(String date) {
		// The order of this column list fixes the indexes 0 to 3 that the loop below reads.
		Cursor cursor = mDatabase.query(TABLE, new String[] { "start_time", "end_time", "start_level", "end_level" },
				"date = ?", new String[] { date }, null, null, "start_time");
		try {
			// A day with no rows gives null rather than an empty array, so callers must check for
			// null.
			if (cursor.getCount() == 0)
				return null;
			RecordItem[] items = new RecordItem[cursor.getCount()];
			// The cursor starts before the first row, so i runs from 0 to count-1 in step with
			// moveToNext.
			for (int i = 0; cursor.moveToNext(); i++) {
				items[i] = new RecordItem();
				items[i].mDate = date;
				items[i].mStartTime = cursor.getLong(0);
				items[i].mEndTime = cursor.getLong(1);
				items[i].mStartLevel = cursor.getInt(2);
				items[i].mEndLevel = cursor.getInt(3);
			}
			return items;
		} finally {
			// The cursor is closed on the early null return as well.
			cursor.close();
		}
	}
}
