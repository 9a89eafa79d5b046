/*
 * Defines the phones table, whose rows are linked to a contact by user_id, along with the Status
 * and Priority codes used in its status and priority columns.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * User phones table schema
 */
public class PhonesTable {
    public static final String TABLE_NAME = "phones";
    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_NUMBER = "number";
    public static final String COL_NUMBER_PARSED = "number_parsed";
    public static final String COL_STATUS = "status"; /* phoneStatus*/
    public static final String COL_PRIORITY = "priority"; /* phoneType*/
    public static final String COL_IS_VALID = "is_valid";

    /**
     * number_parsed has TEXT affinity, so its default 0 is stored as the text '0'. status and
     * priority both default to 0, which equal IMPORTED and MOBILE.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_NUMBER + " TEXT , "
                    + COL_NUMBER_PARSED + " TEXT DEFAULT 0, "
                    + COL_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_PRIORITY + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_IS_VALID + " BOOL NOT NULL DEFAULT 0)";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from below version 53 empties the table; contacts and emails use the same
        // threshold.
        if (oldVersion < 53) {
            db.execSQL("DELETE FROM " + TABLE_NAME);
        }
    }

    /**
     * DELETED exists only here; EmailsTable.Status stops at VERIFIED.
     */
    public static final class Status {
        public static final int IMPORTED = 0;
        public static final int MODIFIED = 1;
        public static final int VERIFIED = 2;
        public static final int DELETED = 3;
    }

    public static final class Priority {
        public static final int MOBILE = 0;
        public static final int WORK = 1;
        public static final int HOME = 2;
        public static final int UNKNOW = 3;
        public static final int GALREREL = 4;
    }
}
