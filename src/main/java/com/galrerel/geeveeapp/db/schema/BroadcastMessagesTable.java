/*
 * Defines the broadcast message rows: an autoincrement _id, the broadcast id and room id, the
 * sender's user id, name and image, the message text, and integer status and type. onCreate builds
 * the table for a new database. onUpgrade builds it when upgrading from version 64 or earlier, so
 * both paths end with the same table.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class BroadcastMessagesTable
{
    public static final String TABLE_NAME = "broadcast_messages";

    public static final String COL_ID = "_id";
    public static final String COL_BROADCAST_ID = "broadcast_id";
    public static final String COL_BROADCAST_ROOM_ID = "broadcast_room_id";
    public static final String COL_USER = "user_id";
    public static final String COL_DISPLAY_NAME = "name";
    public static final String COL_IMAGE_URI = "image";
    public static final String COL_MESSAGE = "message";
    public static final String COL_STATUS = "status";
    public static final String COL_TYPE = "type";

    /**
     * Only status and type are NOT NULL, and both default to 0. Every other column apart from _id
     * may be left null on insert.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_BROADCAST_ID + " INTEGER, " +
            COL_BROADCAST_ROOM_ID + " TEXT, " +
            COL_USER + " TEXT, " +
            COL_DISPLAY_NAME + " TEXT, " +
            COL_IMAGE_URI + " TEXT, " +
            COL_MESSAGE + " TEXT, " +
            COL_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
            COL_TYPE + " INTEGER NOT NULL DEFAULT 0 )";


    /**
     * Nine names, in the same order as the create statement.
     */
    public static String[] getAllColumnsNames() {
        return new String[]{
            COL_ID,
            COL_BROADCAST_ID,
            COL_BROADCAST_ROOM_ID,
            COL_USER,
            COL_DISPLAY_NAME,
            COL_IMAGE_URI,
            COL_MESSAGE,
            COL_STATUS,
            COL_TYPE
        };
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Logger.w(ChatMessagesTable.class.getName(),
                "Upgrade for table " + TABLE_NAME + " from version "
                + oldVersion + " to " + newVersion);
        // Only an upgrade starting at version 64 or below runs the create statement. For example,
        // 60 to 70 creates the table, while 65 to 70 skips this step. IF NOT EXISTS keeps the
        // statement from failing if the table is already present.
        if(oldVersion <= 64)
        {
            database.execSQL(TABLE_CREATE);
        }

    }

}
