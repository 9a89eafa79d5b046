/*
 * Manages the chat_contacts table, which records which user belongs to which chat room, through
 * one shared helper instance. Writes go to the writable handle, and reads go through
 * SQLiteQueryBuilder on the read-only one. The membership helpers build on these generic calls,
 * and getContactsByGroupId joins members with contacts and contacts_profile for display.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.Database;

public class ChatContactsHelper extends Database {

	private static ChatContactsHelper _helper = null;

	private ChatContactsHelper(Context context) {
		super(context);
	}

	public static synchronized ChatContactsHelper getHelper(Context ctx) {
		if (_helper == null) {
			_helper = new ChatContactsHelper(ctx);
		}
		return _helper;
	}

	public int delete(String where, String[] args) {
		return database.delete("chat_contacts", where, args);
	}

	public int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		return database.update("chat_contacts", values, whereClause,
				whereArgs);
	}

	public long insert(ContentValues values) {
		return database.insert("chat_contacts", null, values);
	}

	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("chat_contacts");
		return queryBuilder.query(databaseRO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Same as the other query, but over any table string, which may include joins, as
	 * getContactsByGroupId passes.
	 */
	public Cursor query(String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		return queryBuilder.query(databaseRO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Updates first and inserts only when no row matched, so calling it again for the same pair
	 * adds no duplicate row.
	 */
	public void insertOrUpdateContactToGroup(String groupid,
  String userid) {
		ContentValues cv = new ContentValues();
		cv.put("room_id", groupid);
		cv.put("user_id", userid);
		int count = update(cv, "user_id=? AND "
				+ "room_id=?", new String[] { userid,
				groupid });
		if (count <= 0)
			insert(cv);
	}

	public boolean hasContactInGroup(String groupid,
  String userid) {
		boolean result = false;
		String[] proj = new String[] { "user_id" };
		String sel = "user_id=? AND "
				+ "room_id=?";
		Cursor c = query(proj, sel, new String[] { userid, groupid }, null);
		if (c.moveToFirst())
			result = true;
		c.close();
		return result;
	}

	/**
	 * Returns the room's member user ids joined by commas, e.g. ids a and b give "a,b", or null
	 * when the room has no members.
	 */
	public String getContactsForConferenceCall(String roomid) {
		String s = null;
		Cursor c = query(new String[] { "user_id" },
				"room_id=?", new String[] { roomid }, null);
		String data = "";
		if (c.moveToFirst()) {
			do {
				data += c.getString(0) + ",";
			} while (c.moveToNext());
		}

		c.close();
		// Cuts the trailing comma the loop leaves after the last id.
		return !TextUtils.isEmpty(data) ? data.substring(0, data.length() - 1)
				: s;
	}

	/**
	 * Members of the given group, optionally filtered by display name.
	 */
	public Cursor getContactsByGroupId(String groupid, String search) {
		String table = "chat_contacts"
				+ " INNER JOIN "
				+ "contacts"
				+ " ON "
				+ "chat_contacts.user_id"
				+ " = "
				+ "contacts.user_id"
				+ " INNER JOIN "
				+ "contacts_profile"
				+ " ON "
				+ "chat_contacts.user_id"
				+ " = "
				+ "contacts_profile.user_id";

		// contacts_profile.display_name is selected twice, once under the alias ordering.
		String[] proj = new String[] { "contacts._id",
				"subscription_status", "online_status",
				"resource",
				"contacts_profile.display_name"
						+ " as ordering",
				"contacts_profile.display_name",
				"display_name_abr",
				"small_photo_uri",
				"chat_contacts.user_id"

		};
		String selString = "room_id=?";
		String[] selArgs = new String[] { groupid };
		// An empty or null search skips the name filter. Otherwise the term is wrapped in % so it
		// matches anywhere in the display name.
		if (!TextUtils.isEmpty(search)) {
			selString += " AND contacts_profile.display_name LIKE ? ";
			selArgs = new String[] { groupid, "%" + search + "%" };
		}
		Cursor c = query(table, proj, selString, selArgs,
				"contacts_profile.display_name ASC");
		return c;
	}

}
