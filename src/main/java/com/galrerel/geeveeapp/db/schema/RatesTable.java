/*
 * Describes the phone_rates SQLite table: the column-name constants used in queries, its CREATE
 * statement and the hooks for creating and upgrading the database. onCreate builds the table on a
 * fresh database, and onUpgrade adds it to older ones.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class RatesTable {

    public static final String TABLE_NAME = "phone_rates";

    public static final String COL_ID = "_id";
    public static final String COL_ANI = "ani";
    public static final String COL_COUNTRY_ISO_CODE = "iso_code";
    public static final String COL_REGION_NAME = "region_name";
    public static final String COL_RATE = "rate";
    public static final String COL_CURRENCY = "currency";
    public static final String COL_EXPIRE = "expires";

    /**
     * This is a plain CREATE TABLE without IF NOT EXISTS, so running it on a database that already
     * has the table makes execSQL throw. That is why onUpgrade runs it only for old versions.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ANI + " INTEGER, "
            + COL_COUNTRY_ISO_CODE + " TEXT, "
            + COL_REGION_NAME + " TEXT, "
            + COL_RATE + " TEXT, "
            + COL_CURRENCY + " TEXT, "
            + COL_EXPIRE + " TEXT )";

    /**
     * Returns the columns in the same order as the CREATE statement, so index 0 of a full
     * projection is _id.
     */
    public static String[] getAllColumnsNames() {

        return new String[]{COL_ID, COL_ANI, COL_COUNTRY_ISO_CODE, COL_REGION_NAME, COL_RATE, COL_CURRENCY, COL_EXPIRE};
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.w(ChatMessagesTable.class.getName(),
                "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        if (oldVersion <= 67) {
            db.execSQL(TABLE_CREATE);
        }
    }
}
