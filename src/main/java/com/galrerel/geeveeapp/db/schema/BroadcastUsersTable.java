/*
 * Defines the participant rows of a broadcast. Each row ties a user or a room, marked by isroom,
 * to a broadcast through a numeric id and a room id, along with a name, its abbreviation, an image
 * and a connection status whose codes are in UserStatus. onCreate builds the table. onUpgrade
 * creates it for databases from version 64 or earlier, then, for version 67 or earlier, adds the
 * room-id column and empties both this table and the broadcasts table.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class BroadcastUsersTable
{
    public static final String TABLE_NAME = "broadcasts_users";

    public static final String COL_ID = "_id";
    public static final String COL_BROADCAST_ID = "broadcast_id";
    public static final String COL_BROADCAST_ROOM_ID = "broadcast_room_id";
    public static final String COL_DISPLAY_NAME = "name";
    public static final String COL_DISPLAY_NAME_ABR = "name_abr";
    public static final String COL_STATUS = "status";
    public static final String COL_IMAGE_URI = "imageuri";
    public static final String COL_USER_OR_ROOM = "user_id";
    public static final String COL_IS_GROUP = "isroom";

    /**
     * status defaults to 0, which is UserStatus.DISCONNECTED, and isroom defaults to 0.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_BROADCAST_ID + " INTEGER, " +
            COL_BROADCAST_ROOM_ID + " TEXT, " +
            COL_DISPLAY_NAME + " TEXT, " +
            COL_DISPLAY_NAME_ABR + " TEXT, " +
            COL_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
            COL_IMAGE_URI + " TEXT, " +
            COL_USER_OR_ROOM + " TEXT, " +
            COL_IS_GROUP + " INTEGER NOT NULL DEFAULT 0 )";

    /**
     * Holds the same nine columns as the create statement, but puts the image column before
     * status. Positions here therefore differ from the table's own column order.
     */
    public static String[] getAllColumnsNames() {
        return new String[]{
            COL_ID,
            COL_BROADCAST_ID,
            COL_BROADCAST_ROOM_ID,
            COL_DISPLAY_NAME,
            COL_DISPLAY_NAME_ABR,
            COL_IMAGE_URI,
            COL_STATUS,
            COL_USER_OR_ROOM,
            COL_IS_GROUP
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

        if(oldVersion <= 64)
        {
            database.execSQL(TABLE_CREATE);
        }

        // The three statements run in order inside one try. An exception from any of them skips
        // the statements after it and is only printed, so the upgrade carries on.
        if(oldVersion <= 67)
        {
            try
            {
                String addColumn = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_BROADCAST_ROOM_ID + " TEXT";
                database.execSQL(addColumn);

                // Deletes every row of the broadcasts table, the one BroadcastsTable defines,
                // before emptying this table as well.
                String clearTable = "DELETE FROM broadcasts";
                database.execSQL(clearTable);

                String clearTable2 = "DELETE FROM " + TABLE_NAME;
                database.execSQL(clearTable2);

            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
         }
    }

    /**
     * Codes stored in COL_STATUS. DISCONNECTED matches the column default of 0.
     */
    public class UserStatus
    {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 1;
    }
}
