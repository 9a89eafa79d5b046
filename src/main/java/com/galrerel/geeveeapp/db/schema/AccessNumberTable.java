/*
 * Defines the SQLite schema for access-number rows. onCreate runs the create statement,
 * getAllColumnsNames supplies a projection, and onUpgrade only logs the version change.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class AccessNumberTable
{
    public static final String TABLE_NAME = "accessnumber";

    public static final String COL_ID = "_id";
    public static final String COL_ACCESS_NUMBER = "access_number";
    public static final String COL_REGION_NAME = "region_name";
    public static final String COL_COUNTRY = "country";
    public static final String COL_COUNTRY_DEFAUL = "country_default";

    /**
     * IF NOT EXISTS turns a repeat call to onCreate into a no-op on an existing table. SQLite
     * assigns _id itself, the number, region and country must be given on every insert, and the
     * country default flag may be null.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_ACCESS_NUMBER + " INTEGER NOT NULL, " +
            COL_REGION_NAME + " TEXT NOT NULL, " +
            COL_COUNTRY + " TEXT NOT NULL ," +
            COL_COUNTRY_DEFAUL + " INTEGER)";
    private static final String TABLE_DROP = "DROP TABLE " + TABLE_NAME;


     /**
      * Returns a new array on each call, listing the five columns in the same order as the create
      * statement.
      */
     public static String[] getAllColumnsNames() {
        return new String[]{ COL_ID, COL_ACCESS_NUMBER,
                             COL_REGION_NAME, COL_COUNTRY,
                             COL_COUNTRY_DEFAUL};
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Leaves the stored columns and rows as they are for any version pair and only writes a
     * warning.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Logger.w(AccountTable.class.getName(),
                 "Upgrade for table " + TABLE_NAME + " from version "
                 + oldVersion + " to " + newVersion);

    }
}
