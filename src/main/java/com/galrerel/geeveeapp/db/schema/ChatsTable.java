package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema and constants for the chats table, one row per one-to-one or room chat.
 */
public class ChatsTable {
	
	public static final String TABLE_NAME = "chats";
	
	
	/**
	 * IF NOT EXISTS makes a repeated create a no-op, but an existing table keeps its old columns.
	 */
	private static final String TABLE_CREATE =	  	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("																									
										 + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
										 + "user_id INTEGER, "								//the user id
										 + "xmpp_user TEXT NOT NULL, "          			//the xmpp_user id as a string
										 + "is_room BOOL NOT NULL DEFAULT 0, "            	//ui will use this to identify the item type so if true room_id and subject must be set
										 + "room_id TEXT, "               	                //id of room if the chat is a room chat
										 + "room_subject TEXT, "           	                //the subject of room
										 + "room_original_subject TEXT, "

										 + "owner TEXT, "                                 	//creator/owner of group
										 + "room_count INTEGER NOT NULL DEFAULT 0, "		//participants count
										
										 + "has_image BOOL NOT NULL DEFAULT 0, "           //determine if room has image on disk our not
										 + "image_uri TEXT, "                              //room image file path/uri (get contact image)
										 + "status INTEGER DEFAULT 0, "                    //room status, one of RoomStatus
										 + "last_message_id INTEGER DEFAULT 0, "           //last message id of chat (to join with chat_messages table)
										 + "mute BOOL NOT NULL DEFAULT 0,"					//mute notification event for this chat
										 + "messages_unread INTEGER NOT NULL DEFAULT 0, "  //unread messages count of this chat
										 + "typing INTEGER NOT NULL DEFAULT 0, "			//is set from xmpp_user for the purpose of local users if a xmpp_user is typing some thing
										 + "draft_message TEXT "							//to save the draft if user changes chatActivity
										 + " )";

	/**
	 * Profiles are reached only through contacts, so a chat with no contacts row gets null profile
	 * columns even if a profile exists.
	 */
	public static final String SQL_JOIN_CONTACTS_PROFILES_TABLES =   " LEFT JOIN contacts ON contacts.user_id = " + ChatsTable.TABLE_NAME + "."+ChatsTable.COL_USER_ID
													   + 	     " LEFT JOIN " + ContactsProfileTable.TABLE_NAME		      + " ON contacts.user_id = " + ContactsProfileTable.TABLE_NAME +"."+ContactsProfileTable.COL_USER_ID ;

	/**
	 * Values stored in COL_STATUS. The column default 0 equals NONE.
	 */
	public static class RoomStatus{
		public static int NONE     = 0;
		public static int INVITED  = 1;
		public static int BLOCKED  = 4;
		public static int ACCEPTED = 5;
		public static int OWNER    = 6;
	}
	
	public static void onCreate( SQLiteDatabase db){
		db.execSQL(TABLE_CREATE);
	}


	public static void onUpgrade( SQLiteDatabase db,  int oldVersion,  int newVersion) {

		// The column must be added before the UPDATE that fills it. Room chats are skipped and
		// keep user_id null.
		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE "+ TABLE_NAME +" ADD COLUMN "+ COL_USER_ID +" INTEGER");
			db.execSQL("UPDATE " + TABLE_NAME + " SET "+COL_USER_ID+" = rtrim("+COL_XMPP_USER+", '@chat.example') WHERE "+COL_IS_ROOM+" = 0");
		}
	}

	




	public static final String COL_ID 					    = "_id";
	public static final String COL_USER_ID				    = "user_id";
	public static final String COL_XMPP_USER				= "xmpp_user";
	public static final String COL_IS_ROOM				    = "is_room";

	public static final String COL_ROOM_ID 				    = "room_id";
	public static final String COL_ROOM_SUBJECT			= "room_subject";
	public static final String COL_ROOM_ORIGINAL_SUBJECT	= "room_original_subject";
	public static final String COL_ROOM_OWNER				= "owner";
	public static final String COL_ROOM_COUNT				= "room_count";

	public static final String COL_ROOM_HAS_IMAGE		    = "has_image";
	public static final String COL_ROOM_IMAGE_URI		    = "image_uri";

	//status of the member in a room chat, one of RoomStatus
	public static final String COL_STATUS		  		    = "status";

	public static final String COL_LAST_MESSAGE_ID		    = "last_message_id";

	//mute notification event for this chat
	public static final String COL_MUTE					    = "mute";
	public static final String COL_MESSAGES_UNREAD          = "messages_unread";
	//is set while another user is typing
	public static final String COL_TYPING				    = "typing";
	//temporary store of draft message
	public static final String COL_DRAFT_MESSAGE		    = "draft_message";

	/**
	 * One output row per message of that user, so a chat repeats once for each message.
	 */
	public static final String SQL_JOIN_CHATMESSAGES_TABLE  = " LEFT JOIN " + ChatMessagesTable.TABLE_NAME + " ON " + ChatsTable.TABLE_NAME + "."+COL_XMPP_USER + " = " + ChatMessagesTable.TABLE_NAME + "."+ChatMessagesTable.COL_XMPP_USER;
	/**
	 * INNER JOIN drops chats with no matching chat_contacts row, including those whose room_id is
	 * null.
	 */
	public static final String SQL_JOIN_CHATCONTACTS_TABLE  = " INNER JOIN chat_contacts ON " + ChatsTable.TABLE_NAME + "."+COL_ROOM_ID + " = chat_contacts.user_id";
	
	/**
	 * Joins on the primary key, so each chat yields at most one row, its last message.
	 */
	public static final String SQL_LEFT_JOIN_CHATMESSAGES_TABLE_BY_MESSAGEID= " LEFT JOIN " + ChatMessagesTable.TABLE_NAME + " ON " + ChatsTable.TABLE_NAME +"."+COL_LAST_MESSAGE_ID + " = " + ChatMessagesTable.TABLE_NAME + "."+ ChatMessagesTable.COL_ID;

	
}
