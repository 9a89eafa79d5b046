/*
 * Links calls to contacts. Each row holds a call id, a contact id and a user id, all integers
 * defaulting to 0, plus an optional display name. onCreate builds the table, and onUpgrade does
 * nothing for any version.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class CallContactsTable
{
    public static final String TABLE_NAME    = "calls_contacts";

    public static final String COL_ID = "_id";
    public static final String COL_ID_CALL = "id_call";
    public static final String COL_ID_CONTACT = "id_contact";
    public static final String COL_USERID_CONTACT = "userid";
    public static final String COL_DISPLAY_NAME = "display_name";

    /**
     * No column is unique or a foreign key, so one call can have several contact rows. A row
     * inserted without ids holds 0 in each id column.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_ID_CALL + " INTEGER NOT NULL DEFAULT 0, " +
            COL_ID_CONTACT + " INTEGER NOT NULL DEFAULT 0, " +
            COL_USERID_CONTACT + " INTEGER NOT NULL DEFAULT 0, " +
            COL_DISPLAY_NAME + " TEXT)";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
