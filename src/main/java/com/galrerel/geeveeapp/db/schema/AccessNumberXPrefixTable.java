/*
 * Stores pairs of access-number id and dialing prefix in a two-column table with no _id. onCreate
 * builds the table, and onUpgrade only logs the version change.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class AccessNumberXPrefixTable
{
    public static final String TABLE_NAME     = "accessnumberxprefix";

    public static final String COL_ACCESS_NUMBER_ID = "access_number_id";
    public static final String COL_PREFIX           = "prefix";

    /**
     * Neither column is a key, unique or a foreign key, so nothing in SQL stops the same
     * access-number and prefix pair from being stored twice.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ACCESS_NUMBER_ID + " INTEGER NOT NULL, " +
            COL_PREFIX + " INTEGER NOT NULL )";
    private static final String TABLE_DROP = "DROP TABLE " + TABLE_NAME;


     public static String[] getAllColumnsNames() {
        return new String[]{ COL_ACCESS_NUMBER_ID, COL_PREFIX };
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Logs the version change and alters nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

        Logger.w(AccountTable.class.getName(),
                 "Upgrade for table " + TABLE_NAME + " from version "
                 + oldVersion + " to " + newVersion);

    }
}
