/*
 * Stores phone call rates in the "phone_rates" table and finds the rate for a dialed number by
 * matching its prefixes against the stored "ani" values. Rows inserted from a Rate get an expiry
 * time of insert time plus two hours, and deleteOldRates drops rows whose expiry has passed. One
 * shared instance comes from getHelper; writes go through the inherited `database` handle and
 * reads through `databaseRO`.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Rate;

import java.util.Date;

public class RatesHelper extends Database {

    private static RatesHelper _helper;
    /**
     * Milliseconds added to the insert time to form "expires": 7200000 ms is two hours.
     */
    private int EXPIRES_OFFSET = 7200000;

    protected RatesHelper(Context ctx) {
        super(ctx);
    }

    /**
     * Lazily creates a single instance; later calls ignore ctx and return the first instance.
     */
    public static synchronized RatesHelper getHelper(Context ctx) {
        if (_helper == null) {
            _helper = new RatesHelper(ctx);
        }
        return _helper;
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return this.database.update("phone_rates", values, selection, selectionArgs);		
	}

	public long insert(ContentValues values) {
        return this.database.insert("phone_rates", null, values);
	}
	
	public long insert(Rate value){
		ContentValues cv=new ContentValues();
		cv.put("ani", value.getAni());
		cv.put("iso_code", value.getCountry());
		cv.put("region_name", value.getRegion_name());
		cv.put("rate", value.getRegion_rate());
		cv.put("currency", value.getCurrency());
		// Expiry is absolute epoch milliseconds, so a row inserted at time T becomes removable at
		// T + 7200000.
		cv.put("expires", new Date().getTime()+EXPIRES_OFFSET);
		
		return this.database.insert("phone_rates", null, cv);
	}

	public int delete(String selection, String[] selectionArgs) {
        return this.database.delete("phone_rates", selection, selectionArgs);
	}
	
	public void deleteOldRates(){
		// Removes every row whose expiry is earlier than the current epoch milliseconds, including
		// rows inserted through the ContentValues overload if their "expires" value is already
		// past.
		this.delete("expires<?", new String[]{String.valueOf(new Date().getTime())});
	}

	/**
	 * Returns null for a null or empty number, or when no stored ani equals any prefix.
	 */
	public Rate getRate(String number) {
		Rate rate=null;
		if(number!=null && number.length()>0){
			// Every prefix of the number is a candidate; the longest stored one wins
			String whereRegionCode="";
			int length = number.length(); 
			// One bound argument per prefix: for "4412" the args are "4", "44", "441", "4412" and
			// the filter becomes "ani=? OR ani=? OR ani=? OR ani=?".
			String[] args = new String[length];
			for(int i=0; i<length; i++){
				String n = number.substring(0, i+1);
				args[i] = n;
				if(i == 0){
					whereRegionCode="ani=?";
				}
				else{
					whereRegionCode+=" OR ani=?";
				}
			}
			// The inner query picks the MAX ani among matching rows; the outer query returns every
			// row holding that ani.
			String select = " SELECT * FROM phone_rates WHERE ani = (SELECT MAX(ani) FROM phone_rates WHERE ";
			select+=whereRegionCode+")";
			Log.d(RatesHelper.class.getSimpleName(), select);
			Cursor cursor=this.databaseRO.rawQuery(select, args);
			// Only the first returned row is mapped; ani is read back as a long.
			if (cursor.moveToFirst()) {
				rate=new Rate();
				rate.setId(cursor.getString(cursor.getColumnIndex("_id")));
				rate.setCountry(cursor.getString(cursor.getColumnIndex("iso_code")));
				rate.setRegion_name(cursor.getString(cursor.getColumnIndex("region_name")));
				rate.setRegion_rate(cursor.getString(cursor.getColumnIndex("rate")));
				rate.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				rate.setAni(cursor.getLong(cursor.getColumnIndex("ani")));
			}
			cursor.close();
		}
		return rate;
	}
}
