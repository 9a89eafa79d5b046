/*
 * Defines the weather SQLite table, which caches per-place conditions, image names and image URLs,
 * along with its column constants and the create statement the database helper runs. Upgrades
 * change nothing in this table and are only logged.
 */
package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

public class WeatherTable {
    public static final String TABLE_NAME = "weather";
    public static final String COL_ID = "_id";
    public static final String COL_PLACE = "place";
    public static final String COL_COUNTRY = "country";
    public static final String COL_COUNTRY_NAME = "country_name";
    public static final String COL_DATE = "date";
    public static final String COL_SUNLIGHT = "sunlight";
    public static final String COL_CELCIUS = "celcius";
    public static final String COL_FAHRENHEIT = "fahrenheit";
    public static final String COL_BACKGROUND_IMG = "background_img";
    public static final String COL_ICON_IMG = "icon_img";
    public static final String COL_BACKGROUND_IMG_URL = "background_img_url";
    public static final String COL_ICON_IMG_URL = "icon_img_url";
    public static final String COL_TIMEZONE_OFFSET = "timezone_offset";

    /**
     * place, country, country_name, date and celcius have no default, so an insert must supply all
     * five or SQLite rejects the row with a NOT NULL error. The other columns fall back to 0 when
     * omitted, even where they are TEXT. IF NOT EXISTS lets onCreate run again without error.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PLACE + " TEXT NOT NULL, "
            + COL_COUNTRY + " TEXT NOT NULL, "
            + COL_COUNTRY_NAME + " TEXT NOT NULL, "
            + COL_DATE + " TEXT NOT NULL, "
            + COL_SUNLIGHT + " INTEGER NOT NULL DEFAULT 0, "
            + COL_CELCIUS + " TEXT NOT NULL, "
            + COL_FAHRENHEIT + " TEXT NOT NULL DEFAULT 0, "
            + COL_BACKGROUND_IMG + " TEXT NOT NULL DEFAULT 0, "
            + COL_ICON_IMG + " TEXT NOT NULL DEFAULT 0, "
            + COL_BACKGROUND_IMG_URL + " TEXT NOT NULL DEFAULT 0, "
            + COL_ICON_IMG_URL + " TEXT NOT NULL DEFAULT 0, "
            + COL_TIMEZONE_OFFSET + " TEXT NOT NULL DEFAULT 0 "
            + ")";

    private static final String TABLE_DROP = "DROP TABLE weather";


    /**
     * Lists every column in declaration order, so cursor indexes of a full projection match the
     * CREATE statement.
     */
    public static String[] getAllColumnsNames() {

        return new String[]{COL_ID, COL_PLACE, COL_COUNTRY, COL_COUNTRY_NAME, COL_DATE, COL_SUNLIGHT, COL_CELCIUS,
                COL_FAHRENHEIT, COL_BACKGROUND_IMG, COL_ICON_IMG, COL_BACKGROUND_IMG_URL, COL_ICON_IMG_URL, COL_TIMEZONE_OFFSET};
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Only writes a warning, so existing weather rows and columns survive every version change
     * unchanged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.w(WeatherTable.class.getName(),
                "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
    }
}
