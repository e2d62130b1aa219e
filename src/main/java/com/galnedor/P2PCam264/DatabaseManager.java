/*
 * Keeps saved cameras in one SQLite table in device.db. onCreate builds the table the first time
 * the helper opens the file, addDevice inserts one camera's settings, isNewDevice looks a UID up
 * before an insert, and queryDevices hands every row to a caller that must close the cursor.
 */
package com.galnedor.P2PCam264;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved cameras, one row a camera.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "device.db";
	private static final int DB_VERSION = 1;
	public static final String TABLE_DEVICE = "device";

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rows are read back by column name (MainActivity uses getColumnIndexOrThrow), so renaming
		// a column here needs the same change where rows are read.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, "
				+ "view_acc TEXT, view_pwd TEXT, "
				+ "event_notification INTEGER, camera_channel INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long addDevice(String nickname, String uid, String devName, String devPwd,
			String viewAccount, String viewPassword, int eventNotification, int channel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", nickname);
		values.put("dev_uid", uid);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAccount);
		values.put("view_pwd", viewPassword);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", channel);
		// Returns the new row's _id, or -1 when the insert fails. The table has no unique UID
		// column, so a repeated UID is stored again unless isNewDevice is checked first.
		return getWritableDatabase().insert(TABLE_DEVICE, null, values);
	}

	// 数据库中没有该UID时返回true
	public boolean isNewDevice(String uid) {
		Cursor cursor = getReadableDatabase().query(TABLE_DEVICE, new String[] { "_id" },
				"dev_uid = ?", new String[] { uid }, null, null, null);
		try {
			return cursor.getCount() == 0;
		} finally {
			cursor.close();
		}
	}

	/** Every saved camera, in the order they were added. */
	public Cursor queryDevices() {
		// Ordering by the AUTOINCREMENT _id returns cameras in insertion order; the caller owns
		// the cursor.
		return getReadableDatabase().query(TABLE_DEVICE, null, null, null, null, null, "_id");
	}
}
