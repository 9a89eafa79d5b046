/*
 * Keeps per-day counters in the "tracking_info" table, one row per date value, and reads them back
 * as JSON arrays. updateTrackingInfo either overwrites one counter column with a given count or
 * increments it, inserting the day's row when it is absent. Each of the four getNumberOf...
 * readers selects every row whose date differs from the argument. They map each row to an object
 * with "day" and one or two counts, and return null rather than an empty array when nothing
 * matches. One shared instance comes from getHelper; writes use `database`, reads use
 * `databaseRO`.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingInfoHelper extends Database {

    private static TrackingInfoHelper trackingInfoHelper;

    private TrackingInfoHelper(Context ctx) {
        super(ctx);
    }

    public static synchronized TrackingInfoHelper getHelper(Context ctx) {
        if (trackingInfoHelper == null) {
        	trackingInfoHelper = new TrackingInfoHelper(ctx);
        }
        return trackingInfoHelper;
    }
    
    public int update(ContentValues values, String selection, String[] selectionArgs) {
        return this.database.update("tracking_info", values, selection, selectionArgs);		
	}

	public long insert(ContentValues values) {
        return this.database.insert("tracking_info", null, values);
	}
	
	public int delete(String where, String[] whereArgs) {
		return this.database.delete("tracking_info", where, whereArgs);
	}
	
	/**
	 * Returns the affected-row count from update when the day exists, otherwise the row id from
	 * insert. It returns 0 if an exception is caught before either finishes.
	 */
	public long updateTrackingInfo(String column, String date, boolean increment, int count){
        String where;
        String[] args;
        long r=0;
        
        // date is placed unquoted into the SQL text here, so it must form a valid SQL value on its
        // own. The later update passes the same value as a bound argument instead.
        Cursor c=this.databaseRO.rawQuery("SELECT * FROM tracking_info WHERE date="+date, null);
        ContentValues cv=new ContentValues();
        
        try {
        	if (c.moveToFirst()) {
        		where = "date".concat("=?");
                args = new String[]{date};
                // With increment false the column is overwritten with count. With increment true,
                // count is ignored and the stored value plus one is written, for example 4 becomes
                // 5.
                int cant = count;
                if(increment){
                	cant=c.getInt(c.getColumnIndex(column))+1;
                }    
                cv.put(column, cant);
                r =this.update(cv, where, args);
        	}
        	else{
        		int cant = count;
        		if(increment){
        			// A new day's row starts at 1 when incrementing. Columns not put here are left
        			// to whatever the table defines.
        			cant=1;	
                }
        		cv.put(column, cant);
        		cv.put("date", date);
        		r =this.insert(cv);
        	}
        	
        	if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
			// Any exception is logged with its message and not rethrown; the method then returns
			// r.
			Logger.e("Exception: "+TrackingInfoHelper.class.getName()+".updateTrackingInfo ", e.getMessage());
		}
		
		return r;
	}
	
	/**
	 * Lists every day except d as {"day", "AddressBook", "GalreRel"} objects. Returns null, not an
	 * empty array, when no such rows exist.
	 */
	public JSONArray getNumberOfContacts(String d) throws JSONException{
		  // d is placed unquoted into the SQL text, as in updateTrackingInfo. Rows come back in
		  // the query's order, one object per row.
		  Cursor c=this.databaseRO.rawQuery("SELECT * FROM tracking_info WHERE date<>"+d, null);
		  JSONArray jarray=null;
		  
		  if(c!=null && c.moveToFirst()){
			  jarray = new JSONArray();
			  
			  if (c.moveToFirst()) {
				do{
					JSONObject jobject = new JSONObject();
					// Both counts come from the same row, so each object pairs the address book
					// and GalreRel counts of one day.
					int address = c.getInt(c.getColumnIndex("number_of_addressbook_contacts"));
					int galrerel = c.getInt(c.getColumnIndex("number_of_galrerel_contacts"));
					String date = c.getString(c.getColumnIndex("date"));
					
					jobject.put("day", date);
					jobject.put("AddressBook", address);
					jobject.put("GalreRel", galrerel);
					jarray.put(jobject);
				}while(c.moveToNext());
			  }
		  }
		  if (c != null) c.close();
		  
		  return jarray;
	  }
	
	/**
	 * Same query and null-on-empty rule as getNumberOfContacts; each object holds "day" and
	 * "amount" taken from profile_per_day.
	 */
	public JSONArray getNumberOfProfilesPerDay(String d) throws JSONException{
		  Cursor c=this.databaseRO.rawQuery("SELECT * FROM tracking_info WHERE date<>"+d, null);
		  JSONArray jarray=null;
		  
		  if(c!=null && c.moveToFirst()){
			  jarray = new JSONArray();
			  
			  if (c.moveToFirst()) {
				  do{
				      JSONObject jobject = new JSONObject();
					  int ppd = c.getInt(c.getColumnIndex("profile_per_day"));
					  String date = c.getString(c.getColumnIndex("date"));
					  
					  jobject.put("day", date);
					  jobject.put("amount", ppd);
					  jarray.put(jobject);
				  }while(c.moveToNext());
			  }
		  }
		  if (c != null) c.close();
		  
		  return jarray;
	  }
	
	/**
	 * Same pattern as getNumberOfProfilesPerDay, but "amount" comes from own_profile_per_day.
	 */
	public JSONArray getNumberOfOwnProfilesPerDay(String d) throws JSONException{
		  Cursor c=this.databaseRO.rawQuery("SELECT * FROM tracking_info WHERE date<>"+d, null);
		  JSONArray jarray=null;
		  
		  if(c!=null && c.moveToFirst()){
			  jarray = new JSONArray();
			  
			  if (c.moveToFirst()) {
				  do{
					  JSONObject jobject = new JSONObject();
					  int opd = c.getInt(c.getColumnIndex("own_profile_per_day"));
					  String date = c.getString(c.getColumnIndex("date"));
					  
					  jobject.put("day", date);
					  jobject.put("amount", opd);
					  jarray.put(jobject);
				  }while(c.moveToNext());
			  }
		  }
		  if (c != null) c.close();
		  
		  return jarray;
	  }
	
	/**
	 * Same pattern again; "amount" comes from the column spelled celular_direct_per_day, which
	 * must match the table exactly.
	 */
	public JSONArray getNumberOfCellularDirectPerDay(String d) throws JSONException{
		  Cursor c=this.databaseRO.rawQuery("SELECT * FROM tracking_info WHERE date<>"+d, null);
		  JSONArray jarray=null;
		  
		  if(c!=null && c.moveToFirst()){
			  jarray = new JSONArray();
			  
			  if (c.moveToFirst()) {
				  do{
					  JSONObject jobject = new JSONObject();
					  int cd = c.getInt(c.getColumnIndex("celular_direct_per_day"));
					  String date = c.getString(c.getColumnIndex("date"));
					  
					  jobject.put("day", date);
					  jobject.put("amount", cd);
					  jarray.put(jobject);
				  }while(c.moveToNext());
			  }
		  }
		  if (c != null) c.close();
		  
		  return jarray;
	  }
}
