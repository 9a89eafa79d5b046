/*
 * Reads and writes the broadcasts_users table, which links a broadcast room to its member users
 * and groups, through one shared helper instance. The generic query, insert, update and delete
 * calls pass straight to that table, while the candidate queries join contacts or chats against it
 * and flag each row with IS_SELECTED. Rows with broadcast_id -1 hold a temporary selection:
 * insertTempUsersInBroadcast and deleteTempUsersInBroadcast add and remove them for a chat room's
 * members, and the candidate queries read them back when onlyContactsToAdd is true. The counting
 * methods and buildUserListForXmppMessage read the members stored under a broadcast_room_id.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;

import java.util.ArrayList;
import java.util.List;

public class BroadcastUsersHelper extends Database {

	/**
	 * Single instance shared by every getHelper caller; it is created on the first call and never
	 * reset here.
	 */
	private static BroadcastUsersHelper _helper = null;

	private BroadcastUsersHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Later calls return the first instance and ignore the context they are given.
	 */
	public static BroadcastUsersHelper getHelper(Context context) {
		if (_helper == null) {
			_helper = new BroadcastUsersHelper(context);
		}
		return _helper;
	}

	/**
	 * Reads go through the read-only handle databaseRO, while the write methods below use
	 * database.
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("broadcasts_users");
		return queryBuilder.query(databaseRO, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	public int delete(String where, String[] args) {
		return database.delete("broadcasts_users", where, args);
	}

	public synchronized int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		return database.update("broadcasts_users", values, whereClause,
				whereArgs);
	}

	public long insert(ContentValues values) {
		return database.insert("broadcasts_users", null, values);
	}
	
	/**
	 * Lists contacts with a two-way subscription as broadcast candidates. Each row gets
	 * IS_SELECTED 1 when a matching broadcasts_users row exists, and the constant ISGROUP 0 column
	 * tells these rows apart from those of getGroupsForBroadcast.
	 */
	public Cursor getGalreRelContactsForBroadcast(String roomid, String filtername, boolean favorites, boolean onlyContactsToAdd) {

		String sql = 	//CONTACT INFO
						"SELECT "
							+ "contacts._id, "
							+ "display_name_abr, "
							+ "display_name, "
							+ "display_name_abr, "
							+ "small_photo_uri, "
							+ "0 AS ISGROUP, "
							+ "contacts.user_id, "
						//BROADCAST INFO
							+ " CASE WHEN broadcasts_users.user_id IS NOT NULL THEN 1 ELSE 0 END"
							+ " AS IS_SELECTED "
						+ " FROM contacts"
						+ " INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id"
						+ " LEFT JOIN broadcasts_users ON broadcasts_users.user_id = contacts.user_id";

		List<String> args = new ArrayList<String>();
		// The broadcast_id condition is appended before WHERE, so it becomes part of the LEFT
		// JOIN's ON clause. Contacts with no matching row still come back, just with IS_SELECTED
		// 0. With onlyContactsToAdd the match is against the temporary -1 rows, otherwise against
		// roomid.
		if(onlyContactsToAdd)
			sql = sql + " AND broadcast_id=-1";
		else {
			sql = sql + " AND broadcast_id=?";
			args.add(roomid);
		}
		
		// WHERE 1=1 lets every later filter start with AND. Only contacts whose user_id is above
		// 1000000000 are kept.
		sql = sql 	+ " WHERE 1=1 "
					+ " AND subscription_status=" + ContactsTable.SubscriptionStatus.BOTH
					+ " AND contacts.user_id > " + 1000000000;

		if (favorites) 
			sql = sql + " AND starred =1"; 

		// The filter is wrapped in % so it matches anywhere in the name, e.g. "an" becomes "%an%".
		if(filtername != null) {
			sql = sql + " AND display_name LIKE ?";
			args.add("%" + filtername + "%");
		}
		
		// Excludes contacts already stored as real members of this room, leaving only the ones
		// that can still be added.
		if(onlyContactsToAdd) {
			sql = sql + " AND contacts.user_id NOT IN "
					+ "(SELECT user_id FROM broadcasts_users"
					+ " WHERE broadcast_room_id=?"
					+ " AND broadcast_id<>-1)";
			args.add(roomid);
		}

		sql = sql + " ORDER BY display_name ASC";

		// Arguments were appended in the same order as their ? placeholders: the join's roomid,
		// then the name filter, then the subquery's roomid. Reordering the appends would bind
		// values to the wrong placeholders.
		Cursor c = database.rawQuery(sql, args.toArray(new String[args.size()]));
		return c;
	}

	/**
	 * Same shape as the contact query, but over chats rows with is_room = 1. It uses room_subject
	 * for every name column, room_id as the member id, and ISGROUP 1.
	 */
	public Cursor getGroupsForBroadcast(String roomid, String filtername, boolean onlyContactsToAdd) {
		String sql = "SELECT "
						+ "chats._id, "
						+ "room_subject, "
						+ "room_subject, "
						+ "room_subject, "
						+ "image_uri, "
						+ "1 AS ISGROUP, "
						+ "room_id, "
						+ " CASE WHEN broadcasts_users.user_id IS NOT NULL THEN 1 ELSE 0 END"
						+ " AS IS_SELECTED "
						+ " FROM chats"
						+ " LEFT JOIN broadcasts_users ON broadcasts_users.user_id = chats.room_id";

		List<String> args = new ArrayList<String>();
		if(onlyContactsToAdd)
			sql = sql + " AND broadcast_id=-1";
		else {
			sql = sql + " AND broadcast_id=?";
			args.add(roomid);
		}
		
		sql = sql 	+ " WHERE 1=1 " 
					+ " AND is_room = 1";

		if(filtername != null) {
			sql = sql + " AND room_subject LIKE ?";
			args.add("%" + filtername + "%");
		}
		
		if(onlyContactsToAdd) {
			sql = sql + " AND room_id NOT IN "
					+ "(SELECT user_id FROM broadcasts_users"
					+ " WHERE broadcast_room_id=?"
					+ " AND broadcast_id<>-1)";
			args.add(roomid);
		}

		sql = sql + " ORDER BY room_subject ASC";
		Cursor c = database.rawQuery(sql, args.toArray(new String[args.size()]));
		return c;
	}

	/**
	 * Removes the temporary rows (broadcast_room_id '-1') of users who are members of the given
	 * chat room, undoing insertTempUsersInBroadcast.
	 */
	public void deleteTempUsersInBroadcast(String muc_room_id) {

		String sql = "DELETE FROM broadcasts_users WHERE "
				+ "user_id IN ( SELECT user_id FROM " 
				+ "chat_contacts" 
				+ " cc  WHERE cc.room_id=?)"
				+ " AND broadcast_room_id='-1'";
		database.execSQL(sql, new Object[]{muc_room_id});
	}
	
	/**
	 * Copies each member of chat room muc_room_id into broadcasts_users as a temporary row with
	 * broadcast_id -1, broadcast_room_id '-1', status 0 and isroom 0, taking names and photo from
	 * contacts_profile. Members already stored as users of broadcast roomid are skipped, so only
	 * new ones are staged.
	 */
	public void insertTempUsersInBroadcast(String roomid, String muc_room_id) {
		
		String sql = "INSERT INTO broadcasts_users ("
				+ "broadcast_id , "
				+ "broadcast_room_id , "
				+ "name , "
				+ "name_abr , "
				+ "status, "
				+ "imageuri , "
				+ "user_id , "
				+ "isroom)"
				+ " SELECT " 
				+ "-1, "
				+ "'-1', "
				+ "p.display_name, " 
				+ " p.display_name_abr, "
				+ 0 + ", "
				+ "small_photo_uri, "
				+ " c.user_id, "
				+ "0 "
				+ " FROM "
				+ "chat_contacts"
				+ " cc  INNER JOIN contacts c on cc.user_id=c.user_id"
				+ " INNER JOIN contacts_profile p on c.user_id=p.user_id"
				+ " WHERE cc.room_id=? "
				+ "AND cc.user_id NOT IN ( SELECT user_id FROM broadcasts_users" 
				+ " WHERE broadcast_room_id=? AND isroom =" + 0 + ")";
		// Bound in placeholder order: the chat room first, then the broadcast room for the NOT IN
		// subquery.
		database.execSQL(sql, new Object[]{muc_room_id, roomid});
	
	}
	
	/**
	 * Clears every temporary group row (isroom 1, broadcast_id -1), whatever room it was staged
	 * for.
	 */
	public void deleteTempGroupsInBroadcast() {
		
		String sql = "delete from broadcasts_users where "
				+ "isroom =" + 1
				+ " and broadcast_id =" + "-1";
		database.execSQL(sql);
	}

	/**
	 * Counts only user rows (isroom 0) of the broadcast room; group rows are left out.
	 */
	public int countUsersInBroadcast(String roomid){

		int count=0;

		String sql = "SELECT COUNT(*) FROM broadcasts_users" 
				+ " WHERE broadcast_room_id=?"
				+ " AND isroom=?";
		Cursor c = database.rawQuery(sql, new String[]{roomid, String.valueOf(0)});
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Like countUsersInBroadcast, but only rows whose status is 1 are counted; temporary rows are
	 * inserted with status 0.
	 */
	public int countConnectedUsersInBroadcast(String roomid){

		int count=0;

		String sql = "SELECT COUNT(*) FROM broadcasts_users" 
				+ " WHERE broadcast_room_id=?"
				+ " AND status=?"
				+ " AND isroom=?";
				
		Cursor c = database.rawQuery(sql, new String[]{roomid, String.valueOf(1), String.valueOf(0)});
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count;
	}
	
	/**
	 * Returns null when the room has no user rows. Otherwise it returns each user_id followed by
	 * XMPPAdapter.BARE_ADDRESS, joined by commas.
	 */
	public String buildUserListForXmppMessage(String roomid){
		
		String mSerializedUsersForXmppMessage = null;

		String[] projection = {"user_id"};
		String selection = "broadcast_room_id=?"
				+ " AND isroom=?";
		String[] args = {roomid, String.valueOf(0)};
		
		Cursor c =  query(projection, selection, args, null);
		if (c.moveToFirst()) {
			mSerializedUsersForXmppMessage = "";
			do {
				String s = c.getString(0);
				mSerializedUsersForXmppMessage += s + XMPPAdapter.BARE_ADDRESS + ",";
			} while (c.moveToNext());
			// Drops the trailing comma. For ids 5 and 7, with X the BARE_ADDRESS value, the loop
			// builds "5X,7X," and this cuts it to "5X,7X".
			mSerializedUsersForXmppMessage = mSerializedUsersForXmppMessage.substring(0, mSerializedUsersForXmppMessage.length()-1);
		}
		c.close();
		return mSerializedUsersForXmppMessage;
	}
	
}
