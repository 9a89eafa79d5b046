/*
 * Reads and writes the account table through generic insert, update and delete wrappers on the
 * inherited database handle, plus methods that map an Account object to and from a row. Reads go
 * through databaseRO and treat the first row found as the account, and getMyDisplayName joins that
 * row to contacts_profile by user_id. One shared instance is obtained through getHelper.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Account;

public class AccountHelper extends Database {

	/**
	 * Synchronized lazy creation; the first caller's Context builds the instance and contexts
	 * passed later are ignored.
	 */
	public static synchronized AccountHelper getHelper(Context ctx) {
		if (accountHelper==null){
			accountHelper = new AccountHelper(ctx);
		}

		return accountHelper;
	}


	/**
	 * Returns the number of rows changed, as SQLiteDatabase.update reports it.
	 */
	public int update(ContentValues values, String selection,
			String[] selectionArgs) {
		return database.update("account", values,
				selection, selectionArgs);
	}

	public long insert(ContentValues values) {
		return database.insert("account", null,
				values);
	}

	public int delete(String selection, String[] selectionArgs) {
		return database.delete("account", selection,
				selectionArgs);
	}

	private AccountHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns the new row id from insert, or -1 when SQLite rejects the row. The three optional
	 * columns are added only when they are non-null, so a null value leaves that column out of the
	 * insert entirely.
	 */
	public long addAccount(Account account){
		final ContentValues cv = new ContentValues();
		cv.put("pin", account.getPin());
		cv.put("ani", account.getAni());
		cv.put("user_id", account.getUser_id());
		cv.put("user_hash_id", account.getUser_hash_id());
		cv.put("galrerel_id", account.getGalrerel_id());
		cv.put("email", account.getEmail());
		cv.put("country", account.getCountry());
		cv.put("password", account.getPassword());
		cv.put("privacy_flags", account.getPrivacy_flags());
        cv.put("weather_id", account.getWeatherId());
		if (account.getFb_account_id()!=null){
			cv.put("fb_account_id",account.getFb_account_id());
		}
		if (account.getGplus_account_id()!=null){
			cv.put("gplus_account_id", account.getGplus_account_id());
		}
		if (account.getGeo_location()!=null){
			cv.put("geo_location", account.getGeo_location());
		}
		
		return insert(cv);
	}
	
	/**
	 * Matches the row by _id. Because null optional fields are not added to the values, an Account
	 * with a null fb_account_id, gplus_account_id or geo_location keeps whatever those columns
	 * already held rather than clearing them.
	 */
	public void updateAccount (Account account){
		final ContentValues cv = new ContentValues();
		cv.put("pin", account.getPin());
		cv.put("ani", account.getAni());
		cv.put("user_id", account.getUser_id());
		cv.put("user_hash_id", account.getUser_hash_id());
		cv.put("galrerel_id", account.getGalrerel_id());
		cv.put("email", account.getEmail());
		cv.put("country", account.getCountry());
		cv.put("password", account.getPassword());
		cv.put("privacy_flags", account.getPrivacy_flags());
        cv.put("weather_id", account.getWeatherId());
		if (account.getFb_account_id()!=null){
			cv.put("fb_account_id",account.getFb_account_id());
		}
		if (account.getGplus_account_id()!=null){
			cv.put("gplus_account_id", account.getGplus_account_id());
		}
		if (account.getGeo_location()!=null){
			cv.put("geo_location", account.getGeo_location());
		}
		String[] args = new String[]{String.valueOf(account.get_id())};
		update(cv, "_id=?", args);
	}
	
	/**
	 * Never returns null: when there are no rows, the result is a new Account with nothing set, so
	 * callers use hasAccount to tell the two cases apart.
	 */
	public Account getAccount() {
		final Account account = new Account();
		final String sql = "SELECT * FROM account";
		final Cursor c = databaseRO.rawQuery(sql, null);
		if (c.moveToFirst()) {
			account.set_id(c.getLong(c.getColumnIndex("_id")));	
			account.setPin(c.getLong(c.getColumnIndex("pin")));
			account.setPrivacy_flags(c.getInt(c.getColumnIndex("privacy_flags")));
			account.setUser_id(c.getLong(c.getColumnIndex("user_id")));
			account.setFb_account_id(c.getString(c.getColumnIndex("fb_account_id")));
			account.setGplus_account_id(c.getString(c.getColumnIndex("gplus_account_id")));
			account.setAni(c.getString(c.getColumnIndex("ani")));
			account.setUser_hash_id(c.getString(c.getColumnIndex("user_hash_id")));
			account.setGalrerel_id(c.getString(c.getColumnIndex("galrerel_id")));
			account.setEmail(c.getString(c.getColumnIndex("email")));
			account.setCountry(c.getString(c.getColumnIndex("country")));
			account.setPassword(c.getString(c.getColumnIndex("password")));
			account.setGeo_location(c.getString(c.getColumnIndex("geo_location")));
            account.setWeatherId(c.getLong(c.getColumnIndex("weather_id")));
		}
		c.close();
		return account;
	}
	
	public boolean hasAccount() {
		final String sql = "SELECT * FROM account";
		final Cursor c = databaseRO.rawQuery(sql, null);
		final boolean result = c.moveToFirst();
		c.close();
		return result;
	}

    /**
     * Sets weather_id on every account row whose user_id matches; when none matches, no row
     * changes.
     */
    public void insertWheather(long userid, long weatherid){
        final ContentValues cv = new ContentValues();
        cv.put("weather_id",weatherid);
        update(cv, "user_id=?", new String[]{String.valueOf(userid)});
    }
	
	/**
	 * Returns an empty string, not null, when no contacts_profile row shares the account's
	 * user_id; when several rows match, the first one read is used.
	 */
	public String getMyDisplayName() {
		String name ="";
		final String sql = "SELECT display_name " +
				"FROM account " +
				"INNER JOIN contacts_profile " +
				"ON account.user_id=contacts_profile.user_id";
		final Cursor c = databaseRO.rawQuery(sql, null);
		if (c.moveToFirst()) {
			 name = c.getString(0);
		}
		c.close();
		return name;
	}

	
	
	/**
	 * Instance kept and returned by getHelper.
	 */
	private static AccountHelper accountHelper = null;
	
	
}
