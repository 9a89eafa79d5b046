/*
 * Stores chat room members, one row per user in a room, and provides two INNER JOIN fragments that
 * attach each member row to contacts and contacts_profile rows by user_id. onCreate builds the
 * table, and onUpgrade does nothing.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class ChatContactsTable
{
    public static final String TABLE_NAME = "chat_contacts";

    public static final String COL_ID = "_id";
    public static final String COL_ROOM_ID = "room_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_IMAGE_URI = "image_uri";

    /**
     * user_id defaults to 0, while room_id, the display name and the image uri may be null.
     */
    private final static String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            // COL_ID, primary key, autoincrement automatically for sqlite
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_ROOM_ID + " TEXT, " +
            COL_USER_ID + " INTEGER NOT NULL DEFAULT 0, " +
            COL_DISPLAY_NAME + " TEXT, " +
            COL_IMAGE_URI + " TEXT  )";

    // join table strings
    public final static String SQL_JOIN_CONTACTS_TABLE = " INNER JOIN contacts" +
                                                         " ON " + ChatContactsTable.TABLE_NAME + "." + ChatContactsTable.COL_USER_ID +
                                                         " = contacts.user_id";
    /**
     * Both fragments begin with a space and qualify user_id with this table's name, so they can be
     * appended directly after a FROM clause naming chat_contacts. Being inner joins, they drop
     * member rows whose user_id has no match, such as a row left at the default 0 when no contact
     * has that id.
     */
    public final static String SQL_JOIN_PROFILES_TABLE = " INNER JOIN contacts_profile" +
                                                         " ON " + ChatContactsTable.TABLE_NAME + "." + ChatContactsTable.COL_USER_ID +
                                                         " = contacts_profile.user_id";

    /*
     * Creates the chat contacts table in the database
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // no upgrades so far
    }
}
