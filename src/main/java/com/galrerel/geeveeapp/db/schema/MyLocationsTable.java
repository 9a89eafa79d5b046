/*
 * Defines the my_locations table and seeds it with one placeholder row when it is created;
 * onUpgrade makes no change for any version.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * My locations table schema
 */

public class MyLocationsTable {

    public static final String TABLE_NAME = "my_locations";
    public static final String COL_ID = "_id";
    public static final String COL_ID_LOCATIONS = "id_locations";
    public static final String COL_REGION_NAME = "regionname";
    public static final String COL_ACCESS_NUMBER = "accessnumber";
    public static final String COL_COUNTRY_CODE = "countrycode";
    public static final String COL_PHONE_COUNTRY_CODE = "phonecountrycode";

    /**
     * SQLite gives int(11) INTEGER affinity and ignores the width; every column except _id is NOT
     * NULL.
     */
    private static final String TABLE_CREATE = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ID_LOCATIONS + " int(11) NOT NULL, "
            + COL_REGION_NAME + " text NOT NULL, "
            + COL_ACCESS_NUMBER + " text NOT NULL, "
            + COL_COUNTRY_CODE + " text NOT NULL, "
            + COL_PHONE_COUNTRY_CODE + " text NOT NULL)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        // Must follow the CREATE. The seed row uses 0 and empty strings so it passes every NOT
        // NULL check. Each onCreate call adds another such row, since no column but _id is unique.
        db.execSQL(TABLE_INSERT);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static final String TABLE_INSERT = "INSERT INTO " + TABLE_NAME
            + " ( "
            + COL_ID_LOCATIONS + "," + COL_REGION_NAME + "," + COL_ACCESS_NUMBER + ","
            + COL_COUNTRY_CODE +"," + COL_PHONE_COUNTRY_CODE+ ")"
            + " VALUES (0, '', '', '', '')";


}
