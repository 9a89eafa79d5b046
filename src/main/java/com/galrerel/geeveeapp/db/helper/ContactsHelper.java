/*
 * Reads and writes the contacts table of the app's SQLite database, joining it with
 * contacts_profile, phones, emails, country_v2, chats and contacts_search_temp to feed lists,
 * counts and lookups, through one process-wide instance obtained from getHelper. Rows with user_id
 * above 0 are account contacts whose profile row is keyed by user_id, while rows with user_id 0
 * come from the address book and reach their profile, phones and emails through contacts._id. Most
 * writers are synchronized on the one instance and use the inherited database handle.
 * Cursor-returning readers hand an open cursor to the caller, who must close it, while getters
 * returning a Contact copy one row through serializeRow_ and close their own cursor. Name filters
 * are pasted into the SQL after escapeQuotes doubles their quotes, and id lists go through
 * splitIds and placeholders as bind arguments.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Extends Database to reach the inherited database and databaseRO handles that every method here
 * queries or updates.
 */
public class ContactsHelper extends Database {
	/**
	 * Shared instance, created lazily by getHelper; nothing here resets it, so it stays for the
	 * rest of the process.
	 */
	private static ContactsHelper contactsHelper;
	/**
	 * Context captured by the first getHelper call; used to reach ContactsProfileHelper and the
	 * content resolver.
	 */
	private Context context;

	/**
	 * Private so instances only come from getHelper.
	 */
	private ContactsHelper(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Synchronized so two threads calling at once cannot build two instances; any context passed
	 * after the first call is ignored.
	 */
	public static synchronized ContactsHelper getHelper(Context context) {
		if (contactsHelper == null)
			contactsHelper = new ContactsHelper(context);
		return contactsHelper;
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeQuotes(String value) {
		// Example: O'Neil becomes O''Neil, so the literal '%O''Neil%' is read by SQLite as the
		// pattern %O'Neil%. A null value throws NullPointerException.
		return value.replace("'", "''");
	}

	// splits a comma separated id list into bind arguments
	private static String[] splitIds(String ids) {
		// String.split drops trailing empty pieces, so "12, 34," gives ["12", " 34"], then ["12",
		// "34"] after trimming; an empty string still yields one empty element, and null throws.
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	/**
	 * Builds count comma-separated question marks: 3 gives "?,?,?" and 0 gives an empty string.
	 * Callers size it from the splitIds result so placeholders and bind arguments line up one to
	 * one.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}
	
	/**
	 * Returns the stored _id when a row with the same user_id exists, otherwise the new row id
	 * from insert, which is -1 if the insert fails. The user id is turned into text because
	 * getIdIfExists binds it as a string.
	 */
	public synchronized long insertContact(Contact value) {
		// check if exists and return
		long id = getIdIfExists(String.valueOf(value.getUserId()));
		// getIdIfExists yields 0 for no match, so any non-positive id leads to the insert. A
		// Contact whose user id is 0 resolves to an already stored row with user_id 0 if there is
		// one, and nothing new is inserted.
		if (id <= 0) {
			// composeValues leaves optional columns out when unset, so the inserted row takes the
			// table defaults for them.
			id = database.insert("contacts", null, composeValues(value));
		}
		return id;
	}
	
	public synchronized long insertContact(ContentValues values) {
		// ContentValues.get returns an Object, and String.valueOf turns a missing user_id into the
		// text "null", which then serves as the lookup key.
		long id = getIdIfExists(String.valueOf(values.get("user_id")));
		if (id <= 0) {
			id = database.insert("contacts", null, values);
		}
		return id;
	}
	
	/**
	 * Returns 0 when no row has this user_id. The finally block closes the cursor even if getLong
	 * throws; with several matching rows, moveToFirst takes whichever SQLite returns first.
	 */
	private long getIdIfExists(String userid) {
		Cursor c = databaseRO.rawQuery("SELECT _id FROM contacts WHERE user_id=?", new String[]{userid});
		try {
			if (c.moveToFirst()){
				return c.getLong(0);
			}else{
				return 0;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Creates a row holding only the device contact id and its source name; every other column
	 * takes its default, and the new row id, or -1 on failure, is returned.
	 */
	public synchronized long insertAddressBookContact(Contact value) {
		ContentValues contact = new ContentValues();
		contact.put("android_contact_id",
				value.getAndroid_contact_id());
		contact.put("android_source_name",
				value.getAndroid_display_name_source());
		return database.insert("contacts", null, contact);
	}
	
	/**
	 * Writes account fields onto an existing row matched by _id and returns the number of rows
	 * changed, 0 when the id is unknown.
	 */
	public synchronized int updateAddressbookContact(Contact value) {
		ContentValues contact = new ContentValues();
		contact.put("pin", value.getPin());
		contact.put("ani", value.getAni());
		contact.put("user_id", value.getUserId());
		contact.put("user_hash_id", value.getUserHashId());
		contact.put("country", value.getCountry());
		contact.put("galrerel_id", value.getGalreRelId());
		contact.put("email", value.getEmail());
		contact.put("privacy_flags",
				value.getPrivacyFlags());

		// Google Plus and Facebook ids are only written when non-null, so a null never clears a
		// stored id.
		if (value.getgPlusAccountId() != null)
			contact.put("gplus_account_id",
					value.getgPlusAccountId());
		if (value.getFacebookAccountId() != null)
			contact.put("fb_account_id",
					value.getFacebookAccountId());

		String where = "_id=? ";
		String[] args = { String.valueOf(value.getId()) };
		return database.update("contacts", contact, where, args);
	}
	
	/**
	 * Returns an open cursor with _id and user_id of rows linked to the given device contact id;
	 * the caller must close it. It reads through database, not databaseRO.
	 */
	public Cursor getAddressbookContactUserId(long contact_id) {
		String sql = "SELECT _id,user_id FROM contacts WHERE android_contact_id=? ";
		
		Cursor c = database.rawQuery(sql, new String[]{String.valueOf(contact_id)});
		
		return c;
	}

	/**
	 * Updates the row whose user_id matches and then returns 0; only when no row matched does it
	 * insert and return the new row id, or -1. So 0 means updated and a positive value means
	 * inserted.
	 */
	public synchronized long insertOrUpdateSocialNetworkContact(Contact value) {
		
		ContentValues contact = new ContentValues();
		contact.put("pin", value.getPin());
		contact.put("ani", value.getAni());
		contact.put("user_id", value.getUserId());
		contact.put("user_hash_id", value.getUserHashId());
		contact.put("country", value.getCountry());
		contact.put("galrerel_id", value.getGalreRelId());
		contact.put("email", value.getEmail());
		contact.put("privacy_flags",
				value.getPrivacyFlags());

		if (value.getgPlusAccountId() != null)
			contact.put("gplus_account_id",
					value.getgPlusAccountId());
		if (value.getFacebookAccountId() != null)
			contact.put("fb_account_id",
					value.getFacebookAccountId());

		String where = "user_id=? ";
		String[] args = { String.valueOf(value.getUserId()) };
		// update returns the count of changed rows; any positive count skips the insert, so the
		// same ContentValues serve both paths.
		if(database.update("contacts", contact, where, args)>0)
			return 0;
		else
			return database.insert("contacts", null, contact);
	}


	/**
	 * Takes the Google Plus id first and the Facebook id only when there is no Google Plus id. The
	 * chosen id is both the only value written and the match key quoted into the where clause: an
	 * id of 12'3 becomes gplus_account_id='12''3'.
	 */
	public synchronized long insertOrUpdateSocialNetworkEmptyContact(
			Contact value) {
		String where = null;
		ContentValues contact = new ContentValues();
		if (value.getgPlusAccountId() != null) {
			contact.put("gplus_account_id",
					value.getgPlusAccountId());
			where = "gplus_account_id='"
					+ escapeQuotes(value.getgPlusAccountId()) + "'";
		} else if (value.getFacebookAccountId() != null) {
			contact.put("fb_account_id",
					value.getFacebookAccountId());
			where = "fb_account_id='"
					+ escapeQuotes(value.getFacebookAccountId()) + "'";
		}
		
		// Returns 0 when an existing row carried that id, otherwise inserts a row holding only
		// that id and returns its row id.
		if(database.update("contacts", contact, where, null)>0)
			return 0;
		else
			return database.insert("contacts", null, contact);
	}

	/**
	 * Shared path for several setters below; returns the number of rows changed. A null
	 * whereClause updates every row.
	 */
	public synchronized int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		return database.update("contacts", values, whereClause, whereArgs);
	}

	/**
	 * Sets the flag on one row by _id. The Boolean is bound by the platform as 1 or 0, which
	 * serializeRow_ reads back with == 1.
	 */
	public synchronized void updateContactSelectedState(long id,
			boolean select) {
		ContentValues values = new ContentValues();
		values.put("selected", select);

		String where = "_id=?";
		String[] args = { String.valueOf(id) };
		database.update("contacts", values, where, args);
	}

	/**
	 * Null where clause and arguments apply the flag to every row in the table at once.
	 */
	public synchronized void updateAllContactsSelectedState(boolean select) {
		ContentValues values = new ContentValues();
		values.put("selected", select);
		database.update("contacts", values, null, null);
	}
	
	// marks the selected address book contacts as invited
	public synchronized void updateInvitedContacts() {
		ContentValues values = new ContentValues();
		// Clearing selected in the same update means a second call finds nothing left to mark.
		values.put("selected", false);
		values.put("subscription_status", ContactsTable.SubscriptionStatus.OUTGOING);
		// Only rows that are both selected and have user_id 0 qualify, so selected account
		// contacts keep their flag and status.
		String where = "selected=? AND user_id =?";
		String[] args = { "1", "0"};
		database.update("contacts", values, where, args);
	}

	/**
	 * Stamps the current time in milliseconds since the epoch, from Date.getTime(), on every row
	 * with the given user_id. The update goes through the content resolver and ContactProvider
	 * instead of the database handle, so it passes through whatever that provider does for this
	 * URI.
	 */
	public synchronized void updateLastTimeContacted(String userid) {
		ContentValues values = new ContentValues();
		values.put("last_time_contacted",
				new Date().getTime());
		
		context.getContentResolver().update(
				ContactProvider.CONTENT_URI_CONTACTS,
				values,
				"user_id=?",
				new String[] {userid}
				);
	}
	
	/**
	 * Matches rows by user_id, while the overload taking a Contact matches by _id; this one binds
	 * the Boolean, the other puts 1 or 0 explicitly.
	 */
	public synchronized void updateStarredContact(long userid, boolean starred) {
		ContentValues cv = new ContentValues();
		cv.put("starred", starred);
		update(cv, "user_id=?", new String[]{String.valueOf(userid)});
	}
	
	/**
	 * Matches rows by user_id and stores the flag that serializeRow_ reads back from the mute
	 * column.
	 */
	public synchronized void updateMutedContact(long userid, boolean muted) {
		ContentValues cv = new ContentValues();
		cv.put("mute", muted);
		update(cv, "user_id=?", new String[]{String.valueOf(userid)});
	}
	
	/**
	 * Only updates weather_id on rows already stored for the user id; with no such row nothing is
	 * written.
	 */
	public synchronized void insertWheather(long userid, long weatherid) {
		ContentValues cv = new ContentValues();
		cv.put("weather_id", weatherid);
		update(cv, "user_id=?", new String[]{String.valueOf(userid)});
	}
	
	public synchronized void updateStarredContact(Contact contact, boolean starred) {
		// A null contact is ignored instead of throwing.
		if (contact != null) {
			ContentValues cv = new ContentValues();
			cv.put("starred", starred ? 1 : 0);
			update(cv, "_id=?", new String[]{String.valueOf(contact.getId())});
		}
	}

	/**
	 * Deletes from contacts only and returns how many rows went; a null where clause removes all
	 * rows.
	 */
	public synchronized int delete(String where, String[] args) {
		return database.delete("contacts", where, args);
	}

	/**
	 * SQLiteQueryBuilder over contacts alone, with no grouping or having; the selection arguments
	 * bind into the caller's selection.
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("contacts");

		return queryBuilder.query(databaseRO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Same as the overload above, but the caller names the tables expression, so a join string can
	 * be passed in.
	 */
	public Cursor query(String tables, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tables);

		return queryBuilder.query(databaseRO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Every column of every contacts row; getContactsAndProfile walks this cursor row by row.
	 */
	public Cursor getFullTable() {
		return databaseRO.rawQuery("SELECT * FROM contacts",
				new String[] {});
	}

	/**
	 * True when at least one row has this user_id.
	 */
	public boolean hasContact(String userid) {
		Cursor c = databaseRO
				.rawQuery("SELECT _id FROM contacts WHERE user_id=?", new String[] {userid});
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	// matches on the last 8 digits of the number
	public Contact getContactByAni(String ani) {
		// Example: +4915112345678 gives the suffix 12345678; an input of 8 characters or fewer is
		// used whole.
		String s = "";
		if (ani.length() > 8) {
			s = ani.substring(ani.length() - 8, ani.length());
		} else {
			s = ani;
		}

		Contact contact = null;
		// The SQL cuts each stored ani to its last 8 characters and tests that they end with the
		// suffix; a LIKE with only a leading % anchors the match at the end. Only the first
		// matching row becomes a Contact.
		Cursor mCursor = databaseRO.rawQuery("SELECT * FROM contacts WHERE substr(ani, length(ani) - 7 , 8) LIKE '%"
				+ escapeQuotes(s) + "'", null);
		
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		
		return contact;
	}
	
	/**
	 * Reads one row by _id and returns null when there is none; no profile is attached, unlike
	 * getFullContactById.
	 */
	public Contact getContactById(long id) {
		Contact contact = null;
		Cursor mCursor = databaseRO.rawQuery("SELECT * FROM contacts WHERE _id=?", new String[] {String.valueOf(id)});
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		return contact;
	}
	
	/**
	 * The same number is bound to both _id and user_id, so one row whose local id equals it and
	 * another whose user id equals it can both match; moveToFirst keeps only one of them.
	 */
	public Contact getContactByIdorUserId(long id) {
		Contact contact = null;
		Cursor mCursor = databaseRO.rawQuery("SELECT * FROM contacts WHERE _id=? or user_id=?",
				new String[] {String.valueOf(id), String.valueOf(id)});
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		return contact;
	}

	/**
	 * Reads the row by user_id and, when found, attaches the profile fetched with that same user
	 * id string; with no row it returns null and the profile helper is not called.
	 */
	public Contact getFullContactByUserId(String userid) {
		String sql = "SELECT * FROM contacts WHERE user_id=?";
		Cursor mCursor = databaseRO.rawQuery(sql, new String[]{userid});
		Contact contact = null;
		if (mCursor.moveToFirst()) {
			contact = serializeRow_(mCursor);
		}
		mCursor.close();

		if (contact != null)
			contact.setProfile(ContactsProfileHelper.getHelper(context)
					.getProfile(userid));

		return contact;
	}

	public Contact getFullContactById(long id) {
		Contact contact = null;
		// The id is a long, so the concatenated text holds only digits and an optional minus sign.
		Cursor mCursor = databaseRO.rawQuery("SELECT * FROM contacts WHERE _id=" + id, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();

		if (contact != null) {
			// Address-book rows keep their profile under contacts._id and account rows under
			// user_id, so the profile key switches on a user id of 0.
			if (contact.getUserId() == 0) // from phone list
				contact.setProfile(ContactsProfileHelper.getHelper(context)
						.getProfile(contact.getId()));
			else
				contact.setProfile(ContactsProfileHelper.getHelper(context)
						.getProfile(contact.getUserId()));
		}

		return contact;
	}

	/**
	 * Returns null for null or empty input before any query; otherwise the first matching row,
	 * without a profile.
	 */
	public Contact getContactByUserId(String userid) {
		if (userid == null || userid.length() == 0)
			return null;
		Contact contact = null;
		Cursor mCursor = databaseRO.rawQuery("SELECT * FROM contacts WHERE user_id=?", new String[] {userid});
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		return contact;
	}

	/**
	 * Builds one list from three parts: account contacts with their country name, address-book
	 * contacts with a phone and address-book contacts with an email. The caller must close the
	 * cursor.
	 */
	public Cursor getContactsForSubscription(String filter) {
		// Account rows get a single space as ordering, which sorts before letters and digits, so
		// they lead under the final order by ordering. For address-book rows the country column
		// carries a phone number or email; the phone and email parts are sorted by priority, email
		// being 5, and grouped by grouping_id so each contact keeps one row.
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr, ' ' as ordering, country_v2.country_name as country, contacts.user_id as grouping_id, 0 as priority, small_photo_uri, display_name_normalize  FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id inner join country_v2 on upper(contacts.country)=upper(country_v2.country_iso_code) where contacts.user_id>0"
				+ " union "
				+ "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr,  display_name_abr as ordering, phones.number as country, phones.user_id as grouping_id, phones.priority as priority, small_photo_uri, display_name_normalize  FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id inner join phones on contacts._id=phones.user_id where contacts.user_id=0 group by grouping_id"
				+ " union "
				+ "SELECT contacts._id as _id, display_name, display_name_abr,  display_name_abr as ordering, emails.email as country, emails.user_id as grouping_id, 5 as priority, small_photo_uri, display_name_normalize  FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id inner join emails on contacts._id=emails.user_id where contacts.user_id=0 group by grouping_id order by priority desc) group by grouping_id) ";
		// The name filter wraps the whole union and matches either the normalized or the plain
		// display name anywhere in the text.
		if (!TextUtils.isEmpty(filter))
			sql += " WHERE (display_name_normalize LIKE '%"
				+ escapeQuotes(filter.trim())
				+ "%' OR display_name LIKE '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sql += "order by ordering";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Same shape as the subscription list, but limited to rows whose gplus_account_id is not '0';
	 * address-book rows get an empty country and also carry user_id, online_status and resource.
	 */
	public Cursor getContactsForGPlusSubscription(String filter) {
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr, ' ' as ordering, country_v2.country_name as country,  contacts.user_id as user_id, small_photo_uri, display_name_normalize, contacts.user_id as grouping_id, online_status, resource FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id inner join country_v2 on upper(contacts.country)=upper(country_v2.country_iso_code) where contacts.user_id>0 and contacts.gplus_account_id <>'0'"
				+ " union "
				+ "select contacts._id as _id, display_name, display_name_abr,  display_name_abr as ordering, '' as country  ,  contacts.user_id as user_id, small_photo_uri, display_name_normalize, contacts.user_id as grouping_id, online_status, resource FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id where contacts.user_id=0 and contacts.gplus_account_id <>'0'"
				+ ") ";
		if (!TextUtils.isEmpty(filter))
			sql += " WHERE (display_name_normalize LIKE '%"
				+ escapeQuotes(filter.trim())
				+ "%' OR display_name LIKE '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sql += "order by ordering";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Like the Google Plus list but on fb_account_id, and both halves also require
	 * subscription_status to equal SubscriptionStatus.NONE.
	 */
	public Cursor getContactsForFacebookSubscription(String filter) {
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr, ' ' as ordering, country_v2.country_name as country,  contacts.user_id as user_id, small_photo_uri, display_name_normalize   FROM contacts  inner join contacts_profile on contacts.user_id=contacts_profile.user_id  inner join country_v2 on upper(contacts.country)=upper(country_v2.country_iso_code)  where contacts.user_id>0 and contacts.fb_account_id <>'0' AND contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.NONE
				+ " union "
				+ "select contacts._id as _id, display_name, display_name_abr,  display_name_abr as ordering, '' as country,  contacts.user_id as user_id, small_photo_uri, display_name_normalize   FROM contacts  inner join contacts_profile on contacts._id=contacts_profile.user_id  where contacts.user_id=0 and contacts.fb_account_id <>'0' AND contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.NONE
				+ ") ";
		if (!TextUtils.isEmpty(filter))
			sql += " WHERE (display_name_normalize LIKE '%"
				+ escapeQuotes(filter.trim())
				+ "%' OR display_name LIKE '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sql += "order by ordering";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	
	/**
	 * Account contacts with profile status and base photo uri where profile_status is below 2,
	 * passed as a bind argument; countContactsForProfileUpdate counts the same join and condition.
	 */
	public Cursor getContactsForProfileUpdate(){
		String sql = "SELECT contacts.user_id, profile_status, base_photo_uri "
				+"FROM contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id "
				+"WHERE profile_status < ? ";
		
		return database.rawQuery(sql, new String[]{String.valueOf(2)});
	}
	
	/**
	 * Returns 0 when the count query yields no row.
	 */
	public int  countContactsForProfileUpdate(){
		String sql = "SELECT COUNT(*) FROM contacts"
				+ " INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id "
				+ "WHERE profile_status < ? ";

		Cursor c = database.rawQuery(sql,
				new String[] { String.valueOf(2) });
		int count = 0;
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return  count;
	}
	
	/**
	 * Keeps only account rows whose profile_status equals 2, sorted by display name; the count
	 * method below uses the same condition without the sort.
	 */
	public Cursor getContactsForProfileImageUpdate(){
		 String sql = "SELECT contacts.user_id, profile_status, base_photo_uri "
				 +"FROM contacts INNER JOIN contacts_profile "
				 		+ "ON contacts.user_id = contacts_profile.user_id "
				 +"WHERE profile_status =? AND contacts.user_id >0 "
					+" ORDER BY display_name ASC";
			
		return database.rawQuery(sql, new String[]{String.valueOf(2)});
	}
	
	public int  countContactsForProfileImageUpdate(){
		String sql = "SELECT COUNT(*) FROM contacts"
				+ " INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id "
				+ "WHERE profile_status =? AND contacts.user_id >0 ";

		Cursor c = database.rawQuery(sql,
				new String[] { String.valueOf(2) });
		int count = 0;
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return  count;
	}

	// filter[0]: only starred, filter[1]: optional name filter
	public Cursor getRecentContactsForMessagesList(String[] filter) {
		// Boolean.parseBoolean returns true only for "true" in any letter case, so null or other
		// text means no starred filter. The array must have at least one element.
		boolean starred = Boolean.parseBoolean(filter[0]);
		String filtername = "";
		// The name filter applies only when exactly two elements are given and the second is not
		// null.
		if (filter.length == 2 && filter[1] != null) {
			filtername += " AND (display_name_normalize like '%" + escapeQuotes(filter[1].trim()) + "%'"
					+ " OR display_name like '%" + escapeQuotes(filter[1].trim()) + "%'" + " )";
		}

		String sqlt = "SELECT * FROM (";
		// Up to five most recently contacted rows, sorted by last_time_contacted before the limit,
		// with ' ' as ordering so they sort above the alphabetical list. Their ordering differs
		// from the alphabetical copy, so UNION keeps both and a recent contact shows at the top
		// and again in its place.
		String sqlbuddies = "SELECT * FROM (SELECT contacts._id as _id, display_name, ' ' as ordering, display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status as status, display_name_normalize  FROM contacts INNER JOIN contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.last_time_contacted > 0"
				+ " ORDER BY contacts.last_time_contacted DESC limit 5) union ";
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status as status, display_name_normalize "
				+ "FROM contacts INNER JOIN contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ "WHERE contacts.user_id > 0) ";
		
		// While searching, the recent block is left out and results come only from the
		// alphabetical part.
		if(filtername.length() == 0)
			sqlt += sqlbuddies + sql; 
		else
			sqlt += sql;
		
		// Applies to both parts: only rows whose status equals BOTH survive, and WHERE 1=1 lets
		// each following condition start with AND.
		sqlt += ") WHERE 1=1 AND status=" + ContactsTable.SubscriptionStatus.BOTH;
		if (starred)
			sqlt += " AND starred>0 ";
		
		sqlt += filtername;
		sqlt += " ORDER BY ordering ";

		Cursor c = database.rawQuery(sqlt, null);
		return c;
	}
	
	/**
	 * Builds a Contact with its profile for every row, issuing one profile query per row, so the
	 * cost grows with the table. An empty table returns an empty list.
	 */
	public ArrayList<Contact> getContactsAndProfile() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Contact contact;
		ContactProfile contactProfile;
		Cursor mCursor = getFullTable();
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			do {
				// serializeContactRow skips last_time_contacted, last_time_logged and
				// friends_since, so those fields keep the Contact defaults here.
				contact = serializeContactRow(mCursor);
				// Example: a row with _id 7 and user id 0 asks for profile "7", while a row with
				// user id 42 asks for "42".
				contactProfile = ContactsProfileHelper.getHelper(
						context).getProfile(String.valueOf(contact.getUserId() == 0 ? contact.getId() : contact.getUserId()));

				contact.setProfile(contactProfile);
				
				list.add(contact);
				
			} while (mCursor.moveToNext());
		}
		
		if (mCursor != null)
			mCursor.close();
		return list;
	}
	
	/**
	 * galrerel true limits the list to account contacts whose status equals BOTH; false adds
	 * address-book contacts that have at least one phone. Account rows with status DELETED are
	 * left out either way.
	 */
	public Cursor getFullContactList(String filter, boolean galrerel,
			boolean starred) {
		
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering,display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, display_name_normalize "
				+ "FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ "WHERE contacts.user_id>0 AND subscription_status<>" + ContactsTable.SubscriptionStatus.DELETED + " ";
		if (galrerel)
			sql += " AND subscription_status=" + ContactsTable.SubscriptionStatus.BOTH + ") WHERE 1=1  ";
		else
			sql += "union SELECT contacts._id as _id, display_name,  display_name_abr as ordering,display_name_abr,  small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, display_name_normalize"
					+ " FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id inner join phones on contacts._id=phones.user_id"
					+ " WHERE contacts.user_id=0) WHERE 1=1 ";
		
		if (starred)
			sql += " AND starred>0 ";
		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "display_name like '%" + escapeQuotes(filter.trim()) + "%' )";

		sql += "order by ordering";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	// friends together with group chats
	public Cursor getGalreRelContactsAndGroups(String filter) {
		// The same name condition goes into both the contact query and the room query; for rooms
		// it tests the names of the members, so a room is listed when any member matches.
		String filterDisplayName = "";
		boolean isSearching = false;
		if (!TextUtils.isEmpty(filter)) {
			isSearching = true;
		}
		
		if (isSearching)
			filterDisplayName = " AND (contacts_profile.display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "contacts_profile.display_name like '%" + escapeQuotes(filter.trim()) + "%' )";

		// Both selects must produce 16 columns in the same order: rooms fill the contact columns
		// with empty strings and 0, contacts fill the room columns with 0 or '', and isroom tells
		// them apart.
		String sql = "SELECT * FROM (SELECT "
				+ "contacts._id as _id, display_name, display_name_abr as ordering," + "display_name,"
				+ " small_photo_uri, starred, online_status, resource,"
				+ "contacts.user_id as grouping_id, display_name_normalize "
				+ ", 1 AS status_order,0 as isroom,0 as has_image,'' as image_uri,'' as room_subject,'' as status"
				+ " FROM contacts inner join contacts_profile "
				+ "ON contacts.user_id=contacts_profile.user_id " + " WHERE contacts.user_id>0"
				+ " AND subscription_status<>" + ContactsTable.SubscriptionStatus.DELETED
				+ " AND subscription_status=" + ContactsTable.SubscriptionStatus.BOTH
				+ filterDisplayName + " )";
		
		// Rooms are grouped by room_id so each appears once whatever its member count. The final
		// ORDER BY applies to the whole union; rooms carry an empty normalized name and sort ahead
		// of contacts with a non-empty one.
		String sqlGroups = " UNION SELECT * FROM "
				+ "( SELECT "
				+ "chats._id, '','','','','','','',0,'', 2 AS status_order,1 as isroom,"
				+ "chats.has_image, chats.image_uri, chats.room_subject, chats.status "
				+ "  FROM chats LEFT JOIN chat_contacts "
				+ "LEFT JOIN contacts_profile "
				+ "ON  contacts_profile.user_id = chat_contacts.user_id "
				+ " WHERE chats.room_id=chat_contacts.room_id AND is_room=1  "
				+ filterDisplayName
				+ " GROUP BY chats.room_id) " + "ORDER BY display_name_normalize";
		
		sql += sqlGroups;

		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	
	/**
	 * With a positive userid only the account row for that user id is returned, whatever its
	 * status; otherwise account rows with status BOTH and address-book rows with a phone are
	 * returned, kept only when must_sync is 1.
	 */
	public Cursor getContactsForAddressBookLink(long userid) {
		String sql = "SELECT * FROM (SELECT contacts._id, contacts.user_id as uid, ani, subscription_status, android_contact_id, galrerel_raw_contact_id, android_source_name, must_sync, first_name, last_name, display_name "
				+ " FROM contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id";
		
		if (userid <= 0) {
			sql += " WHERE subscription_status = "
					+ ContactsTable.SubscriptionStatus.BOTH
				    + " UNION "
					+ "SELECT contacts._id, contacts.user_id as uid, ani, subscription_status, android_contact_id, galrerel_raw_contact_id, android_source_name, must_sync, first_name, last_name, display_name "
					+ " FROM contacts"
					+ " INNER JOIN contacts_profile ON contacts._id = contacts_profile.user_id"
					+ " INNER JOIN phones ON contacts._id = phones.user_id";
		}
		// Closes the derived table in both branches so the conditions below can refer to uid and
		// must_sync.
		sql += ") WHERE 1=1";

		if(userid>0){
			// userid is a long, so only digits reach the SQL text.
			sql += " AND uid =" + String.valueOf(userid);	
		}else
			sql += " AND must_sync=1";

		return databaseRO.rawQuery(sql, null);
	}

	/**
	 * Account contacts with a non-empty galrerel_id and a status other than DELETED, plus
	 * address-book contacts with a phone when galrerel is false, sorted by display_name.
	 */
	public Cursor getContactListForFriendsList(String filter, boolean galrerel,
			boolean starred) {
		
		// birthday is 1 when the last four characters of dob equal today's month and day from
		// strftime('%m%d','now'): dob 19900315 gives 0315 and matches on 15 March. SQLite
		// evaluates 'now' in UTC.
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
				+ "CASE WHEN (strftime('%m%d', 'now') = (substr(dob, length(dob)-3,length(dob)+1))) THEN 1 ELSE 0 END as birthday, display_name_normalize"
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.user_id>0"
				+ " and ifnull(contacts.galrerel_id,'') <> ''"
				+ " AND subscription_status<>" + ContactsTable.SubscriptionStatus.DELETED + " ";

		if (galrerel)
			sql += " ) WHERE 1=1  ";
		else
			sql += "union SELECT contacts._id as _id, display_name,  display_name_abr as ordering,  small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
					+ " 0 as birthday, display_name_normalize "
					+ "FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id"
					+ " inner join phones on contacts._id=phones.user_id"
					+ " WHERE contacts.user_id=0) as contacts WHERE 1=1 ";

		if (starred)
			sql += " AND starred>0 ";

		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim())
					+ "%'" + " OR display_name like '%" + escapeQuotes(filter.trim()) + "%' )";

		sql += " order by display_name ";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	// friends list with incoming requests and new contacts on top; while searching also the server results
	public Cursor getContactListForFriendsListAndSearch_V2(String filter, boolean galrerel,
			boolean starred) {
		
		// Main rows get status_order 3; their section repeats display_name_abr, while incoming and
		// new rows carry a fixed label there instead.
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, display_name_abr as section, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
				+ "CASE WHEN (strftime('%m%d', 'now') = (substr(dob, length(dob)-3,length(dob)+1))) THEN 1 ELSE 0 END as birthday, display_name_normalize, 3 as status_order"
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.user_id>0"
				+ " and ifnull(contacts.galrerel_id,'') <> ''"
				+ " AND subscription_status<>" + ContactsTable.SubscriptionStatus.DELETED + " ";

		if (galrerel)
			sql += " ) WHERE 1=1  ";
		else
			sql += "union SELECT contacts._id as _id, display_name,  display_name_abr as ordering, display_name_abr as section,  small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
					+ " 0 as birthday, display_name_normalize, 3 as status_order "
					+ "FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id"
					+ " inner join phones on contacts._id=phones.user_id"
					+ " WHERE contacts.user_id=0) as contacts WHERE 1=1 ";

		if (starred)
			sql += " AND starred>0 ";

		if (!TextUtils.isEmpty(filter)) {
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim())
					+ "%'" + " OR display_name like '%" + escapeQuotes(filter.trim()) + "%' )";

			// While searching, rows from contacts_search_temp are added with resource 'search_ws'
			// and starred, online status and last login set to 0, which sets them apart from
			// stored contacts.
			sql += "union SELECT * FROM (SELECT contacts_search_temp._id as _id, display_name,  display_name_abr as ordering, display_name_abr as section, "
				+ " small_photo_uri, 0 as starred, "
				+ "0 as online_status, 'search_ws' as resource, contacts_search_temp.user_id"
				+ " as grouping_id, 0 as last_time_logged, contacts_search_temp.subscription_status, "
				+ " 0 as birthday, "
				+ "display_name_normalize, 3 as status_order"
				+ " FROM contacts_search_temp "
				+ " WHERE (contacts_search_temp.display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%'" + " OR "
				+ "contacts_search_temp" + "." + "display_name like '%"
				+ escapeQuotes(filter.trim()) + "%' )"
				+ " GROUP BY " + "grouping_id" + ")";
		}
		
		// Appended before the header parts are put in front, this ORDER BY ends the whole
		// compound: incoming rows (0) first, then new ones (1), then the rest (3), each group
		// alphabetical.
		sql += " order by " + " status_order, display_name ";
				
		String sqlIncoming = "SELECT * "
		+ "FROM ("
		+ "SELECT contacts._id as _id, display_name,  display_name_abr as ordering, "
		+ "'contact_incoming'" + " as section, "
		+ " small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
		+ " 0 as birthday, display_name_normalize, "
		+ "0 as status_order "
		+ " FROM  contacts INNER JOIN contacts_profile on contacts.user_id=contacts_profile.user_id "
		+ " WHERE contacts.user_id >0 and contacts.subscription_status=" + ContactsTable.SubscriptionStatus.INCOMING + ")";
		
		// A contact that is new and also a friend appears here and in the main list, since section
		// and status_order differ and UNION keeps both.
		String sqlnews = "SELECT * "
		+ "FROM ("
		+ "SELECT contacts._id as _id, display_name,  display_name_abr as ordering, "
		+ "'new_on_galrerel'" + " as section, "
		+ " small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, "
		+ " 0 as birthday, display_name_normalize, "
		+ "1 as status_order "
		+ " FROM  contacts INNER JOIN contacts_profile on contacts.user_id=contacts_profile.user_id "
		+ " WHERE contacts.user_id >0 and contacts.is_new=1 AND subscription_status<>"
		+ ContactsTable.SubscriptionStatus.DELETED + ")";
		
		// The incoming and new groups are only added when there is no name filter.
		if (TextUtils.isEmpty(filter))
		    sql = sqlIncoming + " Union " + sqlnews + " Union " + sql;
		
		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	
	/**
	 * Returns _id and user id of account contacts with a non-empty galrerel_id whose status is
	 * BOTH or OUTGOING.
	 */
	public Cursor getContactListCompareSearchResult() {
		String sql = "SELECT * FROM "
				+ "(SELECT contacts._id as _id, contacts.user_id as grouping_id"
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.user_id>0"
				+ " and ifnull(contacts.galrerel_id,'') <> ''"
				+ " AND subscription_status<>" + ContactsTable.SubscriptionStatus.DELETED + " "
				+ " AND (subscription_status=" + ContactsTable.SubscriptionStatus.BOTH
				+ " OR subscription_status=" + ContactsTable.SubscriptionStatus.OUTGOING + "))"
				+ " WHERE 1=1  ";
		
		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Account contacts whose subscription_status is below 3, joined with their profile, one row
	 * per _id, sorted by display name.
	 */
	public Cursor getFindGalreRelContact() {
		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.user_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status"
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ "WHERE contacts.user_id>0 "
				+ " AND subscription_status < 3 )";
		sql += " WHERE 1=1   group by _id order by display_name";

		Cursor c = database.rawQuery(sql, null);
		return c;
	}
	
	/**
	 * Same subquery as getFindGalreRelContact, but without its group by _id.
	 */
	public int  getCountFindGalreRelContact(){
		String sql = "SELECT COUNT(*) FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.user_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status"
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ "WHERE contacts.user_id>0 "
				+ " AND subscription_status < 3 )";
		sql += " WHERE 1=1 ";
		
		Cursor c = database.rawQuery(sql, null);
		int count = 0;
		// Yields 0 when the query returns no row.
		if(c.moveToFirst())
			count = c.getInt(0);
		
		c.close();
		return count;
	}
	
	
	/**
	 * Counts account contacts with status below 3 whose fb_account_id compares greater than 0; 0
	 * when no row comes back.
	 */
	public int getCountFindFacebookContact(){
		String sql = "SELECT COUNT(*) FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status "
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id>0"
				+ "  AND subscription_status < 3"
				+ " AND fb_account_id>0)" + "  WHERE 1=1 ";
		
		Cursor c = database.rawQuery(sql, null);
		int count = 0;
		if(c.moveToFirst())
			count = c.getInt(0);
		
		c.close();
		return count;
	}
	
	
	/**
	 * Same count as the Facebook one, tested on gplus_account_id instead.
	 */
	public int  getCountFindGPlasContact(){
		String sql = "SELECT COUNT(*) FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status "
				+ " FROM contacts inner join contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id>0"
				+ "  AND subscription_status < 3 AND gplus_account_id>0)";
		sql += "  WHERE 1=1 ";
		
		Cursor c = database.rawQuery(sql, null);
		int count = 0;
		if(c.moveToFirst())
			count = c.getInt(0);
		
		c.close();
		return count;
	}

	/**
	 * Friends with status BOTH, optionally starred and name filtered, minus a comma separated list
	 * of user ids. Example: "5,9" binds "5" and "9" into NOT IN (?,?); the arguments stay null
	 * when there is nothing to exclude.
	 */
	public Cursor getGalreRelContactList(String filter, boolean starred,
			String excludeConcatUsers) {

		String sql = "SELECT contacts._id as _id, display_name, display_name_abr as ordering, display_name_abr, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.subscription_status, display_name_normalize "
				+ "FROM contacts "
				+ " INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id"
				+ " WHERE contacts.user_id>0 "
				+ "AND subscription_status=" + ContactsTable.SubscriptionStatus.BOTH;
		if (starred)
			sql += " AND starred>0 ";
		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%'"
					+ " OR display_name like '%" + escapeQuotes(filter.trim()) + "%' )";
		String[] args = null;
		if (!TextUtils.isEmpty(excludeConcatUsers)) {
			args = splitIds(excludeConcatUsers);
			sql += " AND contacts.user_id NOT IN (" + placeholders(args.length) + ")";
		}

		sql += " order by ordering";
		Cursor c = database.rawQuery(sql, args);
		return c;
	}

	/**
	 * Account rows and address-book rows with a phone whose starred flag is 0, with an optional
	 * name filter.
	 */
	public Cursor getContactListNotStarred(String filter) {

		String sql = "SELECT * FROM (SELECT contacts._id as _id, display_name, display_name_abr as ordering, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, display_name_normalize "
				+ "FROM contacts inner join contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.user_id>0 ";

		sql += "union SELECT contacts._id as _id, display_name,  display_name_abr as ordering,  small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id, contacts.last_time_logged as last_time_logged, contacts.subscription_status, display_name_normalize "
				+ "FROM contacts inner join contacts_profile on contacts._id=contacts_profile.user_id"
				+ " inner join phones on contacts._id=phones.user_id"
				+ " WHERE contacts.user_id=0) WHERE 1=1 ";

		sql += " AND starred=0 ";

		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%'"
					+ " OR display_name like '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sql += "order by ordering";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	/**
	 * With no filter returns every account row; otherwise the text is bound as an exact user_id,
	 * so "42" returns only rows with user_id 42.
	 */
	public Cursor getGalreRelContacts(String filter) {
		String sql = "SELECT * FROM contacts";
		sql += " WHERE user_id";
		if (TextUtils.isEmpty(filter))
			return database.rawQuery(sql + " >0", null);
		return database.rawQuery(sql + "=?", new String[] {filter});
	}

	/**
	 * Account contacts whose status equals INCOMING with names and small photo from the profile;
	 * countGalreRelContactsIncoming counts the same set.
	 */
	public Cursor getGalreRelContactsIncoming() {
		String sql = "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ " contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name as display_name,"
				+ "contacts_profile.display_name_abr as display_name_abr, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts_profile.small_photo_uri "
				+ "FROM  contacts INNER JOIN contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.INCOMING;
		return database.rawQuery(sql, null);
	}

	// incoming requests, new contacts and the last 5 contacted
	public Cursor getAllContactsForHeaderList() {
		// Each group is tagged with its own status_order, 0, 1 or 2, and the result is sorted by
		// that tag; since the tag differs, a contact in two groups appears once per group.
		String sql = "SELECT * FROM ("
				+ "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ " contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name as display_name,"
				+ "contacts_profile.display_name_abr as display_name_abr, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts_profile.small_photo_uri as small_photo_uri, "
				+ "0 as status_order "
				+ "FROM  contacts INNER JOIN contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.INCOMING + ") ";

		String sqlnews = " UNION SELECT * FROM "
				+ "(SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ " contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name as display_name,"
				+ "contacts_profile.display_name_abr as display_name_abr, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts_profile.small_photo_uri as small_photo_uri" + " , 1 as status_order "
				+ "FROM  contacts INNER JOIN contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.is_new=1 )";
		
		// The LIMIT sits inside this subquery, so it only trims this group, keeping the five
		// latest by last_time_contacted before the union.
		String sqlbuddies = " UNION SELECT * FROM "
				+ "(SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ " contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name as display_name,"
				+ "contacts_profile.display_name_abr as display_name_abr, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts_profile.small_photo_uri as small_photo_uri" + ", 2 as status_order "
				+ "FROM  contacts INNER JOIN contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.last_time_contacted > 0 "
				+ "ORDER BY contacts.last_time_contacted DESC limit 5 )";
		
		String orderby = " order by status_order ";
		sql += sqlnews + sqlbuddies + orderby;
		return database.rawQuery(sql, null);
	}

	/**
	 * Counts through databaseRO; returns 0 when no row comes back.
	 */
	public synchronized int countGalreRelContactsIncoming() {
		String sql = "SELECT COUNT(contacts.user_id)"
				+ " FROM  contacts INNER JOIN contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.INCOMING;
		Cursor c = databaseRO.rawQuery(sql, null);
		int count = 0;
		if (c.moveToFirst())
			count = c.getInt(0);

		c.close();
		return count;
	}

	// pairs of account user id and address book contact id with the same phone number (last 10 digits)
	public Cursor getMatchingContactsByPhone() {
		// Example: ani +4915112345678 gives 5112345678, which equals the suffix of a number_parsed
		// of 4915112345678. When number_parsed is '0' the raw number is used if it has 10 or more
		// characters; a shorter one becomes 'x', which does not equal a ten-digit suffix. Phone
		// owners must have user_id above 0 and below 1000000000.
		String sql = "SELECT c.user_id, p.user_id FROM contacts c inner join contacts_profile pf on pf.user_id = c.user_id " +
				"inner join phones p on substr(c.ani, length(c.ani)-9, 10) = " +
				"(case when p.number_parsed<>'0' then substr(p.number_parsed, length(p.number_parsed)-9, 10) " +
				"when length(p.number)>=10 then substr(p.number, length(p.number)-9, 10) else 'x' end) " +
				"where c.user_id>0 and p.user_id<1000000000 and p.user_id>0";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	public Cursor getMatchingContactsByEmail() {
		// Pairs by exact equality of the email text, so case or spacing differences do not match;
		// same owner range as the phone version.
		String sql = "SELECT c.user_id, e.user_id FROM contacts c inner join contacts_profile pf on pf.user_id = c.user_id " +
					 "inner join emails e on c.email = e.email where c.user_id>0 and e.user_id<1000000000 and e.user_id>0";
		Cursor c = database.rawQuery(sql, null);
		return c;
	}

	/**
	 * Matches the given string against _id and returns the device link columns of that row.
	 */
	public Cursor getAddressBookDataIds(String userId) {
		String sql = "SELECT android_contact_id, galrerel_raw_contact_id, android_source_name "
				+ "FROM contacts WHERE _id=?";

		return database.rawQuery(sql, new String[] {userId});
	}


	/**
	 * Counts account rows whose status is at most INCOMING; the finally block closes the cursor
	 * even when reading it fails.
	 */
	public synchronized int countGalreRelContactForInvitation() {
		String sql = "SELECT COUNT(_id) "
				+ "FROM contacts WHERE "
				+ "user_id>0 "
				+ " AND subscription_status<=" + ContactsTable.SubscriptionStatus.INCOMING;

		int c = 0;
		Cursor cursor = null;
		try {
			cursor = databaseRO.rawQuery(sql, null);
			if (cursor.moveToFirst())
				 c = cursor.getInt(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return c;
	}

	/**
	 * Account contacts with isblocked 1 and status BOTH, sorted by display_name_abr.
	 */
	public Cursor getGalreRelContactsBlocked() {
		String sql = "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ "contacts_profile.display_name as display_name, "
				+ "contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name_abr as display_name_abr,"
				+ "contacts_profile.small_photo_uri small_photo_uri, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts.isblocked as isblocked "
				+ "FROM  contacts INNER JOIN ";
		sql += "contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.isblocked=1 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.BOTH;
		sql += " order by display_name_abr";
		return database.rawQuery(sql, null);
	}

	/**
	 * Counterpart listing unblocked friends with status BOTH, plus an optional name filter.
	 */
	public Cursor getGalreRelContactsBlockedOff(String filter) {
		String sql = "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ "contacts_profile.display_name as display_name, "
				+ " contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name_abr as display_name_abr,"
				+ "contacts_profile.small_photo_uri small_photo_uri, "
				+ "contacts.subscription_status as subscription_status, "
				+ "contacts.isblocked as isblocked"
				+ ", display_name_normalize "
				+ "FROM  contacts INNER JOIN ";
		sql += "contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.user_id >0 and contacts.isblocked=0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.BOTH;
		if (!TextUtils.isEmpty(filter))
				sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%'"
						+ " OR display_name like '%" + escapeQuotes(filter.trim()) + "%' )";
		sql += " order by display_name_abr";
		return database.rawQuery(sql, null);
	}

	/**
	 * Unblocked rows with status OUTGOING, taken both from account rows, profile under user_id,
	 * and from address-book rows, profile under _id.
	 */
	public Cursor getContactsInviteSent() {
		String sql = "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ "contacts_profile.display_name as display_name, "
				+ "contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name_abr as display_name_abr,"
				+ "contacts_profile.small_photo_uri small_photo_uri, "
				+ "contacts.subscription_status as subscription_status "
				+ "FROM  contacts INNER JOIN ";
		sql += "contacts_profile on contacts.user_id=contacts_profile.user_id "
				+ " WHERE contacts.isblocked=0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.OUTGOING
				+ " union "
				+ "SELECT contacts._id as _id, contacts.user_id as user_id, contacts.galrerel_id as galrerel_id, "
				+ "contacts_profile.display_name as display_name, "
				+ "contacts_profile.first_name "
				+ " as first_name, "
				+ " contacts_profile.last_name "
				+ " as last_name,"
				+ "contacts_profile.display_name_abr as display_name_abr,"
				+ "contacts_profile.small_photo_uri small_photo_uri, "
				+ "contacts.subscription_status as subscription_status "
				+ "FROM  contacts INNER JOIN contacts_profile on contacts._id=contacts_profile.user_id "
				+ " WHERE contacts.isblocked=0 and contacts.subscription_status="
				+ ContactsTable.SubscriptionStatus.OUTGOING;

		sql += " order by display_name_abr";
		return database.rawQuery(sql, null);
	}


	/**
	 * Unless onlysms is non-null, account contacts with status below BOTH, ordering ' ' so they
	 * come first, are joined by union with address-book contacts that have a phone and status 0;
	 * otherwise only the address-book part is returned. onlysms is only checked for null, never
	 * for its text.
	 */
	public Cursor getContactsSMSInvite(String filter, String onlysms) {
		
		String sqlnofriends = "SELECT * FROM (SELECT contacts._id as _id, "
				+ "display_name, display_name_abr, "
				+ "' ' as ordering, small_photo_uri, "
				+ "contacts.user_id as grouping_id, "
				+ "online_status, "
				+ "resource, "
				+ "display_name_normalize "
				+ " FROM contacts INNER JOIN "
				+ "contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.subscription_status < " + ContactsTable.SubscriptionStatus.BOTH + " ";
		if (!TextUtils.isEmpty(filter))
			sqlnofriends += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "display_name like '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sqlnofriends += " )";
		sqlnofriends += " union ";
		
		// The IN subquery groups by _id so a contact with several phones still appears once.
		String sql = "SELECT contac._id as _id, display_name, display_name_abr, display_name_abr as ordering, small_photo_uri, contac.user_id as grouping_id, online_status, resource, display_name_normalize"
				+ " FROM"
				+ " (SELECT * FROM contacts WHERE contacts._id "
				+ " in (SELECT  contacts._id"
				+ " FROM contacts INNER JOIN phones ON contacts._id=phones.user_id"
				+ " where contacts.user_id=0 "
				+ "AND contacts.subscription_status=0 "
				+ "AND " + " 1=1"
				+ " group by  contacts._id)) as contac "
				+ "inner join contacts_profile on contac._id=contacts_profile.user_id ";
		
		if(onlysms==null) sql=sqlnofriends+ sql;	
		
		// The trailing filter lands after the join on contacts_profile and extends its ON
		// condition; with an inner join that still drops rows whose names do not match.
		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "display_name like '%" + escapeQuotes(filter.trim()) + "%' )";
		
		sql += " order by ordering, display_name_abr ";
		Cursor mCursor = database.rawQuery(sql, null);
		return mCursor;
	}

	/**
	 * Same layout as the SMS list, but account rows need status below OUTGOING and address-book
	 * rows need an email instead of a phone.
	 */
	public Cursor getContactsMailInvite(String filter, String onlymail) {
		String sqlnofriends = "SELECT * FROM (SELECT contacts._id as _id, "
				+ "display_name, display_name_abr, "
				+ "' ' as ordering, small_photo_uri, "
				+ "contacts.user_id as grouping_id, "
				+ "online_status, "
				+ "resource, "
				+ "display_name_normalize "
				+ " FROM contacts INNER JOIN "
				+ "contacts_profile on contacts.user_id=contacts_profile.user_id"
				+ " WHERE contacts.subscription_status < " + ContactsTable.SubscriptionStatus.OUTGOING + " ";
		if (!TextUtils.isEmpty(filter))
			sqlnofriends += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "display_name like '%" + escapeQuotes(filter.trim()) + "%' ) ";
		
		sqlnofriends += " ) ";
		sqlnofriends += " union ";

		String sql = "SELECT contac._id as _id, display_name, display_name_abr, display_name_abr as ordering, small_photo_uri, contac.user_id as grouping_id, online_status, resource, display_name_normalize"
				+ " FROM"
				+ " (SELECT * FROM contacts WHERE contacts._id "
				+ " in (SELECT contacts ._id"
				+ " FROM contacts INNER JOIN emails ON contacts._id=emails.user_id"
				+ " where contacts.user_id=0 "
				+ "AND contacts.subscription_status=0 "
				+ "AND " + " 1=1"
				+ " ) )as contac "
				+ "inner join contacts_profile on contac._id=contacts_profile.user_id  ";
		
        if(onlymail==null) sql=sqlnofriends+ sql;	
		
		if (!TextUtils.isEmpty(filter))
			sql += " AND (display_name_normalize like '%" + escapeQuotes(filter.trim()) + "%' OR "
					+ "display_name like '%" + escapeQuotes(filter.trim()) + "%' ) ";

		sql += " order by ordering, display_name_abr ";
		Cursor mCursor = database.rawQuery(sql, null);
		return mCursor;
	}

	// ids: comma separated user ids
	public Cursor getGalreRelContactsFromIds(String ids) {
		// Each id becomes one bind argument: "3, 8" gives ["3", "8"] and grouping_id in (?,?). An
		// empty string becomes one empty argument, and null throws.
		String[] args = splitIds(ids);
		String sql = "SELECT * FROM ("
				+ "SELECT contacts._id as _id, display_name, display_name_abr as ordering, small_photo_uri, starred, online_status, resource, contacts.user_id as grouping_id "
				+ "FROM contacts "
				+ " inner join contacts_profile "
				+ "on contacts.user_id=contacts_profile.user_id "
				+ "WHERE contacts.user_id>0 )"
				+ " WHERE grouping_id in (" + placeholders(args.length) + ")"
				+ " group by _id";

		Cursor mCursor = database.rawQuery(sql, args);
		return mCursor;
	}

	/**
	 * Copies one row into a Contact by column name; the cursor must sit on a row and hold every
	 * column read here, as SELECT * FROM contacts does. Integer flags become true only when equal
	 * to 1.
	 */
	private Contact serializeRow_(Cursor c) {
		Contact obj = new Contact();
		obj.setId(c.getLong(c.getColumnIndex("_id")));
		obj.setPin(c.getLong(c.getColumnIndex("pin")));
		obj.setAni(c.getString(c.getColumnIndex("ani")));
		obj.setUserId(c.getLong(c.getColumnIndex("user_id")));
		obj.setUserHashId(c.getString(c.getColumnIndex("user_hash_id")));
		obj.setCountry(c.getString(c.getColumnIndex("country")));
		obj.setFacebookAccountId(c.getString(c.getColumnIndex("fb_account_id")));
		obj.setgPlusAccountId(c.getString(c.getColumnIndex("gplus_account_id")));
		obj.setLinkedinAccountId(c.getString(c.getColumnIndex("linkedin_account_id")));
		obj.setTwitterAccountId(c.getString(c.getColumnIndex("twitter_account_id")));

		obj.setGalreRelId(c.getString(c.getColumnIndex("galrerel_id")));
		obj.setEmail(c.getString(c.getColumnIndex("email")));
		obj.setPrivacyFlags(c.getInt(c.getColumnIndex("privacy_flags")));
		
		obj.setBlocked(c.getInt(c.getColumnIndex("isblocked")) == 1);
		
		obj.setSubscriptionStatus(c.getInt(c.getColumnIndex("subscription_status")));
		obj.setOnlineStatus(c.getInt(c.getColumnIndex("online_status")));
		obj.setResource(c.getString(c.getColumnIndex("resource")));
		
		obj.setLast_time_contacted(c.getLong(c.getColumnIndex("last_time_contacted")));
		obj.setLast_time_logged(c.getLong(c.getColumnIndex("last_time_logged")));
		obj.setFriends_since(c.getLong(c.getColumnIndex("friends_since")));
		obj.setStarred(c.getInt(c.getColumnIndex("starred")) == 1);
		obj.setRingtoneUri(c.getString(c.getColumnIndex("ringtone_uri")));
		obj.setAndroid_contact_id(c.getLong(c.getColumnIndex("android_contact_id")));
		obj.setAndroid_display_name_source(c.getString(c.getColumnIndex("android_source_name")));
		obj.setSelected(c.getInt(c.getColumnIndex("selected")) == 1);
		obj.setAppVersion(c.getString(c.getColumnIndex("app_version")));
		obj.setWeatherId(c.getLong(c.getColumnIndex("weather_id")));
		obj.setMuted(c.getInt(c.getColumnIndex("mute")) == 1);
		
		obj.setIsNew(c.getInt(c.getColumnIndex("is_new")) == 1);
		
		return obj;
	}

	/**
	 * Same mapping as serializeRow_ without last_time_contacted, last_time_logged and
	 * friends_since.
	 */
	private Contact serializeContactRow(Cursor c) {
		Contact obj = new Contact();
		obj.setId(c.getLong(c.getColumnIndex("_id")));
		obj.setPin(c.getLong(c.getColumnIndex("pin")));
		obj.setAni(c.getString(c.getColumnIndex("ani")));
		obj.setUserId(c.getLong(c.getColumnIndex("user_id")));
		obj.setUserHashId(c.getString(c.getColumnIndex("user_hash_id")));
		obj.setCountry(c.getString(c.getColumnIndex("country")));
		obj.setFacebookAccountId(c.getString(c.getColumnIndex("fb_account_id")));
		obj.setgPlusAccountId(c.getString(c.getColumnIndex("gplus_account_id")));
		obj.setLinkedinAccountId(c.getString(c.getColumnIndex("linkedin_account_id")));
		obj.setTwitterAccountId(c.getString(c.getColumnIndex("twitter_account_id")));
		obj.setGalreRelId(c.getString(c.getColumnIndex("galrerel_id")));
		obj.setEmail(c.getString(c.getColumnIndex("email")));
		obj.setPrivacyFlags(c.getInt(c.getColumnIndex("privacy_flags")));
		
		obj.setBlocked(c.getInt(c.getColumnIndex("isblocked")) == 1);
		
		obj.setSubscriptionStatus(c.getInt(c.getColumnIndex("subscription_status")));
		obj.setOnlineStatus(c.getInt(c.getColumnIndex("online_status")));
		obj.setResource(c.getString(c.getColumnIndex("resource")));
		obj.setStarred(c.getInt(c.getColumnIndex("starred")) == 1);
		obj.setRingtoneUri(c.getString(c.getColumnIndex("ringtone_uri")));
		obj.setAndroid_contact_id(c.getLong(c.getColumnIndex("android_contact_id")));
		obj.setAndroid_display_name_source(c.getString(c.getColumnIndex("android_source_name")));
		obj.setSelected(c.getInt(c.getColumnIndex("selected")) == 1);
		obj.setAppVersion(c.getString(c.getColumnIndex("app_version")));
		obj.setWeatherId(c.getLong(c.getColumnIndex("weather_id")));
		obj.setMuted(c.getInt(c.getColumnIndex("mute")) == 1);
		obj.setIsNew(c.getInt(c.getColumnIndex("is_new")) == 1);

		return obj;
	}

	/**
	 * Builds the column map used by insertContact; optional columns are only added when set, so an
	 * insert leaves them to the table defaults.
	 */
	public ContentValues composeValues(Contact value) {
		ContentValues contact = new ContentValues();
		contact.put("pin", value.getPin());
		if(value.getAni()!=null)
			contact.put("ani", value.getAni());
		contact.put("user_id", value.getUserId());
		contact.put("user_hash_id", value.getUserHashId());
		contact.put("country", value.getCountry());
		if (value.getFacebookAccountId() != null)
			contact.put("fb_account_id",
					value.getFacebookAccountId());

		if (value.getgPlusAccountId() != null)
			contact.put("gplus_account_id",
					value.getgPlusAccountId());

		if (value.getLinkedinAccountId() != null)
			contact.put("linkedin_account_id",
					value.getLinkedinAccountId());

		if (value.getTwitterAccountId() != null)
			contact.put("twitter_account_id",
					value.getTwitterAccountId());

		contact.put("galrerel_id", value.getGalreRelId());
		contact.put("email", value.getEmail());
		contact.put("privacy_flags",
				value.getPrivacyFlags());
		
		contact.put("isblocked", (value.isBlocked()) ? 1 : 0);
		
		contact.put("subscription_status",
				value.getSubscriptionStatus());
		// An online status of -1 is skipped, so that value is never written.
		if (value.getOnlineStatus() != -1)
			contact.put("online_status",
					value.getOnlineStatus());
		contact.put("resource", value.getResource());

		contact.put("last_time_logged", value.getLast_time_logged());
		contact.put("last_time_contacted", value.getLast_time_contacted());
		contact.put("friends_since", value.getFriends_since());

		// starred, selected and mute are passed as Boolean and bound by the platform as 1 or 0,
		// while isblocked and is_new are converted here; both read back through == 1.
		contact.put("starred", value.isStarred());
		contact.put("ringtone_uri", value.getRingtoneUri());

		// The device contact id is only written when positive and the source name only when
		// non-empty, so values built from an account Contact leave those columns out.
		if (value.getAndroid_contact_id() > 0)
			contact.put("android_contact_id", value.getAndroid_contact_id());
		if (!TextUtils.isEmpty(value.getAndroid_display_name_source()))
			contact.put("android_source_name",
					value.getAndroid_display_name_source());

		contact.put("selected", value.isSelected());
		contact.put("app_version", value.getAppVersion());
		contact.put("mute", value.isMuted());
		contact.put("is_new", value.isNew() ? 1:0);

		return contact;
	}

	// phone numbers and emails of every contact; emails have valid = -1
	public Cursor getDataForContactAutomation() {
		// UNION needs the same three columns on both sides and also drops rows with identical _id,
		// data and valid.
		String sql = "SELECT "
				+ "contacts._id as _id, "
				+ "number as data, "
				+ "is_valid as valid "
				+ " FROM contacts INNER JOIN phones ON "
				+ "contacts._id = phones.user_id"
				+ " UNION "
				+ "SELECT "
				+ "contacts._id as _id, "
				+ "emails.email as data, "
				+ " -1 as valid "
				+ " FROM contacts INNER JOIN emails ON "
				+ "contacts._id = emails.user_id";
		return database.rawQuery(sql, null);
	}

	// matches on the last 8 digits of the number
	public Contact getContactByPhone(String phone) {
		// Example: +4915112345678 gives the suffix 12345678, and input shorter than 8 is used
		// whole. Stored numbers have spaces, plus signs and dashes removed before the test, but
		// the input suffix is not cleaned. phone must not be null.
		int length = 8;
		if (phone.length() < 8)
			length = phone.length();
		// The LEFT JOIN keeps contacts without phones so they can still match on ani; sorting by
		// user_id DESC puts account rows ahead of address-book rows with user id 0, and only the
		// first row becomes the result.
		String sql = " SELECT contacts.*"
				+ " , replace(replace(replace(number,' ', ''), '+',''),'-','') as data"
				+ " FROM contacts"
				+ "  LEFT JOIN phones"
				+ " ON contacts._id = phones.user_id"
				+ "  "
				+ " WHERE data LIKE '%"
				+ escapeQuotes(phone.substring(phone.length() - length, phone.length()))
				+ "' "
				+ "OR contacts.ani LIKE '%"
				+ escapeQuotes(phone.substring(phone.length() - length, phone.length()))
				+ "' "
				+ "order by contacts.user_id DESC";
		
		Contact contact = null;
		Cursor mCursor = database.rawQuery(sql,	null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contact = serializeRow_(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		return contact;
	}
	
	/**
	 * Counts account rows whose status equals BOTH; 0 when no row comes back.
	 */
	public int countMyGalreRelContacts() 
	{
		String sql = " SELECT count(*) FROM contacts"
				+ " WHERE user_id>0"
				+ " AND subscription_status=" + ContactsTable.SubscriptionStatus.BOTH;
		
		Cursor c = database.rawQuery(sql, null);
		int count = 0;
		if(c.moveToFirst())
			count = c.getInt(0);
		
		c.close();
		return count;
	}
	
	/**
	 * Counts address-book rows, those with user_id 0.
	 */
	public int countMyAddessBookContacts() 
	{
		String sql = " SELECT count(*) FROM contacts"
				+ " WHERE user_id=0 ";
		
		Cursor c = database.rawQuery(sql, null);
		int count = 0;
		if(c.moveToFirst())
			count = c.getInt(0);
		
		c.close();
		return count;
	}

	/**
	 * True when a row with this user_id also has a positive android_contact_id.
	 */
	public boolean isAddressBookContact(String userid) {
		String sql = "SELECT * FROM contacts WHERE user_id= ? "
					+ "AND android_contact_id > 0";
		Cursor c = database.rawQuery(sql, new String[] {userid});
		boolean ret = c.moveToFirst();
		c.close();
		return ret;
	}

	// removes duplicated rows and creates the missing profile rows
	public void execMedicine() {
		// For each user_id above 0 held by more than one row, the single _id the grouping reports
		// is deleted, so one call removes one row per duplicated user id; a user with three rows
		// keeps two.
		String s1 = "DELETE FROM contacts WHERE _id IN (select id from (select count(user_id) as data, _id as id  FROM contacts where user_id>0 group by user_id) where data>1)";
		// LIMIT 1 restricts this pass to a single duplicated profile row per call.
		String s2 = "DELETE FROM contacts_profile WHERE _id IN (select id from (select count(user_id) as data, _id as id  FROM contacts_profile where user_id>0 group by user_id) where data>1 LIMIT 1)";
		// Adds a placeholder profile, status 0 and names set to one space, for each non-zero
		// user_id in contacts that has none; s4 does the same for users in account.
		String s3 = "INSERT INTO contacts_profile (user_id, profile_status, first_name, display_name, display_name_abr) " +
					"SELECT * FROM (SELECT contacts.user_id, 0, ' ', ' ', ' ' " +
					"FROM contacts left join contacts_profile on contacts.user_id = contacts_profile.user_id where contacts.user_id <>0 and contacts_profile.user_id is null)";
		String s4 = "INSERT INTO contacts_profile (user_id, profile_status, first_name, display_name, display_name_abr) " +
					"SELECT * FROM (SELECT account.user_id, 0, ' ', ' ', ' ' " +
					"FROM account left join contacts_profile on account.user_id = contacts_profile.user_id where contacts_profile.user_id is null)";
		// The last three statements remove profile, phone and email rows owned by user id 0.
		String s5 = "DELETE FROM contacts_profile WHERE user_id = 0 ";
		String s6 = "DELETE FROM phones WHERE user_id = 0 ";
		String s7 = "DELETE FROM emails WHERE user_id = 0 ";
		
		// The statements run one after another without a transaction, so if one throws
		// SQLException the earlier ones stay applied and the later ones do not run.
		database.execSQL(s1);
		database.execSQL(s2);
		database.execSQL(s3);
		database.execSQL(s4);
		database.execSQL(s5);
		database.execSQL(s6);
		database.execSQL(s7);
	}

	/**
	 * Clears is_new on every flagged row through the synchronized update, after which the
	 * new-contact header groups come back empty.
	 */
	public void updateNewGalreRelContacts() {
		ContentValues values = new ContentValues();
		values.put("is_new", false);
		String whereClause = "is_new=?";
		String[] whereArgs = { "1" };
		update(values, whereClause, whereArgs);
	}

}
