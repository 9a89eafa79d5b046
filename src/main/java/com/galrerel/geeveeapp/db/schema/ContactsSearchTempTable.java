/*
 * Defines contacts_search_temp, a table with most of the profile columns of contacts_profile plus
 * subscription_status and friends_in_common, but without jobs, hobbies, apps, games or
 * profile_status. onCreate builds it for a new database, and onUpgrade creates it on databases
 * moved to version 60 or later. The column constants name its columns for queries.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class ContactsSearchTempTable {

    public static final String TABLE_NAME = "contacts_search_temp";
    
    /**
     * user_id and subscription_status default to 0. friends_in_common has no default, so rows
     * inserted without it hold NULL. No column besides _id is unique.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                                                + "_id INTEGER PRIMARY KEY  AUTOINCREMENT,"
                                                + "user_id INTEGER NOT NULL DEFAULT 0,"
                                                + "first_name TEXT ,"      // (we might not have them immediately if the contact is not saved)
                                                + "last_name TEXT ,"
                                                + "nickname TEXT, "
                                                + "display_name TEXT, "      // (display name base on user settings or read from device)
                                                + "display_name_abr TEXT, "
                                                + "gender TEXT, "
                                                + "dob TEXT, "
                                                + "subscription_status BYTE NOT NULL DEFAULT 0 ,"
                                                + "status_message TEXT, "

                                                + "small_photo_uri TEXT, "       //small photo, also used as thumbnail
                                                + "medium_photo_uri TEXT, "      //medium photo
                                                + "large_photo_uri TEXT, "       //large photo
                                                + "base_photo_uri TEXT, "       //base url for images
                                                + "education TEXT, "
                                                + "friends_in_common INTEGER, "
                                                + "home_town TEXT, "
                                                + "display_name_normalize TEXT  "
                                                + ") ";


    public static void onCreate(final SQLiteDatabase db){
        db.execSQL(TABLE_CREATE);
    }



    /**
     * Only newVersion is checked, so the create statement runs on every upgrade whose target is 60
     * or higher, whatever oldVersion is. Because it uses IF NOT EXISTS, a table that already
     * exists keeps its rows and columns unchanged. Upgrades to a target below 60 only log.
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.w(ChatMessagesTable.class.getName(), "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        if (newVersion >= 60) {
            db.execSQL(TABLE_CREATE);
        }
    }

    /**
     * These names match the 19 columns in TABLE_CREATE one to one.
     */
    public static final String COL_ID =                  "_id";
    public static final String COL_USER_ID =             "user_id";
    public static final String COL_FIRST_NAME =          "first_name";
    public static final String COL_LAST_NAME =           "last_name";
    public static final String COL_NICK_NAME =           "nickname";
    public static final String COL_DISPLAY_NAME=         "display_name";
    public static final String COL_DISPLAY_NAME_ABR=     "display_name_abr";
    public static final String COL_DISPLAY_NAME_NORMALIZE= "display_name_normalize";

    public static final String COL_STATUS_MESSAGE=       "status_message";
    public static final String COL_GENDER=               "gender";

    public static final String COL_BASE_PHOTO_URI      = "base_photo_uri";
    public static final String COL_SMALL_PHOTO_URI     = "small_photo_uri";
    public static final String COL_MEDIUM_PHOTO_URI    = "medium_photo_uri";
    public static final String COL_LARGE_PHOTO_URI     = "large_photo_uri";
    public static final String COL_EDUCATION=            "education";
    public static final String COL_FRIENDS_IN_COMMON =   "friends_in_common";
    public static final String COL_HOME_TOWN=            "home_town";

    public static final String COL_DOB = "dob";

    public static final String COL_SUBSCRIPTION_STATUS = "subscription_status";

}
