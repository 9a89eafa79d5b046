/*
 * Defines the event_messages table and lists its column names, in creation order, for use as a
 * query projection. onCreate builds the table on a new database, and onUpgrade builds it when
 * upgrading from version 66 or below.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

/**
 * Event messages table schema
 */
public class EventsTable {

    public static final String TABLE_NAME = "event_messages";

    public static final String COL_ID = "_id";
    public static final String COL_XMLID = "xml_id";
    public static final String COL_TO_JID = "to_jid";
    public static final String COL_MESSAGE_TYPE = "message_type";
    public static final String COL_BODY = "body";
    public static final String COL_EXTENSION_CLASS = "extension_class";
    public static final String COL_EXTENSION_XML = "extension_xml";
    public static final String COL_STATUS = "status";
    public static final String COL_DATE = "date";

    /**
     * Without IF NOT EXISTS this statement throws if the table already exists, so it must run only
     * once per database. xml_id is UNIQUE, so a second row with the same non-null xml_id is
     * rejected, while SQLite allows any number of NULLs.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_XMLID + " TEXT UNIQUE, "
                    + COL_TO_JID + " TEXT NOT NULL, "
                    + COL_MESSAGE_TYPE + " TEXT NOT NULL DEFAULT 'chat',"
                    + COL_BODY + " TEXT, "
                    + COL_EXTENSION_CLASS + " TEXT, "
                    + COL_EXTENSION_XML + " TEXT, "
                    + COL_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_DATE + " INTEGER"
                    + ")";

    /**
     * Builds a new array on every call, so a caller may change the returned array freely.
     */
    public static String[] getAllColumnsNames() {
        return new String[]{
                COL_ID,
                COL_XMLID,
                COL_TO_JID,
                COL_MESSAGE_TYPE,
                COL_BODY,
                COL_EXTENSION_CLASS,
                COL_EXTENSION_XML,
                COL_STATUS,
                COL_DATE
        };
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(ChatMessagesTable.class.getName(), "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
        if (oldVersion <= 66 ) {
            db.execSQL(TABLE_CREATE);
        }
    }
}
