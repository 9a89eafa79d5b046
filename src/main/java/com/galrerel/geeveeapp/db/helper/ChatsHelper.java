/*
 * Reads from and writes to the chats table on the shared connection, reading through databaseRO
 * and writing through database. Single chats come back as Chat objects built by serializeRow from
 * SELECT * rows. Counts go through count, which reads the first column of the first row.
 * getChatsForList joins chats with the friend's profile, contact and last message; when searching,
 * it appends friends without a chat through a UNION ALL whose two column lists must stay aligned.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.schema.ChatsTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

/**
 * Helper for the chats table: one row per one-to-one chat (xmpp_user is the friend's bare JID,
 * user_id its number) or room chat (xmpp_user and room_id are the room JID). Writes made here
 * notify nobody; ChatProvider notifies for the writes that go through it. Every Cursor returned
 * here is left open for the caller to close.
 */
public class ChatsHelper extends Database {

	private static ChatsHelper chatsHelper;

	/**
	 * The columns of a chat list row, shared by both parts of the search UNION in
	 * getChatsForList, where rows of friends without a chat fill the chat columns with defaults.
	 */
	private static final String CHAT_LIST_COLUMNS = "chats._id AS _id, chats.user_id AS user_id, chats.xmpp_user AS xmpp_user,"
			+ " chats.is_room AS is_room, chats.room_id AS room_id, chats.room_subject AS room_subject,"
			+ " chats.owner AS owner, chats.room_count AS room_count, chats.has_image AS has_image,"
			+ " chats.image_uri AS image_uri, chats.status AS room_status, chats.mute AS mute,"
			+ " chats.messages_unread AS messages_unread, chats.typing AS typing,"
			+ " chats.draft_message AS draft_message, chats.last_message_id AS last_message_id,"
			+ " contacts_profile.display_name AS display_name, contacts_profile.display_name_abr AS display_name_abr,"
			+ " contacts_profile.small_photo_uri AS small_photo_uri, contacts_profile.medium_photo_uri AS medium_photo_uri,"
			+ " contacts.online_status AS online_status, contacts.subscription_status AS subscription_status,"
			+ " contacts.isblocked AS isblocked,"
			+ " chat_messages.content AS content, chat_messages.date AS date, chat_messages.direction AS direction,"
			+ " chat_messages.message_type AS message_type, chat_messages.status AS message_status,"
			+ " chat_messages.file_path AS file_path, 0 AS section";

	/**
	 * Must list the same number of columns, in the same order, as CHAT_LIST_COLUMNS, because UNION
	 * ALL pairs columns by position. Negating the contact id, so 7 becomes -7, keeps these rows
	 * from sharing an _id with a chat.
	 */
	private static final String FRIEND_LIST_COLUMNS = "-contacts._id AS _id, contacts.user_id AS user_id, NULL AS xmpp_user,"
			+ " 0 AS is_room, NULL AS room_id, NULL AS room_subject,"
			+ " NULL AS owner, 0 AS room_count, 0 AS has_image,"
			+ " NULL AS image_uri, 0 AS room_status, contacts.mute AS mute,"
			+ " 0 AS messages_unread, 0 AS typing,"
			+ " NULL AS draft_message, 0 AS last_message_id,"
			+ " contacts_profile.display_name AS display_name, contacts_profile.display_name_abr AS display_name_abr,"
			+ " contacts_profile.small_photo_uri AS small_photo_uri, contacts_profile.medium_photo_uri AS medium_photo_uri,"
			+ " contacts.online_status AS online_status, contacts.subscription_status AS subscription_status,"
			+ " contacts.isblocked AS isblocked,"
			+ " NULL AS content, NULL AS date, NULL AS direction,"
			+ " NULL AS message_type, NULL AS message_status,"
			+ " NULL AS file_path, 1 AS section";

	private ChatsHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Keeps the Context from the first call. Later calls get the same instance whatever Context
	 * they pass.
	 */
	public static synchronized ChatsHelper getHelper(Context ctx) {
		if (chatsHelper == null)
			chatsHelper = new ChatsHelper(ctx);
		return chatsHelper;
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("chats");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * tables may be a join; sortOrder may end with a LIMIT, as ChatProvider's "last" query does.
	 */
	public Cursor query(String tables, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// When tables joins two tables that share a column such as user_id, that column must be
		// qualified in projection and selection.
		queryBuilder.setTables(tables);

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public synchronized long insert(ContentValues values) {
		return database.insert("chats", null, values);
	}

	public synchronized int update(ContentValues values, String whereClause, String[] whereArgs) {
		return database.update("chats", values, whereClause, whereArgs);
	}

	/**
	 * A null where deletes every chat.
	 */
	public synchronized int delete(String where, String[] args) {
		return database.delete("chats", where, args);
	}

	/**
	 * Stores a room this user was invited to. xmpp_user and room_id both take the room JID, the
	 * subject is kept also as the original subject, and count includes this user.
	 */
	public synchronized long addGroupChat(String groupid, String subject, String owner, int count) {
		ContentValues cv = new ContentValues();
		// ContentValues stores these booleans as 1 and 0, which serializeRow reads back with
		// getInt != 0.
		cv.put("is_room", true);
		cv.put("xmpp_user", groupid);
		cv.put("room_id", groupid);
		cv.put("room_original_subject", subject);
		cv.put("room_subject", subject);
		cv.put("owner", owner);
		cv.put("room_count", count);
		cv.put("has_image", false);
		cv.put("status", ChatsTable.RoomStatus.ACCEPTED);
		// The room starts with no image and ACCEPTED status; messages_unread and the other columns
		// not put here take their column defaults.
		return database.insert("chats", null, cv);
	}

	/**
	 * user is the chat's xmpp_user: a bare JID, or a room JID.
	 */
	public boolean existsChatForUser(String user) {
		Cursor c = databaseRO.rawQuery("SELECT _id FROM chats WHERE xmpp_user=?", new String[] { user });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Never null: when no chat has this id an empty Chat comes back, whose id is 0 and user null.
	 */
	public Chat getChat(long id) {
		Chat chat = new Chat();
		Cursor c = databaseRO.rawQuery("SELECT * FROM chats WHERE _id=?", new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			chat = serializeRow(c);
		}
		c.close();
		return chat;
	}

	/**
	 * Looks the chat up by its xmpp_user. Never null, as getChat.
	 */
	public Chat getChatbyUserid(String xmppUser) {
		Chat chat = new Chat();
		Cursor c = databaseRO.rawQuery("SELECT * FROM chats WHERE xmpp_user=?", new String[] { xmppUser });
		// Should several chats share the xmpp_user, the first row the query returns is used.
		if (c.moveToFirst()) {
			chat = serializeRow(c);
		}
		c.close();
		return chat;
	}

	public int countChats() {
		return count("SELECT COUNT(*) FROM chats", null);
	}

	/**
	 * Unread messages summed over all chats.
	 */
	public int countUnreadMessages() {
		// SUM over no rows is NULL in SQL, so ifnull turns an empty table into 0.
		return count("SELECT ifnull(SUM(messages_unread), 0) FROM chats", null);
	}

	/**
	 * How many chats have unread messages.
	 */
	public int countUnreadUsers() {
		return count("SELECT COUNT(*) FROM chats WHERE messages_unread > 0", null);
	}

	public synchronized void incrementUnreadMessages(String jid) {
		// The counter is raised inside the statement, so the stored value need not be read first.
		// A JID with no chat row changes nothing.
		database.execSQL("UPDATE chats SET messages_unread = messages_unread + 1 WHERE xmpp_user=?",
				new Object[] { jid });
	}

	public synchronized void incrementRoomCounter(String roomId) {
		// Matching is on room_id, which addGroupChat sets to the room JID.
		database.execSQL("UPDATE chats SET room_count = room_count + 1 WHERE room_id=?", new Object[] { roomId });
	}

	public synchronized void decrementRoomCounter(String roomId) {
		database.execSQL("UPDATE chats SET room_count = room_count - 1 WHERE room_id=?", new Object[] { roomId });
	}

	/**
	 * The chat list, newest last message first: each chat with its friend's profile and contact
	 * state (none for rooms) and its last message. With a search text, only chats whose room
	 * subject or friend's name contains it, followed (section 1) by the friends with that text in
	 * their name who have no chat yet; those rows carry the negated contacts _id, so their _id is
	 * below 0, and the friend's user_id.
	 */
	public Cursor getChatsForList(String search) {
		String chats = "SELECT " + CHAT_LIST_COLUMNS + " FROM chats"
				+ ChatsTable.SQL_JOIN_CONTACTS_PROFILES_TABLES
				+ ChatsTable.SQL_LEFT_JOIN_CHATMESSAGES_TABLE_BY_MESSAGEID;

		if (TextUtils.isEmpty(search)) {
			// Without a search, last_message_id DESC puts the chat with the newest last message
			// first, and _id DESC breaks ties with the most recently created chat first.
			return databaseRO.rawQuery(chats + " ORDER BY last_message_id DESC, _id DESC", null);
		}

		// Spaces around the search are trimmed, and % on both sides makes it a contains match, so
		// " ana " becomes "%ana%". SQLite's LIKE ignores case only for ASCII letters, which is why
		// the accent-free display_name_normalize is also matched: "jose" finds "José" through it.
		String like = "%" + search.trim() + "%";
		String sql = chats
				+ " WHERE chats.room_subject LIKE ? OR contacts_profile.display_name LIKE ?"
				+ " OR contacts_profile.display_name_normalize LIKE ?"
				+ " UNION ALL SELECT " + FRIEND_LIST_COLUMNS
				+ " FROM contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id"
				+ " WHERE contacts.user_id > 0 AND contacts.subscription_status = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM chats WHERE chats.user_id = contacts.user_id)"
				+ " AND (contacts_profile.display_name LIKE ? OR contacts_profile.display_name_normalize LIKE ?)"
				+ " ORDER BY section, last_message_id DESC, display_name";
		// The arguments follow the placeholders in order: three LIKEs for the chat part, the
		// subscription status, then the two name LIKEs for friends.
		return databaseRO.rawQuery(sql, new String[] { like, like, like,
				String.valueOf(ContactsTable.SubscriptionStatus.BOTH), like, like });
	}

	private int count(String sql, String[] args) {
		Cursor c = databaseRO.rawQuery(sql, args);
		int count = 0;
		// An empty result leaves the count at 0.
		if (c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Reads a row of SELECT * on chats. The chat is this user's own room when its status is
	 * RoomStatus.OWNER.
	 */
	private Chat serializeRow(Cursor c) {
		Chat chat = new Chat();
		// Each column is looked up by name, so the cursor must come from SELECT * on chats.
		chat.setId(c.getLong(c.getColumnIndex("_id")));
		chat.setUser(c.getString(c.getColumnIndex("xmpp_user")));
		chat.setRoom(c.getInt(c.getColumnIndex("is_room")) != 0);
		chat.setRoomId(c.getString(c.getColumnIndex("room_id")));
		chat.setSubject(c.getString(c.getColumnIndex("room_subject")));
		chat.setOwner(c.getString(c.getColumnIndex("owner")));
		chat.setOwner(c.getInt(c.getColumnIndex("status")) == ChatsTable.RoomStatus.OWNER);
		chat.setRoomCount(c.getInt(c.getColumnIndex("room_count")));
		chat.setRoomHasImage(c.getInt(c.getColumnIndex("has_image")) != 0);
		chat.setRoomImageUri(c.getString(c.getColumnIndex("image_uri")));
		chat.setMuted(c.getInt(c.getColumnIndex("mute")) != 0);
		chat.setTyping(c.getInt(c.getColumnIndex("typing")) != 0);
		chat.setDraftMessage(c.getString(c.getColumnIndex("draft_message")));
		return chat;
	}
}
