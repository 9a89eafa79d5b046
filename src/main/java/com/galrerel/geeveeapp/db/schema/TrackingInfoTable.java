/*
 * Defines the tracking_info SQLite table of per-date counters and creates it both on fresh
 * installs and on every upgrade.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class TrackingInfoTable {
    public static final String TABLE_NAME = "tracking_info";
    public static final String COL_ID = "_id";
    public static final String COL_DATE = "date";
    public static final String COL_PROFILE_PER_DAY = "profile_per_day";
    public static final String COL_OWN_PROFILE_PER_DAY = "own_profile_per_day";
    public static final String COL_CELULAR_DIRECT_PER_DAY = "celular_direct_per_day";
    public static final String COL_NUMBER_OF_ADDRESSBOOK_CONTACTS = "number_of_addressbook_contacts";
    public static final String COL_NUMBER_OF_GALREREL_CONTACTS = "number_of_galrerel_contacts";

    /**
     * IF NOT EXISTS makes this statement safe to repeat, which is what lets onUpgrade run it
     * unconditionally. Every counter column is NOT NULL DEFAULT 0, so an insert that sets only the
     * date yields a row of zeros.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT,"
            + COL_DATE + " TEXT ,"
            + COL_PROFILE_PER_DAY + " INTEGER NOT NULL DEFAULT 0,"
            + COL_OWN_PROFILE_PER_DAY + " INTEGER NOT NULL DEFAULT 0,"
            + COL_CELULAR_DIRECT_PER_DAY + " INTEGER NOT NULL DEFAULT 0,"
            + COL_NUMBER_OF_ADDRESSBOOK_CONTACTS + " INTEGER NOT NULL DEFAULT 0,"
            + COL_NUMBER_OF_GALREREL_CONTACTS + " INTEGER NOT NULL DEFAULT 0 "
            +" ) ";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Runs for any pair of old and new versions: an existing table and its rows are kept, and a
     * missing table is created.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TABLE_CREATE);
    }
}
