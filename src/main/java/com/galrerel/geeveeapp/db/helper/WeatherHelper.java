/*
 * Saves and loads a LocationInfo, together with its nested Weather and Temp, as one flat row of
 * the "weather" table. addWeather and updateWeather write the same twelve columns, and
 * getLocationInfo reads a row by _id and rebuilds the nested objects from those columns. The
 * sunlight flag is stored as 1 or 0. One shared instance comes from getHelper; writes use
 * `database`, reads use `databaseRO`.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.LocationInfo;

public class WeatherHelper extends Database {

    private static WeatherHelper weatherHelper;

    private WeatherHelper(Context ctx) {
        super(ctx);
    }

    public static synchronized WeatherHelper getHelper(Context ctx) {
        if (weatherHelper == null) {
        	weatherHelper = new WeatherHelper(ctx);
        }
        return weatherHelper;
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return this.database.update("weather", values, selection, selectionArgs);		
	}

	public long insert(ContentValues values) {
        return this.database.insert("weather", null, values);
	}

	public int delete(String selection, String[] selectionArgs) {
        return this.database.delete("weather", selection, selectionArgs);
	}
	
	/**
	 * Overwrites the row whose _id equals id and returns the number of rows changed, 0 when no row
	 * has that id. l, its weather and its temp must be non-null, since each is dereferenced.
	 */
	public int updateWeather(LocationInfo l, long id){
		ContentValues cv = new ContentValues();
		cv.put("background_img", l.getWeather().getBackground_img());
		cv.put("background_img_url", l.getWeather().getBackground_img_url());
		cv.put("celcius", l.getWeather().getTemp().getCelcius());
		cv.put("country", l.getCountry());
		cv.put("country_name", l.getCountry_name());
		cv.put("date", l.getExpirationDate());
		cv.put("fahrenheit", l.getWeather().getTemp().getFahrenheit());
		cv.put("icon_img", l.getWeather().getIcon_img());
		cv.put("icon_img_url", l.getWeather().getIcon_img_url());
		cv.put("place", l.getPlace());
		// Stored as 1 or 0; getLocationInfo treats any nonzero value as true.
		cv.put("sunlight", l.isSunlight()?1:0);
		cv.put("timezone_offset", l.getTimezone_offset());
		
		// The id is passed as a bound argument, so only that one row can match.
		String where = "_id".concat("=?");
		String[] args = new String[]{String.valueOf(id)};
		
		return this.update(cv, where, args);
	}
	
	/**
	 * Writes the same columns as updateWeather, so both lists must change together when a column
	 * is added. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long addWeather(LocationInfo l){
		ContentValues cv = new ContentValues();
		cv.put("background_img", l.getWeather().getBackground_img());
		cv.put("background_img_url", l.getWeather().getBackground_img_url());
		cv.put("celcius", l.getWeather().getTemp().getCelcius());
		cv.put("country", l.getCountry());
		cv.put("country_name", l.getCountry_name());
		cv.put("date", l.getExpirationDate());
		cv.put("fahrenheit", l.getWeather().getTemp().getFahrenheit());
		cv.put("icon_img", l.getWeather().getIcon_img());
		cv.put("icon_img_url", l.getWeather().getIcon_img_url());
		cv.put("place", l.getPlace());
		cv.put("sunlight", l.isSunlight()?1:0);
		cv.put("timezone_offset", l.getTimezone_offset());
		
		return this.insert(cv);
	}
	
	/**
	 * Returns null when no row has this _id. Otherwise it returns a LocationInfo with weather and
	 * temp filled from the same row.
	 */
	public LocationInfo getLocationInfo(long id){
		LocationInfo l = new LocationInfo();
		
		Cursor c = this.databaseRO.rawQuery("SELECT * FROM weather WHERE _id=" + id, null);
		
		if (c == null || c.getCount() == 0) {
			l = null;
		}
		else{
			if (c.moveToFirst()) {
				l.set_id(c.getLong(c.getColumnIndex("_id")));
				l.setCountry(c.getString(c.getColumnIndex("country")));
				l.setCountry_name(c.getString(c.getColumnIndex("country_name")));
				// The "date" column holds the expiration date written from getExpirationDate, read
				// back as a long.
				l.setExpirationDate(c.getLong(c.getColumnIndex("date")));
				l.setPlace(c.getString(c.getColumnIndex("place")));
				if(c.getInt(c.getColumnIndex("sunlight")) == 0){
					l.setSunlight(false);
				}
				else{
					l.setSunlight(true);
				}
				l.setTimezone_offset(c.getString(c.getColumnIndex("timezone_offset")));
				// Weather and Temp are inner classes, so they are created through l.new and tied
				// to this LocationInfo.
				LocationInfo.Weather w = l.new Weather();
				w.setBackground_img(c.getString(c.getColumnIndex("background_img")));
				w.setBackground_img_url(c.getString(c.getColumnIndex("background_img_url")));
				w.setIcon_img(c.getString(c.getColumnIndex("icon_img")));
				w.setIcon_img_url(c.getString(c.getColumnIndex("icon_img_url")));
				LocationInfo.Temp t = l.new Temp();
				// Both temperatures are read back as strings, whatever type they were written as.
				t.setCelcius(c.getString(c.getColumnIndex("celcius")));
				t.setFahrenheit(c.getString(c.getColumnIndex("fahrenheit")));
				w.setTemp(t);
				l.setWeather(w);
			}
		}
		if (c != null) {
			c.close();
		}
		return l;
	}
}
