/*
 * Reads and writes contacts_profile rows on the shared connection, converting between
 * ContactProfile objects and ContentValues through composeValues and serializeRow. Every write
 * path that carries a display_name also stores its accent-free form from normalize, so the name
 * filters can match it; replaceAllDisplayNameNormalize fills that column for rows already stored.
 * The insert methods differ when the user_id is already stored: insertProfile keeps the old row,
 * while the social network and address book variants overwrite it.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

import java.text.Normalizer;

/**
 * Helper for the contacts_profile table. Profiles are keyed by user_id: the member's user id for
 * app members, the contacts row _id for address book rows (see ContactsHelper). Every Cursor
 * returned here is left open for the caller to close.
 */
public class ContactsProfileHelper extends Database {

	private static ContactsProfileHelper contactsProfileHelper;

	private ContactsProfileHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Keeps the Context from the first call. Later calls get the same instance whatever Context
	 * they pass.
	 */
	public static synchronized ContactsProfileHelper getHelper(Context ctx) {
		if (contactsProfileHelper == null)
			contactsProfileHelper = new ContactsProfileHelper(ctx);
		return contactsProfileHelper;
	}

	/**
	 * The searchable form of a display name: NFD splits an accented letter into its base letter
	 * and a combining mark, which is then dropped with every other non-ASCII character, so "José
	 * Núñez" becomes "Jose Nunez". The friends and contacts filters match against it.
	 */
	private static String normalize(String displayName) {
		// Letters with no decomposition into an ASCII base, such as Cyrillic or CJK characters or
		// ß, are removed entirely, so such names normalize to a shorter or empty string.
		return Normalizer.normalize(displayName, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * Fills display_name_normalize from display_name on every row. Takes the database itself
	 * because ContactsProfileTable.onUpgrade calls it before any helper exists; rows without a
	 * display name are left as they are.
	 */
	public static void replaceAllDisplayNameNormalize(SQLiteDatabase db) {
		// display_name IS NOT NULL keeps normalize from receiving null.
		Cursor c = db.rawQuery("SELECT _id, display_name FROM contacts_profile WHERE display_name IS NOT NULL", null);
		try {
			// One ContentValues serves every row because each pass overwrites its only key.
			ContentValues cv = new ContentValues();
			while (c.moveToNext()) {
				cv.put("display_name_normalize", normalize(c.getString(1)));
				// Rows are updated one by one by _id. When called from onUpgrade, these updates
				// run inside the transaction SQLiteOpenHelper opens for the upgrade.
				db.update("contacts_profile", cv, "_id=?", new String[] { String.valueOf(c.getLong(0)) });
			}
		} finally {
			c.close();
		}
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("contacts_profile");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A null whereClause updates every row. A display_name in values brings its normalized form
	 * with it.
	 */
	public synchronized int update(ContentValues values, String whereClause, String[] whereArgs) {
		// The caller's values are changed in place, gaining display_name_normalize. A null
		// display_name is written as null, and its normalized form is left as stored.
		if (values.containsKey("display_name") && values.getAsString("display_name") != null)
			values.put("display_name_normalize", normalize(values.getAsString("display_name")));
		return database.update("contacts_profile", values, whereClause, whereArgs);
	}

	/**
	 * A null where deletes every row of contacts_profile.
	 */
	public synchronized int delete(String where, String[] args) {
		return database.delete("contacts_profile", where, args);
	}

	/**
	 * If a row with the same user_id exists, returns its _id without updating it, as
	 * ContactsHelper.insertContact does. Otherwise the values are inserted and the new _id, or -1
	 * on failure, is returned.
	 */
	public synchronized long insertProfile(ContentValues values) {
		// The lookup returns 0 when no row matches, which id <= 0 treats as absent. A stored row
		// is returned unchanged, so the values passed in this call are dropped.
		long id = getIdIfExists(String.valueOf(values.get("user_id")));
		if (id <= 0) {
			if (values.containsKey("display_name") && values.getAsString("display_name") != null)
				values.put("display_name_normalize", normalize(values.getAsString("display_name")));
			id = database.insert("contacts_profile", null, values);
		}
		return id;
	}

	public synchronized long insertProfile(ContactProfile value) {
		// Goes through composeValues, so only the model's non-null text fields are inserted when
		// the user_id is new.
		return insertProfile(composeValues(value));
	}

	/**
	 * Writes the profile over the row with its user_id, or inserts it when there is none. Used for
	 * Facebook and Google+ friends, whose profiles may already have been stored by an earlier
	 * search. Returns 0 after an update, else the new row id.
	 */
	public synchronized long inserProfileFromSocialNetwork(ContactProfile value) {
		ContentValues values = composeValues(value);
		// update returns the number of rows changed, so a positive count means the user_id was
		// already stored. 0 is returned then because update gives no row id.
		if (database.update("contacts_profile", values, "user_id=?",
				new String[] { String.valueOf(value.getUserId()) }) > 0)
			return 0;
		// Reached only when no row has this user_id; returns the new row id, or -1 on failure.
		return database.insert("contacts_profile", null, values);
	}

	/**
	 * The profile of an address book contact, keyed by its contacts row id. With checkUpdate a
	 * stored row is updated (the name may have changed on the phone); without it, as on the first
	 * import where every row is new, the profile is inserted straight away.
	 */
	public synchronized void insertOrUpdateProfileFromAddressBook(ContactProfile value, boolean checkUpdate) {
		ContentValues values = composeValues(value);
		// Short-circuiting means that without checkUpdate no update runs at all; with it, the
		// insert happens only when no row has this user_id.
		if (!checkUpdate || database.update("contacts_profile", values, "user_id=?",
				new String[] { String.valueOf(value.getUserId()) }) <= 0) {
			database.insert("contacts_profile", null, values);
		}
	}

	/**
	 * Matches by user_id and returns the number of rows changed.
	 */
	public synchronized int updateProfile(ContactProfile value) {
		// Null fields in the model leave the stored values untouched, since composeValues omits
		// them.
		return database.update("contacts_profile", composeValues(value), "user_id=?",
				new String[] { String.valueOf(value.getUserId()) });
	}

	/**
	 * Returns null when no row has this user_id.
	 */
	public ContactProfile getProfile(String userid) {
		ContactProfile profile = null;
		// When several rows share the user_id, the first matching row is read.
		Cursor c = databaseRO.rawQuery("SELECT * FROM contacts_profile WHERE user_id=?", new String[] { userid });
		if (c.moveToFirst()) {
			profile = serializeRow(c);
		}
		c.close();
		return profile;
	}

	public ContactProfile getProfile(long userid) {
		return getProfile(String.valueOf(userid));
	}

	/**
	 * The row of this user when it has a base photo URL to download from; the cursor is empty
	 * otherwise.
	 */
	public Cursor getProfileByUserIdWithPath(long userid) {
		// ifnull maps a null base_photo_uri to '', so a single test excludes both null and empty
		// URLs.
		return databaseRO.rawQuery("SELECT _id, user_id, base_photo_uri FROM contacts_profile"
				+ " WHERE user_id=? AND ifnull(base_photo_uri, '') <> ''",
				new String[] { String.valueOf(userid) });
	}

	/**
	 * Friends (subscription BOTH) whose birthday is today, with user_id and display_name. As in
	 * ContactsHelper.getContactListForFriendsList, dob ends with the month and day ("19850314"),
	 * and SQLite's 'now' is UTC.
	 */
	public Cursor getBirthdayContacts() {
		String sql = "SELECT contacts_profile.user_id AS user_id, display_name"
				+ " FROM contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id"
				+ " WHERE contacts.user_id > 0 AND contacts.subscription_status = ?"
				+ " AND substr(dob, length(dob) - 3, 4) = strftime('%m%d', 'now')";
		return databaseRO.rawQuery(sql, new String[] { String.valueOf(ContactsTable.SubscriptionStatus.BOTH) });
	}

	/**
	 * Null text fields are left out, so an update keeps the stored value and an insert gets the
	 * column default; user_id and profile_status are always written. display_name_normalize
	 * follows display_name.
	 */
	public ContentValues composeValues(ContactProfile value) {
		ContentValues cv = new ContentValues();
		// user_id is written whatever its value, so every update and insert carries the key it is
		// matched on.
		cv.put("user_id", value.getUserId());
		putIfNotNull(cv, "first_name", value.getFirsName());
		putIfNotNull(cv, "last_name", value.getLastName());
		putIfNotNull(cv, "nickname", value.getNickName());
		putIfNotNull(cv, "display_name", value.getDisplayName());
		if (value.getDisplayName() != null)
			cv.put("display_name_normalize", normalize(value.getDisplayName()));
		putIfNotNull(cv, "display_name_abr", value.getDisplayNameAbr());
		putIfNotNull(cv, "gender", value.getGender());
		putIfNotNull(cv, "dob", value.getDob());
		putIfNotNull(cv, "status_message", value.getStatusMessage());
		putIfNotNull(cv, "small_photo_uri", value.getSmallPhotoUri());
		putIfNotNull(cv, "medium_photo_uri", value.getMediumPhotoUri());
		putIfNotNull(cv, "large_photo_uri", value.getLargePhotoUri());
		putIfNotNull(cv, "base_photo_uri", value.getBasePhotoUri());
		putIfNotNull(cv, "education", value.getEducation());
		putIfNotNull(cv, "jobs", value.getJobs());
		putIfNotNull(cv, "hobbies", value.getHobbies());
		putIfNotNull(cv, "apps", value.getApps());
		putIfNotNull(cv, "games", value.getGames());
		putIfNotNull(cv, "home_town", value.getHometown());
		// profile_status is written whatever its value, so an update always replaces the stored
		// status with the model's.
		cv.put("profile_status", value.getProfileStatus());
		return cv;
	}

	private static void putIfNotNull(ContentValues cv, String key, String value) {
		if (value != null)
			cv.put(key, value);
	}

	/**
	 * Reads a row of SELECT * on contacts_profile.
	 */
	private ContactProfile serializeRow(Cursor c) {
		// Arguments are positional and must follow the order of the ContactProfile constructor;
		// base_photo_uri is not among them and is set just after.
		ContactProfile p = new ContactProfile(
				c.getLong(c.getColumnIndex("_id")),
				c.getLong(c.getColumnIndex("user_id")),
				c.getString(c.getColumnIndex("first_name")),
				c.getString(c.getColumnIndex("last_name")),
				c.getString(c.getColumnIndex("nickname")),
				c.getString(c.getColumnIndex("display_name")),
				c.getString(c.getColumnIndex("display_name_abr")),
				c.getString(c.getColumnIndex("gender")),
				c.getString(c.getColumnIndex("dob")),
				c.getString(c.getColumnIndex("status_message")),
				c.getString(c.getColumnIndex("small_photo_uri")),
				c.getString(c.getColumnIndex("medium_photo_uri")),
				c.getString(c.getColumnIndex("large_photo_uri")),
				c.getString(c.getColumnIndex("education")),
				c.getString(c.getColumnIndex("jobs")),
				c.getString(c.getColumnIndex("hobbies")),
				c.getString(c.getColumnIndex("apps")),
				c.getString(c.getColumnIndex("games")),
				c.getString(c.getColumnIndex("home_town")),
				c.getInt(c.getColumnIndex("profile_status")));
		p.setBasePhotoUri(c.getString(c.getColumnIndex("base_photo_uri")));
		return p;
	}

	/**
	 * Returns 0 when no row has this user_id.
	 */
	private long getIdIfExists(String userid) {
		Cursor c = databaseRO.rawQuery("SELECT _id FROM contacts_profile WHERE user_id=?", new String[] { userid });
		try {
			// Only the first matching _id is returned, and the finally block closes the cursor on
			// both paths.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
