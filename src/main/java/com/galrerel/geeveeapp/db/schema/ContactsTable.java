/*
 * Describes the SQLite contacts table through column-name constants, its CREATE statement,
 * per-version upgrade steps and ready-made JOIN fragments that link contacts rows to the emails,
 * phones and contacts_profile tables. onCreate builds the full table on a new database. onUpgrade
 * migrates an existing one from oldVersion. The JOIN strings begin with a space so they can be
 * appended directly after a FROM clause that names the contacts table.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Users table schema
 */
public class ContactsTable {
    public static final String TABLE_NAME = "contacts";
    public static final String COL_ID = "_id";
    public static final String COL_PIN = "pin";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_WEATHER_ID = "weather_id";
    public static final String COL_USER_HASH_ID = "user_hash_id";
    public static final String COL_COUNTRY = "country";
    public static final String COL_FB_ACCOUNT_ID = "fb_account_id";
    public static final String COL_GPLUS_ACCOUNT_ID = "gplus_account_id";
    public static final String COL_LINKEDIN_ACCOUNT_ID = "linkedin_account_id";
    public static final String COL_TWITTER_ACCOUNT_ID = "twitter_account_id";
    public static final String COL_GALREREL_ID = "galrerel_id";
    public static final String COL_ANI = "ani";
    public static final String COL_EMAIL = "email";
    public static final String COL_PRIVACY_FLAGS = "privacy_flags";
    public static final String COL_IS_BLOCKED = "isblocked";
    public static final String COL_STARRED = "starred";
    public static final String COL_MUTE = "mute";
    public static final String COL_SUBSCRIPTION_STATUS = "subscription_status";
    public static final String COL_ONLINE_STATUS = "online_status";
    public static final String COL_RESOURCE = "resource";
    public static final String COL_APP_VERSION = "app_version";
    public static final String COL_FRIENDS_SINCE = "friends_since";
    public static final String COL_LAST_TIME_CONTACTED = "last_time_contacted";
    public static final String COL_LAST_TIME_CONTACTED_DISPLAY = "last_time_contacted_display";
    public static final String COL_LAST_TIME_LOGGED = "last_time_logged";
    public static final String COL_LAST_TIME_LOGGED_DISPLAY = "last_time_logged_display";
    public static final String COL_RINGTONE_URI= "ringtone_uri";
    public static final String COL_SELECTED= "selected";
    public static final String COL_ANDROID_CONTACT_ID = "android_contact_id";
    public static final String COL_GALREREL_RAW_CONTACT_ID = "galrerel_raw_contact_id";
    public static final String COL_MUST_SYNC = "must_sync";
    public static final String COL_ANDROID_SOURCE_NAME = "android_source_name";
    public static final String COL_IS_NEW = "is_new";

    /**
     * Builds the whole current schema in one statement, so a new database already has every column
     * that onUpgrade adds later. SQLite gives BOOL and BYTE columns NUMERIC affinity, so
     * isblocked, starred, mute, selected, subscription_status, online_status and is_new hold plain
     * integers. must_sync is the only flag that defaults to 1 rather than 0.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_PIN + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_ANI + " TEXT NOT NULL DEFAULT 0, "
                    + COL_USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_WEATHER_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_USER_HASH_ID + " TEXT , "
                    + COL_COUNTRY + " TEXT , "
                    + COL_FB_ACCOUNT_ID + " TEXT NOT NULL  DEFAULT 0 ,"
                    + COL_GPLUS_ACCOUNT_ID + " TEXT NOT NULL  DEFAULT 0 ,"
                    + COL_LINKEDIN_ACCOUNT_ID + " TEXT NOT NULL  DEFAULT 0 ,"
                    + COL_TWITTER_ACCOUNT_ID + " TEXT NOT NULL  DEFAULT 0 ,"
                    + COL_GALREREL_ID + " TEXT , "
                    + COL_EMAIL + " TEXT ,"
                    + COL_PRIVACY_FLAGS + " INTEGER NOT NULL DEFAULT 0 , "
                    + COL_IS_BLOCKED + " BOOL NOT NULL DEFAULT 0 ,"
                    + COL_STARRED + " BOOL NOT NULL DEFAULT 0 ,"
                    + COL_MUTE + " BOOL NOT NULL DEFAULT 0 ,"
                    + COL_SUBSCRIPTION_STATUS + " BYTE NOT NULL DEFAULT 0 ,"
                    + COL_ONLINE_STATUS + " BYTE NOT NULL DEFAULT 0 ,"
                    + COL_RESOURCE + " TEXT NOT NULL DEFAULT '', "
                    + COL_FRIENDS_SINCE + " INTEGER, "
                    + COL_LAST_TIME_CONTACTED + " INTEGER, "
                    + COL_LAST_TIME_CONTACTED_DISPLAY + " TEXT, "
                    + COL_LAST_TIME_LOGGED + " INTEGER, "
                    + COL_LAST_TIME_LOGGED_DISPLAY + " TEXT, "
                    + COL_RINGTONE_URI + " TEXT DEFAULT NULL ,"
                    + COL_SELECTED + " BOOL NOT NULL DEFAULT 0,"
                    + COL_ANDROID_CONTACT_ID + " INTEGER NOT NULL DEFAULT 0 ,"
                    + COL_GALREREL_RAW_CONTACT_ID + " INTEGER NOT NULL DEFAULT 0 ,"
                    + COL_MUST_SYNC + " INTEGER NOT NULL DEFAULT 1 ,"
                    + COL_ANDROID_SOURCE_NAME + " TEXT, "
                    + COL_IS_NEW + " BYTE NOT NULL DEFAULT 0 ,"
                    + COL_APP_VERSION + " TEXT  "
                    + ")";

    /**
     * IF NOT EXISTS lets this run on a database that already holds the table without throwing; an
     * existing table is left untouched and gains no columns.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Each block tests only oldVersion, and the blocks run top to bottom, so the steps add up.
     * From version 49 all four run: three columns are added, every row is deleted, the orphan
     * delete then finds nothing, and is_new is added. From 53 only the last two run, from 61 only
     * is_new is added, and from 62 on nothing changes. newVersion is not read.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 50) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, and
            // that default fills existing rows: 0 here and 1 for must_sync below.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_GALREREL_RAW_CONTACT_ID + " INTEGER "
                    + " NOT NULL DEFAULT 0");

            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_MUST_SYNC + " INTEGER "
                    + " NOT NULL DEFAULT 1");

            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_ANDROID_SOURCE_NAME + " TEXT");
        }

        if (oldVersion < 53) {
            // Removes every contact row; emails and phones clear their own tables at this same
            // version threshold.
            db.execSQL("DELETE FROM " + TABLE_NAME);
        }

        // The left join matches contacts._id to contacts_profile.user_id. A contact with no
        // profile row gets a NULL display_name, which fails the = '' test, so that contact is
        // kept. Only rows with user_id 0 and a profile whose display_name is exactly empty are
        // deleted. contacts_profile must already exist with user_id and display_name columns when
        // this runs.
        if (oldVersion < 54) {
            // remove contacts without a user id and with an empty display name
            db.execSQL("DELETE FROM " + TABLE_NAME + " where " + COL_ID + " in (" +
                    "SELECT " + TABLE_NAME + "." + COL_ID +
                    " FROM " + ContactsTable.TABLE_NAME +
                    " left join contacts_profile" +
                    " on " + TABLE_NAME + "." + COL_ID + " = contacts_profile.user_id"
                    + " where " + TABLE_NAME + "." + COL_USER_ID + " =0 and display_name = ''"
                    + ")");
        }
        // The default 0 is written into every existing row as the column is added.
        if (oldVersion < 62) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_IS_NEW + " BYTE"
                    + " NOT NULL DEFAULT 0 ");
        }
    }

    /**
     * The JID string begins with the same digits as GV_TEAM_USERID, so changing one without the
     * other makes them disagree.
     */
    public static final int GV_TEAM_USERID = 1000000000;
    public static final String GV_TEAM_JID = "1000000000@galrerel.com";

    /**
     * Matches contacts.user_id to emails.user_id. The inner join drops contacts with no email row
     * and repeats a contact once for each matching email.
     */
    public static final String SQL_JOIN_EMAILS_TABLE =
            " INNER JOIN "+ EmailsTable.TABLE_NAME+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_USER_ID +
                    " = "+
                    EmailsTable.TABLE_NAME + "." + EmailsTable.COL_USER_ID;

    public static final String SQL_JOIN_PHONES_TABLE_BY_USERID =
            " INNER JOIN "+ PhonesTable.TABLE_NAME+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_USER_ID +
                    " = "+
                    PhonesTable.TABLE_NAME + "." + PhonesTable.COL_USER_ID;

    /**
     * Differs from SQL_JOIN_PHONES_TABLE_BY_USERID only in joining on contacts._id instead of
     * contacts.user_id, so the two return different rows whenever a contact's _id and user_id
     * differ. The same split holds for the emails and profile pairs.
     */
    public static final String SQL_JOIN_PHONES_TABLE_BY_ID =
            " INNER JOIN "+ PhonesTable.TABLE_NAME+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_ID +
                    " = "+
                    PhonesTable.TABLE_NAME + "." + PhonesTable.COL_USER_ID;

    public static final String SQL_JOIN_EMAILS_TABLE_BY_ID =
            " INNER JOIN "+ EmailsTable.TABLE_NAME+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_ID +
                    " = "+
                    EmailsTable.TABLE_NAME + "." + EmailsTable.COL_USER_ID;

    /**
     * contacts_profile is written as a literal rather than through a constant, so renaming that
     * table means editing this fragment, SQL_JOIN_PROFILES_TABLE_BY_ID and onUpgrade.
     */
    public static final String SQL_JOIN_PROFILES_TABLE =
            " INNER JOIN contacts_profile"+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_USER_ID +
                    " = " +
                    "contacts_profile.user_id";

    public static final String SQL_JOIN_PROFILES_TABLE_BY_ID =
            " INNER JOIN contacts_profile"+
                    " ON "+
                    ContactsTable.TABLE_NAME + "." + ContactsTable.COL_ID +
                    " = " +
                    "contacts_profile.user_id";

    /**
     * online_status defaults to 0, which equals OFFLINE.
     */
    public static class OnlineStatus {
        public static final int OFFLINE = 0;
        public static final int ONLINE = 1;
    }

    /**
     * Codes 0 through 12; subscription_status defaults to 0, which equals NONE.
     */
    public static class SubscriptionStatus {
        public static int NONE = 0;
        public static int INVITE = 1;
        public static int INVITED = 2;
        public static int INCOMING = 3;
        public static int OUTGOING = 4;
        public static int BOTH = 5;
        public static int SUBSCRIBING = 6;
        public static int ACCEPTING = 7;
        public static int DELETING = 8;
        public static int DELETED = 9;
        public static int BLOCKING = 10;
        public static int UNBLOCKING = 11;
        public static int DISCARDED = 12;
    }
}
