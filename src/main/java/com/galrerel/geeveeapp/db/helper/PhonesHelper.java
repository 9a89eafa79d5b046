/*
 * Stores address-book phone numbers in the phones table with a status, priority, owning user_id
 * and parsed form. Numbers are matched loosely: inserts look for an existing row by the last eight
 * characters, and getUserIdFromNumber searches both the raw and parsed columns with LIKE. Server
 * results are written back by exact number or by user id. markForDeletion sets status 3, which
 * drops a row out of the status-below-2 list from getPhonesForSubscription.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Phone;

public class PhonesHelper extends Database {

	private static PhonesHelper helper;

	private PhonesHelper(Context ctx) {
		super(ctx);

	}

	public synchronized static PhonesHelper getHelper(Context ctx) {
		if (helper == null) {
			helper = new PhonesHelper(ctx);
		}
		return helper; 
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("phones");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	/**
	 * Returns true when the insert branch ran and false when existing rows matching the suffix
	 * were updated instead. user_id is added only for the insert, so matched rows keep their
	 * owner.
	 */
	public boolean insertPhoneFromAddressBook(Phone value, boolean checkUpdate) {
		ContentValues phone = new ContentValues();
		phone.put("number", value.getNumber());
		phone.put("status", value.getStatus());
		phone.put("priority", value.getPriority());

		// checking to make not inserting duplicates or last 8 numbers that are
		// already saved
		boolean success;
		if (!checkUpdate || updatePhoneWithMatcher(phone, value.getNumber()) <= 0) {
			phone.put("user_id", value.getUserId());
			this.database.insert("phones", null, phone);
			success=true;
		}else{
			success=false;
		}
		return success;
	}

	public Cursor getPhonesForSubscription() {
		Cursor c = this.database.rawQuery("SELECT * FROM phones WHERE status<2", null);
		return c;

	}
	
	public long getUserIdFromNumber(String number) { 
		long userId = 0;
		// also match the number with formatting characters stripped
		String numberformat = number;
		if (number != null) {
			// Strips parentheses, spaces and hyphens, so "(555) 123-4567" becomes "5551234567".
			numberformat = number.replaceAll("[() -]", "");
		}
		String[] args = { "%" + number + "%", "%" + numberformat + "%", "%" + numberformat + "%",
				"%" + numberformat + "%" };
		Cursor c = this.database.rawQuery("SELECT * FROM phones WHERE number LIKE ? OR number LIKE ?"
				+ " OR number_parsed LIKE ? OR number_parsed LIKE ?", args);

		// When several rows match, the user_id of the last one wins, and 0 means no row matched.
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				userId = c.getLong(c.getColumnIndex("user_id"));
			} while (c.moveToNext());

		}

		if (c != null) {
			c.close();
		}
		return userId;
	} 
	public void updateAddressbookContactPhone(Phone value) {
		ContentValues phone = new ContentValues();
		phone.put("number_parsed", value.getParsed_number());
		phone.put("user_id", value.getUserId());
		phone.put("status", value.getStatus());
		phone.put("is_valid", value.isIs_valid());

		String where = "number=?";
		String[] args = { value.getNumber() };
		this.database.update("phones", phone, where, args);

	}
	
	public Cursor getPhoneForUser(Long userId) {
		// GROUP BY number returns one row per distinct number even if the same number was stored
		// more than once.
		Cursor c = this.database.rawQuery("SELECT _id, number, priority,number_parsed FROM phones WHERE user_id=" + userId
				+ " GROUP BY number", null);
		return c;

	}
	
	public int updatePhoneWithMatcher(ContentValues values, String number) {

		String where = "number LIKE ?";
		// For example, "+15551234567" gives the pattern "%51234567", which matches any stored
		// number ending in those eight characters. A number shorter than eight characters makes
		// substring throw StringIndexOutOfBoundsException.
		String[] args = { "%" + number.substring(number.length() - 8, number.length()) };
		return this.database.update("phones", values, where, args);

	}
	
	public int updatePhoneFromId(ContentValues values, long id) {
		String where = "user_id=?";
		String[] args = { String.valueOf(id) };

		return this.database.update("phones", values, where, args);

	}
	
	public void markForDeletion(long userid) {
		ContentValues cv = new ContentValues();
		cv.put("status", 3);
		String where = "user_id=?";
		String[] args = { String.valueOf(userid) };
		this.database.update("phones", cv, where, args);

	}

	public int delete(String where, String[] args) {
		return this.database.delete("phones", where, args);
	}

}
