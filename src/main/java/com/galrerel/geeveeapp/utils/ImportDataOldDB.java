/*
 * Reads the stored password and ani from the first row of the my_data table in GalreRel.db, then
 * closes the database, all inside the constructor. Callers use the getters afterwards, and
 * isOldDataPresent tells whether the read succeeded.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrerel.geeveeapp.GalreRelApplication;

public class ImportDataOldDB {

	private static final int DATABASE_VERSION = 32;
	private static final String DATABASE_NAME = "GalreRel.db";

	private static SQLiteDatabase db;
	/**
	 * onCreate and onUpgrade do nothing. Opening a missing file therefore creates an empty
	 * database at version 32, the query then fails, and oldDataPresent stays false.
	 */
	private DatabaseHelper DBHelper = new DatabaseHelper(
			GalreRelApplication.appContext);

	private boolean oldDataPresent;
	private String password;
	private String ani;

	public ImportDataOldDB() {
		db = DBHelper.getWritableDatabase();
		getOldData();
	}

	/**
	 * With no rows, moveToFirst returns false and getString throws. The catch then leaves
	 * oldDataPresent false and password and ani null.
	 */
	private void getOldData() {
		try {
			Cursor mCursor = db
					.query(true,
							"my_data",
							new String[] { "my_pin", "my_ani",
									"my_voip_ani_number", "my_voip_pin",
									"my_voip_end_point", "my_voicemail_pass",
									"my_email", "my_user_name", "my_device_id",
									"my_device_token", "my_device_name",
									"my_password", "my_last_name",
									"my_default_location", "my_geo_location",
									"auris_region_id" }, null, null, null, null,
							null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				password = mCursor.getString(mCursor.getColumnIndex("my_password"));
				ani = mCursor.getString(mCursor.getColumnIndex("my_ani"));
				oldDataPresent = true;
				mCursor.close();
			}

		} catch (Exception e) {
			e.getMessage();

		}
		// Runs on both paths, so the static db is closed once the constructor returns.
		db.close();
	}

	public String getPassword() {
		return password;
	}

	public String getAni() {
		return ani;
	}

	public boolean isOldDataPresent() {
		return oldDataPresent;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
