/*
 * Defines the contacts_profile SQLite table: its create statement, an upgrade routine and
 * column-name constants, such as the user_id that ChatMessagesTable and ChatsTable join on.
 * onCreate builds the current schema for a new database, and onUpgrade brings an older one forward
 * step by step on the SQLiteDatabase the caller passes in. ProfileStatus lists the integers stored
 * in profile_status.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;

public class ContactsProfileTable {

    public static final String TABLE_NAME = "contacts_profile";

    
    /**
     * IF NOT EXISTS makes a repeated onCreate on the same database do nothing. user_id is not
     * unique, so several rows may share one user id, and a row inserted without one gets 0.
     */
    private static final String TABLE_CREATE =  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY  AUTOINCREMENT,"
            + "user_id INTEGER NOT NULL DEFAULT 0,"
            + "first_name TEXT ,"      // (we might not have them immediately if the contact is not saved)
            + "last_name TEXT ,"
            + "nickname TEXT, "
            + "display_name TEXT, "      // (display name base on user settings or read from device)
            + "display_name_abr TEXT, "
            + "gender TEXT, "
            + "dob TEXT, "
            + "status_message TEXT, "
            + "small_photo_uri TEXT, "  //small photo, also used as thumbnail
            + "medium_photo_uri TEXT, " //medium photo
            + "large_photo_uri TEXT, "  //large photo
            + "base_photo_uri TEXT, "  //base url for images
            + "education TEXT, "
            + "jobs TEXT, "
            + "hobbies TEXT, "
            + "apps TEXT, "
            + "games TEXT, "
            + "home_town TEXT, "
            + "display_name_normalize TEXT, "
            + "profile_status BYTE NOT NULL  DEFAULT 0 "
            + " ) ";


    public static void onCreate(final SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Each check reads only oldVersion, so every step newer than the stored version runs, in
     * ascending order. A database at version 51 gets all four steps, and one at 53 gets only the
     * last two. newVersion is not read.
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion < 52) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_HOME_TOWN + " TEXT");
        }
        if (oldVersion < 53) {
            // Keeps only profiles whose user_id appears in the account table's user_id column.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE "+COL_USER_ID+" NOT IN (SELECT user_id FROM account)");
        }
        if (oldVersion < 54) {
            // Rows with a NULL display_name do not match = '' and are kept.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE "+COL_DISPLAY_NAME+" = ''");
        }

        if (oldVersion < 60) {
            // The column is added before ContactsProfileHelper.replaceAllDisplayNameNormalize runs
            // on the same db, so that call sees a table that already has display_name_normalize.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN display_name_normalize TEXT");
            ContactsProfileHelper.replaceAllDisplayNameNormalize(db);
        }
    }

    /**
     * These names match the 22 columns in TABLE_CREATE one to one.
     */
    public static final String COL_ID 			            	      = "_id";
    public static final String COL_USER_ID 			    	          = "user_id";
    public static final String COL_FIRST_NAME 		    	          = "first_name";
    public static final String COL_LAST_NAME 			    	      = "last_name";
    public static final String COL_NICK_NAME 			    	      = "nickname";
    public static final String COL_DISPLAY_NAME			    	      = "display_name";
    public static final String COL_DISPLAY_NAME_ABR		    	      = "display_name_abr";
    public static final String COL_DISPLAY_NAME_NORMALIZE		      = "display_name_normalize";

    public static final String COL_STATUS_MESSAGE	    	          = "status_message";
    public static final String COL_GENDER			    	          = "gender";

    public static final String COL_BASE_PHOTO_URI	                  = "base_photo_uri";
    public static final String COL_SMALL_PHOTO_URI		    	      = "small_photo_uri";
    public static final String COL_MEDIUM_PHOTO_URI	                  = "medium_photo_uri";
    public static final String COL_LARGE_PHOTO_URI		    	      = "large_photo_uri";
    public static final String COL_EDUCATION			    	      = "education";
    public static final String COL_JOBS    			    	          = "jobs";
    public static final String COL_HOBBIES 			    	          = "hobbies";
    public static final String COL_APPS 	    	    	    	      = "apps";
    public static final String COL_GAMES 	    	    	    	      = "games";
    public static final String COL_HOME_TOWN                          = "home_town";
    public static final String COL_DOB 		    	    	    	      = "dob";

    //one of ProfileStatus
    public static final String COL_PROFILE_STATUS      = "profile_status";

    /**
     * A row inserted without a profile_status gets the column default 0, which is NEVER_UPDATED.
     */
    public class ProfileStatus{
        public static final int NEVER_UPDATED = 0;
        public static final int NEED_UPDATE   = 1;
        public static final int NEED_UPDATE_IMAGE   = 2;
        public static final int UPDATED  = 3;
    }
}
