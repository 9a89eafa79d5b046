/*
 * Defines the broadcasts table. Each row has a required room id, subject and date; an optional XML
 * id, owner JID and duration; a type from BroadcastType; a status from BroadcastStatus; and counts
 * of total and connected users. onCreate builds the table, and onUpgrade builds it only for
 * databases coming from version 64 or earlier. The nested constant classes supply the integers
 * that the create statement uses as column defaults.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class BroadcastsTable
{
    public static final String TABLE_NAME = "broadcasts";

    public static final String COL_ID = "_id";
    public static final String COL_BROADCAST_XMLID = "broadcast_xml_id";
    public static final String COL_BROADCAST_ROOMID = "broadcast_room_id";
    public static final String COL_BROADCAST_OWNER_JID = "broadcast_owner_jid"; // the jid of admin of the chat room
    public static final String COL_SUBJECT = "subject";
    public static final String COL_BROADCAST_TYPE = "type";
    public static final String COL_DATE = "date";
    public static final String COL_DURATION = "duration";
    public static final String COL_STATUS = "status";
    public static final String COL_TOTAL_USERS = "total_users";
    public static final String COL_CONNECTED_USERS = "connected_users";

    /**
     * type defaults to BroadcastType.INCOMING and status to BroadcastStatus.ENDED, both 0, so a
     * row inserted without either reads as an ended incoming broadcast. Both user counts start at
     * 0. Date and duration are stored as TEXT, not numbers.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_BROADCAST_XMLID + " TEXT, " +
            COL_BROADCAST_ROOMID + " TEXT NOT NULL, " +
            COL_BROADCAST_OWNER_JID + " TEXT, " +
            COL_SUBJECT + " TEXT NOT NULL, " +
            COL_BROADCAST_TYPE + " INTEGER NOT NULL DEFAULT " + BroadcastType.INCOMING + ", " +
            COL_DATE + " TEXT NOT NULL, " +
            COL_DURATION + " TEXT, " +
            COL_STATUS + " INTEGER NOT NULL DEFAULT " + BroadcastStatus.ENDED + ", " +
            COL_TOTAL_USERS + " INTEGER NOT NULL DEFAULT 0, " +
            COL_CONNECTED_USERS + " INTEGER NOT NULL DEFAULT 0 )";


    /**
     * Eleven names, in create-statement order.
     */
    public static String[] getAllColumnsNames() {
        return new String[]{
            COL_ID,
            COL_BROADCAST_XMLID,
            COL_BROADCAST_ROOMID,
            COL_BROADCAST_OWNER_JID,
            COL_SUBJECT,
            COL_BROADCAST_TYPE,
            COL_DATE,
            COL_DURATION,
            COL_STATUS,
            COL_TOTAL_USERS,
            COL_CONNECTED_USERS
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

        // Runs the create statement only when the stored version is 64 or below. IF NOT EXISTS
        // keeps it from failing on an existing table.
        if(oldVersion <= 64)
        {
            database.execSQL(TABLE_CREATE);
        }
    }

    /**
     * Codes stored in COL_BROADCAST_TYPE. INCOMING is the column default.
     */
    public class BroadcastType
    {
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;
    }

    /**
     * Codes stored in COL_STATUS. ENDED is the column default.
     */
    public class BroadcastStatus
    {
        public static final int ENDED = 0;
        public static final int INVITED = 1;
        public static final int LIVE = 2;
        public static final int PAUSED = 3;
    }
}
