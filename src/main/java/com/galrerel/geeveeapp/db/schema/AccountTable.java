/*
 * Declares the account table's column names, its create statement and the hooks a database setup
 * calls. onCreate issues the create statement, onUpgrade writes a warning without altering the
 * table, and getAllColumnsNames returns a projection covering every column the create statement
 * defines.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

/**
 * Account Table Schema.
 * Stores all the relevant information of a single user account.
 */


public class AccountTable
{
    public static final String TABLE_NAME      = "account";

    public static final String COL_ID                  = "_id";
    public static final String COL_PIN                 = "pin";
    public static final String COL_ANI                 = "ani";
    public static final String COL_GALREREL_ID           = "galrerel_id";
    public static final String COL_USER_ID             = "user_id";
    public static final String COL_USER_HASH_ID        = "user_hash_id";
    public static final String COL_PASSWORD            = "password";
    public static final String COL_COUNTRY             = "country";
    public static final String COL_EMAIL               = "email";
    /**
     * data1 to data5 are nullable TEXT columns with no default. They sit after auris_region_id in
     * both the create statement and the projection.
     */
    public static final String COL_DATA1               = "data1";
    public static final String COL_DATA2               = "data2";
    public static final String COL_DATA3               = "data3";
    public static final String COL_DATA4               = "data4";
    public static final String COL_DATA5               = "data5";

    /**
     * The four social account id columns are declared TEXT but default to 0, so an insert that
     * omits them stores 0 instead of null.
     */
    public static final String COL_FB_ACCOUNT_ID       = "fb_account_id";
    public static final String COL_GPLUS_ACCOUNT_ID    = "gplus_account_id";
    public static final String COL_LINKEDIN_ACCOUNT_ID = "linkedin_account_id";
    public static final String COL_TWITTER_ACCOUNT_ID  = "twitter_account_id";

    /**
     * An integer that reads as 0 when an insert leaves it out.
     */
    public static final String COL_PRIVACY_FLAGS       = "privacy_flags";
    public static final String COL_GEO_LOCATION        = "geo_location";
    public static final String COL_AURIS_REGION_ID     = "auris_region_id";

    public static final String COL_WEATHER_ID          = "weather_id";

    /**
     * Each NOT NULL column without a default, from pin through email, must be present in every
     * insert, or SQLite rejects the row. geo_location and data1 to data5 are the only columns that
     * may hold null.
     */
    private static final String TABLE_CREATE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_PIN + " INTEGER NOT NULL, " +
            COL_ANI + " TEXT NOT NULL, " +
            COL_GALREREL_ID + " TEXT NOT NULL, " +
            COL_USER_ID + " INTEGER NOT NULL, " +
            COL_USER_HASH_ID + " TEXT NOT NULL, " +
            COL_PASSWORD + " TEXT NOT NULL, " +
            COL_COUNTRY + " TEXT NOT NULL, " +
            COL_EMAIL + " TEXT NOT NULL, " +
            COL_FB_ACCOUNT_ID + " TEXT NOT NULL DEFAULT 0, " +
            COL_GPLUS_ACCOUNT_ID + " TEXT NOT NULL DEFAULT 0, " +
            COL_LINKEDIN_ACCOUNT_ID + " TEXT NOT NULL DEFAULT 0, " +
            COL_TWITTER_ACCOUNT_ID + " TEXT NOT NULL DEFAULT 0, " +
            COL_PRIVACY_FLAGS + " INTEGER NOT NULL DEFAULT 0, " +
            COL_GEO_LOCATION + " TEXT, " +
            COL_AURIS_REGION_ID + " INTEGER NOT NULL DEFAULT 0, " +

            COL_DATA1 + " TEXT, " +
            COL_DATA2 + " TEXT, " +
            COL_DATA3 + " TEXT, " +
            COL_DATA4 + " TEXT, " +
            COL_DATA5 + " TEXT, " +

            COL_WEATHER_ID + "  INTEGER NOT NULL DEFAULT 0)";

    private static final String TABLE_DROP = "DROP TABLE " + TABLE_NAME;


     /**
      * Lists all 22 columns in exactly the order of the create statement, so a column's index here
      * matches its position in the table.
      */
     public static String[] getAllColumnsNames() {
        return new String[]{ COL_ID,
                COL_PIN, COL_ANI, COL_GALREREL_ID, COL_USER_ID,
                COL_USER_HASH_ID, COL_PASSWORD,
                COL_COUNTRY, COL_EMAIL,
                COL_FB_ACCOUNT_ID, COL_GPLUS_ACCOUNT_ID,
                COL_LINKEDIN_ACCOUNT_ID, COL_TWITTER_ACCOUNT_ID,
                COL_PRIVACY_FLAGS, COL_GEO_LOCATION,
                COL_AURIS_REGION_ID, COL_DATA1, COL_DATA2, COL_DATA3, COL_DATA4, COL_DATA5, COL_WEATHER_ID
        };
    }

    /**
     * IF NOT EXISTS leaves an existing account table and its rows untouched.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Only logs the version pair. A column added to TABLE_CREATE would therefore not reach a table
     * created at an earlier version through this method.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

            Logger.w(AccountTable.class.getName(),
                     "Upgrade for table " + TABLE_NAME + " from version "
                     + oldVersion + " to " + newVersion);

    }
}
