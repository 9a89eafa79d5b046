/*
 * Defines the emails table, whose rows are linked to a contact by user_id and carry a status code
 * from Status.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Emails table schema
 */
public class EmailsTable {
    public static final String TABLE_NAME = "emails";
    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_EMAIL = "email";
    public static final String COL_STATUS = "status"; /* emailStatus*/

    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_EMAIL + " TEXT , "
                    + COL_STATUS + " INTEGER NOT NULL DEFAULT 0"
                    + ")";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from below version 53 empties the table but keeps its schema.
        if (oldVersion < 53) {
            db.execSQL("DELETE FROM " + TABLE_NAME);
        }
    }

    /**
     * Codes stored in the status column; its default 0 equals IMPORTED.
     */
    public static final class Status {
        public static final int IMPORTED = 0;
        public static final int MODIFIED = 1;
        public static final int VERIFIED = 2;
    }
}
