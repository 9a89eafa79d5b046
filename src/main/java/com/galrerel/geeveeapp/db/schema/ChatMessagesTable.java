package com.galrerel.geeveeapp.db.schema;

import android.database.sqlite.SQLiteDatabase;

import com.galrerel.geeveeapp.utils.Logger;

/**
 * Schema and constants for the chat_messages table. Every COL_ constant must match a column name
 * in TABLE_CREATE, or queries built from it fail at runtime.
 */
public class ChatMessagesTable {
    public static final String TABLE_NAME = "chat_messages";
	/**
	 * The status default of 0 equals MessageStatus.NOT_DELIVERED. room_user_id defaults to 0 when
	 * the sender's id is unknown.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
											+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
											+ "xml_id TEXT UNIQUE, "                        //unique xml message id
											+ "xmpp_user TEXT NOT NULL, "                        //the xmpp user of the chat
											+ "direction BYTE NOT NULL, "                //(outgoing) user send a message or (incoming) sent from a xmpp_user
                                            + "is_private BOOL DEFAULT 0, "                //if message is for one user or multicast
                                            + "content TEXT, "                            //the message content as a string
                                            + "status INTEGER NOT NULL DEFAULT 0, "        //this is the message status for not delivered = 0
                                            + "message_type INTEGER NOT NULL DEFAULT 0,"
                                            + "file_size INTEGER NOT NULL DEFAULT 0,"
                                            + "file_path TEXT,"
											+ "file_thumb_path TEXT, "                    //path to the thumbnail
											+ "file_status INTEGER,"                //download status
                                            + "file_progress INTEGER, "                //download progress
											+ "date INTEGER, "                            //the message timestamp
											+ "read_date INTEGER, "                        //this is the read timestamp for message
											+ "ttl BYTE, "                                //time to live
											+ "displayed_id TEXT, " //id of the message a receipt refers to
                                            + "call_note TEXT, "
                                            + "selected BOOL NOT NULL DEFAULT 0, "
                                            + "room_user_id INTEGER NOT NULL DEFAULT 0, "    //the xmpp_user user id if we have it while reciveing a message
                                            + "deleted_from_server INTEGER NOT NULL DEFAULT 0 "    //message is deleted from server
    										+ ")";

	/**
	 * Plain CREATE TABLE with no IF NOT EXISTS, so this throws if the table already exists. Call
	 * it only on a fresh database.
	 */
	public static void onCreate(final SQLiteDatabase db){
		db.execSQL(TABLE_CREATE);
	}



	/**
	 * Only logs. No column is added or changed here, so existing rows keep their schema across
	 * versions.
	 */
	public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Logger.w(ChatMessagesTable.class.getName(), "Upgrade for table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
	}



	/**
	 * Projection in a fixed order. A new array is built on every call, so callers may change it
	 * without touching other callers.
	 */
	public static String []getAllColumnsNames(){
		return new String[] {COL_ID,
						     COL_XMLID,
						     COL_XMPP_USER,
						     COL_DIRECTION,
						     COL_PRIVATE,

						     COL_CONTENT,
						     COL_STATUS,
						     COL_MESSAGE_TYPE,

						     COL_FILE_SIZE,
                             COL_FILE_PATH,
						     COL_THUMB_PATH,

						     COL_FILE_STATUS,
                             COL_PROGRESS,

						     COL_DATE,
						     COL_READ_DATE,
						     COL_TIME_TO_LIVE,

  						     COL_RECEIPT_XMLID,
                             COL_CALL_NOTE,
						     COL_SELECTED,
                             COL_ROOM_USER_ID
                 };
	}


	public static final String COL_ID = "_id";
    public static final String COL_XMLID = "xml_id";				        //the message unique id/key
    public static final String COL_XMPP_USER = "xmpp_user";			        //the xmpp_user user id (xmpp user name)
    public static final String COL_ROOM_USER_ID = "room_user_id";	        //the xmpp_user user id if we have it while reciveing a message
    /**
     * Values come from MessageDirection.
     */
    public static final String COL_DIRECTION = "direction";		            //0 incoming - 1 outgoing
    /**
     * Stored as a BOOL column, so 0 or 1.
     */
    public static final String COL_PRIVATE = "is_private";		            //0 a room - 1 private (is xmpp user private message or a room public block)

    public static final String COL_CONTENT = "content";			            //the message content as a string

    /**
     * The column default 0 is MessageType.TYPE_MESSAGE.
     */
    public static final String COL_MESSAGE_TYPE = "message_type";	        //one of MessageType
    public static final String COL_STATUS = "status";				        //one of MessageStatus
    public static final String COL_FILE_SIZE = "file_size";		            //the size of the file
    public static final String COL_FILE_PATH = "file_path";		            //if the message is a file, this is the file path
    public static final String COL_THUMB_PATH = "file_thumb_path";	                        //if the message is a file, this is the thumbnail path
    /**
     * The column has no default, so it stays null until a file status is written.
     */
    public static final String COL_FILE_STATUS = "file_status";		        //one of MessageFileStatus
    public static final String COL_PROGRESS = "file_progress";             //progress of file transfer
    public static final String COL_DATE = "date";					        //the message timestamp
    public static final String COL_READ_DATE = "read_date";		        //this is the read timestamp for message
    public static final String COL_TIME_TO_LIVE = "ttl";			        //time to live
    public static final String COL_CALL_NOTE = "call_note";		            //this is for call note incomming outgoing/duration
    /**
     * Used together with MessageType.TYPE_RECEIPT rows.
     */
    public static final String COL_RECEIPT_XMLID = "displayed_id";         //if the message is a receipt this is the id of message it refers to
    public static final String COL_SELECTED = "selected";			        //is for ui support operations
    public static final String COL_DELETED_FROM_SERVER = "deleted_from_server";//message is deleted from server

    //statics for direction
    public class MessageDirection {
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;
    }
    //statics for type
    public class MessageType {
        public static final int TYPE_MESSAGE   = 0;
        public static final int TYPE_FILE      = 1;
        public static final int TYPE_MAP       = 2;
        public static final int TYPE_NUDGE     = 3;
        public static final int TYPE_AUDIOCALL = 4;
        public static final int TYPE_VIDEOCALL = 5;
        public static final int TYPE_ADVICE    = 6;
        public static final int TYPE_CANCELLED = 7;
        public static final int TYPE_RECEIPT   = 8;
        public static final int TYPE_PROFILE   = 9;
    }
    //statics for call type
    public class MessageCallType {
        public static final int AUDIO = 0;
        public static final int VIDEO = 1;
    }
    //statics for file status
    public class MessageFileStatus{
        public static final int DOWNLOAD    = 0;
        public static final int DOWNLOADING = 1;
        public static final int VIEW        = 2;
        public static final int FAILED      = 3;
        public static final int CANCELED    = 4;
    }
    //statics for call status
    public class MessageCallStatus {
    	/**
    	 * Values 7–10 do not overlap MessageStatus 0–6.
    	 */
    	public static final int NOT_ESTABLISHED = 7;
        public static final int ESTABLISHED = 8;
        public static final int BUSY        = 9;
		public static final int ACTIVE      = 10;
    }
    //statics for message status
    public class MessageStatus{
        public static final int NOT_DELIVERED = 0;
        public static final int DELIVERING    = 1;
        public static final int DELIVERED     = 2;
        public static final int DISPLAYED     = 3;
        public static final int DESTROYING    = 4;
        public static final int DESTROYED     = 5;
        public static final int DELETED       = 6;
    }

    /**
     * LEFT JOIN keeps messages that have no profile. Their profile columns come back null, for
     * example when room_user_id is still 0 and no profile has user_id 0.
     */
    public static final String SQL_LEFTJOIN_PROFILES_TABLE   = " LEFT JOIN " + ContactsProfileTable.TABLE_NAME	        + " ON "
	                                                          + ChatMessagesTable.TABLE_NAME + "." + COL_ROOM_USER_ID	+ " = "
	                                                          + ContactsProfileTable.TABLE_NAME + "." + ContactsProfileTable.COL_USER_ID	;

    /**
     * Selection with one placeholder. Bind the row _id as the single selection argument.
     */
    public static final String uniqueWhereKey =  COL_ID + "=?" ;



}
