/*
 * Defines the privacysettings table, a set of BOOL privacy and notification preferences plus one
 * text field, with no key column. onCreate builds the table, and getAllColumnsNames supplies a
 * projection that lists every column. onUpgrade only logs the version pair, so existing databases
 * keep their table unchanged across upgrades.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

/**
 * User privacy settings table schema
 */
public class PrivacySettingsTable {

    public static final String TABLE_NAME = "privacysettings";

    public static final String COL_FIND_ME_BY_NAME = "find_me_by_name";
    public static final String COL_FIND_ME_BY_PHONE_NUMBER = "find_me_by_phone_number";
    public static final String COL_FIND_ME_BY_EMAIL = "find_me_by_email";
    public static final String COL_CHAT_SHOW_READ_RECEIPT = "chat_show_read_receipt";
    public static final String COL_CHAT_SHOW_ME_WHEN_ONLINE = "chat_show_me_when_online";
    public static final String COL_LOCATION_SHOW = "location_show";
    public static final String COL_PROFILE_SHOW_MUTUAL_FRIENDS = "profile_show_mutual_friends";
    public static final String COL_PROFILE_SHOW_HOMETOWN = "profile_show_hometown";
    public static final String COL_PROFILE_SHOW_GENDER = "profile_show_gender";
    public static final String COL_PROFILE_SHOW_EXTENDED = "profile_show_extended";
    public static final String COL_DOB_SHOW_YEAR = "dob_show_year";
    public static final String COL_ALLOW_PUSH_NOTIFICATIONS = "allow_push_notifications";
    public static final String COL_ALLOW_PUSH_SOUNDS = "allow_push_sounds";
    public static final String COL_ALLOW_MESSAGE_PREVIEW = "allow_message_preview";
    public static final String COL_ALLOW_GROUP_MESSAGE_PREVIEW = "allow_group_message_preview";
    public static final String COL_ALLOW_FRIEND_PREVIEW = "allow_friend_preview";
    public static final String COL_ALLOW_PUSH_VIBRATION = "allow_push_vibration";
    public static final String COL_ONLY_ALLOW_CALLS_OVER_WIFI = "only_allow_calls_over_wifi";
    public static final String COL_ONLY_DOWNLOAD_MEDIA_ON_CLICK = "only_download_media_on_click";

    /**
     * Every BOOL column defaults to 1 except dob_show_year and only_download_media_on_click, which
     * default to 0. location_show is TEXT and defaults to an empty string. No primary key is
     * declared, so SQLite supplies only its hidden rowid, and nothing stops more than one row from
     * being inserted.
     */
    private static final String TABLE_CREATE ="CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ("
            + COL_FIND_ME_BY_NAME + " BOOL NOT NULL DEFAULT 1 , "
            + COL_FIND_ME_BY_PHONE_NUMBER + " BOOL NOT NULL DEFAULT 1 , "
            + COL_FIND_ME_BY_EMAIL + " BOOL NOT NULL DEFAULT 1 , "
            + COL_CHAT_SHOW_READ_RECEIPT + " BOOL NOT NULL DEFAULT 1 , "
            + COL_CHAT_SHOW_ME_WHEN_ONLINE + " BOOL NOT NULL DEFAULT 1 , "
            + COL_LOCATION_SHOW + " TEXT NOT NULL DEFAULT '', "
            + COL_PROFILE_SHOW_MUTUAL_FRIENDS + " BOOL NOT NULL DEFAULT 1 , "
            + COL_PROFILE_SHOW_HOMETOWN + " BOOL NOT NULL DEFAULT 1 , "
            + COL_PROFILE_SHOW_GENDER + " BOOL NOT NULL DEFAULT 1 , "
            + COL_PROFILE_SHOW_EXTENDED + " BOOL NOT NULL DEFAULT 1 , "
            + COL_DOB_SHOW_YEAR + " BOOL NOT NULL DEFAULT 0 , "
            + COL_ALLOW_PUSH_NOTIFICATIONS + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ALLOW_PUSH_SOUNDS + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ALLOW_MESSAGE_PREVIEW + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ALLOW_GROUP_MESSAGE_PREVIEW + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ALLOW_FRIEND_PREVIEW + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ALLOW_PUSH_VIBRATION + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ONLY_ALLOW_CALLS_OVER_WIFI + " BOOL NOT NULL DEFAULT 1 , "
            + COL_ONLY_DOWNLOAD_MEDIA_ON_CLICK + " BOOL NOT NULL DEFAULT 0 ) ";

    private static final String TABLE_DROP = "DROP TABLE " + TABLE_NAME;

    /**
     * Returns a new array on each call with all nineteen columns. find_me_by_email comes before
     * find_me_by_phone_number here, the reverse of the CREATE order, so code that reads a cursor
     * by position must follow this array rather than the table layout.
     */
    public static String[] getAllColumnsNames() {
        return new String[] {
                PrivacySettingsTable.COL_FIND_ME_BY_NAME,
                PrivacySettingsTable.COL_FIND_ME_BY_EMAIL,
                PrivacySettingsTable.COL_FIND_ME_BY_PHONE_NUMBER,
                PrivacySettingsTable.COL_CHAT_SHOW_READ_RECEIPT,
                PrivacySettingsTable.COL_CHAT_SHOW_ME_WHEN_ONLINE,
                PrivacySettingsTable.COL_LOCATION_SHOW,
                PrivacySettingsTable.COL_PROFILE_SHOW_MUTUAL_FRIENDS,
                PrivacySettingsTable.COL_PROFILE_SHOW_HOMETOWN,
                PrivacySettingsTable.COL_PROFILE_SHOW_GENDER,
                PrivacySettingsTable.COL_PROFILE_SHOW_EXTENDED,
                PrivacySettingsTable.COL_DOB_SHOW_YEAR,
                PrivacySettingsTable.COL_ALLOW_PUSH_NOTIFICATIONS,
                PrivacySettingsTable.COL_ALLOW_PUSH_SOUNDS,
                PrivacySettingsTable.COL_ALLOW_MESSAGE_PREVIEW,
                PrivacySettingsTable.COL_ALLOW_GROUP_MESSAGE_PREVIEW,
                PrivacySettingsTable.COL_ALLOW_FRIEND_PREVIEW,
                PrivacySettingsTable.COL_ALLOW_PUSH_VIBRATION,
                PrivacySettingsTable.COL_ONLY_ALLOW_CALLS_OVER_WIFI,
                PrivacySettingsTable.COL_ONLY_DOWNLOAD_MEDIA_ON_CLICK
        };
    }

    /**
     * IF NOT EXISTS keeps a second call from failing. No row is inserted, so the column defaults
     * only take effect once some insert adds a row.
     */
    public static void onCreate(SQLiteDatabase db){
            db.execSQL(TABLE_CREATE);
    }

    /**
     * No schema change is made for any version, so a column added to TABLE_CREATE reaches only new
     * databases unless a step is added here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(PrivacySettingsTable.class.getName(), "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
    }

}
