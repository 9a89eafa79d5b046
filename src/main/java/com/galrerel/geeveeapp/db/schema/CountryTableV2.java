/*
 * Defines the country_v2 table, which onCreate creates on a new database and onUpgrade creates
 * when upgrading from version 67 or below, where IF NOT EXISTS makes a repeat call harmless. Also
 * holds a join fragment to an accessnumber table.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class CountryTableV2 {

    public static final String TABLE_NAME = "country_v2";
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "country_name";
    public static final String COL_ISO_CODE = "country_iso_code";
    public static final String COL_PHONE_CODE = "phone_country_code";


    /**
     * SQLite gives NVARCHAR and VARCHAR columns TEXT affinity and does not enforce the declared
     * lengths.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_NAME + " NVARCHAR(40), "
                    + COL_ISO_CODE + " VARCHAR(3), "
                    + COL_PHONE_CODE + " VARCHAR(5)"
                    + ")";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 67) {
            db.execSQL(TABLE_CREATE);
        }
    }

    /**
     * The LEFT JOIN keeps countries that have no access number row. The column names are
     * unqualified, so country must exist in only one of the joined tables.
     */
    public static String SQL_LEFT_JOIN_ACCESS_NUMBERS =
            " LEFT JOIN accessnumber ON " + CountryTableV2.COL_ISO_CODE + "=country";
}
