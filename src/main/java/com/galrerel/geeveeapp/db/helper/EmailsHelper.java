/*
 * Reads and writes the emails table of address-book addresses, each with a status and an owning
 * user_id, through one shared instance from getHelper. Imports go through
 * insertEmailFromAddressBook, and later results are written back by exact address or by user id.
 * getEmailsForSubscription lists the rows whose status is still below 2.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Email;

public class EmailsHelper extends Database {

	private static EmailsHelper helper;

	private EmailsHelper(Context ctx) {
		super(ctx);

	}

	public synchronized static EmailsHelper getHelper(Context ctx) {
		if (helper == null) { 
			helper = new EmailsHelper(ctx);
		}
		return helper; 
	}
	
	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("emails");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	/**
	 * Returns 0 when an existing row with the same address was updated, otherwise the new row id
	 * from insert, which is -1 if SQLite rejects the row. user_id is added only after the update
	 * attempt, so an existing row keeps its owner.
	 */
	public long insertEmailFromAddressBook(Email value, boolean checkUpdate) {
		ContentValues email = new ContentValues();
		email.put("email", value.getEmail());
		email.put("status", value.getStatus());
		// update an already saved matching email instead of inserting a duplicate
		if (checkUpdate) {
			String where = "email=?";
			String[] args = { value.getEmail() };
			int nu = this.database.update("emails", email, where, args);
			if (nu > 0) {
				return 0;
			}
		}
		email.put("user_id", value.getUser_id());
		return this.database.insert("emails", null, email);
	}
	
	public Cursor getEmailsForSubscription() {
		// The cursor is returned open and the caller must close it.
		Cursor c = this.database.rawQuery("SELECT * FROM emails WHERE status<2", null);
		return c;

	}
	
	public void updateAddressbookContactEmail(Email value) {
		ContentValues phone = new ContentValues();
		phone.put("user_id", value.getUser_id());
		phone.put("status", value.getStatus());

		// Exact match, as in insertEmailFromAddressBook.
		String where = "email=?";
		String[] args = { value.getEmail() };
		this.database.update("emails", phone, where, args);

	}
	
	/**
	 * The id is bound as text and compared against the user_id column.
	 */
	public int updateEmailFromId(ContentValues values, long id) {
		String where = "user_id=?";
		String[] args = { String.valueOf(id) };

		return this.database.update("emails", values, where, args);

	}
	
	public int delete(String where, String[] args) {
		return this.database.delete("emails", where, args);
	}

}
