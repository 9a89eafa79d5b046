/*
 * Defines the call log table and the integer codes stored in its direction, status, type and rate
 * columns. onCreate builds the table, and onUpgrade leaves it untouched at any version. Unlike the
 * account and broadcast tables, it has no column-list helper.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

public class CallTable
{
    public static final String TABLE_NAME = "calls";

    public static final String COL_ID = "_id";
    public static final String COL_DATE = "date";
    public static final String COL_END_DATE = "end_date";
    public static final String COL_PHONE_NUMBER_REGION = "region";
    public static final String COL_PHONE_NUMBER = "phone";
    public static final String COL_DISPLAY_TEXT = "display_text";
    public static final String COL_PHONE_NUMBER_TYPE = "phone_type";
    public static final String COL_CALL_DIRECTION = "call_direction";
    public static final String COL_CALL_STATUS = "status";
    public static final String COL_CALL_NOTE = "notes";
    public static final String COL_CALL_TYPE = "call_type";
    public static final String COL_XMLID = "xmlid";
    public static final String COL_IS_CONFERENCE = "is_conference";
    public static final String COL_CALL_RATE = "rate";

    /**
     * date is a required integer, while end_date defaults to 0 but may still be set to null. BYTE
     * is not a SQLite type name, so those columns get numeric affinity and store the codes as
     * integers. call_type, direction, phone_type, region, phone and display_text have no default
     * and must be given on every insert.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                                               COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                               COL_DATE + " INTEGER NOT NULL, " +
                                               COL_END_DATE + " INTEGER NULL DEFAULT 0, " +
                                               COL_PHONE_NUMBER_REGION + " TEXT NOT NULL, " +
                                               COL_PHONE_NUMBER + " TEXT NOT NULL, " +
                                               COL_PHONE_NUMBER_TYPE + " BYTE NOT NULL, " +
                                               COL_DISPLAY_TEXT + " TEXT NOT NULL, " +
                                               COL_CALL_DIRECTION + " BYTE NOT NULL, " +
                                               COL_CALL_STATUS + " BYTE NOT NULL DEFAULT 0, " +
                                               COL_CALL_NOTE + " TEXT, " +
                                               COL_XMLID + " TEXT, " +
                                               COL_IS_CONFERENCE + " BYTE NOT NULL DEFAULT 0, " +
                                               COL_CALL_RATE + " BYTE NOT NULL DEFAULT 0, " +
                                               COL_CALL_TYPE + " BYTE NOT NULL" +
                                               ")";

    /**
     * Codes stored in COL_CALL_DIRECTION, which has no default.
     */
    public static class CallDirection
    {
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;
    }

    /**
     * Codes stored in COL_CALL_STATUS. NOT_CONNECTED, which is 0, is the column default.
     */
    public static class CallStatus
    {
        public static final int NOT_CONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int ESTABLISHED = 2;
        public static final int CALLING = 3;
        public static final int FAILED = 4;
        public static final int LOST = 5;
        public static final int NO_ANSWER = 6;
        public static final int FINISHED = 7;
        public static final int BUSY = 8;
        public static final int LOST_VIEW = 9;
    }

    /**
     * Codes stored in COL_CALL_TYPE. The column has no default, so each insert must pick one.
     */
    public static class CallType
    {
        public static final int VOIP_AUDIO_CALL = 0;
        public static final int VOIP_VIDEO_CALL = 1;
        public static final int DIRECT_CALL = 2;
        public static final int CALLBACK = 3;
    }

    /**
     * Codes stored in COL_CALL_RATE. They start at 1, so a row whose rate was never set holds the
     * default 0, which matches none of them.
     */
    public static class CallRate
    {
        public static final int GOOD_QUALITY = 1;
        public static final int ONE_WAY_AUDIO = 2;
        public static final int POOR_QUALITY = 3;
        public static final int DID_NOT_CONNECTED = 4;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * No-op for every version pair.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

}
