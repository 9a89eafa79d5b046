/*
 * Exposes the chat and chat-message tables through a content provider: a static UriMatcher maps
 * each incoming URI to an integer code, and every method switches on that code to call the
 * ChatsHelper or ChatMessagesHelper instance obtained from the context. Writes notify the URI they
 * touched and also, through notifyUris, the chats/list URI, so cursors from the list query
 * refresh; a successful message insert notifies only the messages URI. Every query registers its
 * request URI for change notifications on the returned cursor. The extra paths last, list and date
 * select joined or helper-built queries instead of plain table reads.
 */
package com.galrerel.geeveeapp.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;

public class ChatProvider extends ContentProvider {
	
	private static final String LOG_TAG = ChatProvider.class.getSimpleName();
	private static final String AUTHORITY = "com.galrerel.geeveeapp.db.provider.chatsprovider";

	private static final String PATH_CHATS = "chats";
	private static final String PATH_CHAT_MESSAGES = "chat_messages";
	 
	public static final Uri CONTENT_URI_CHATS = Uri.parse("content://" + AUTHORITY + "/" + PATH_CHATS);
	public static final Uri CONTENT_URI_CHAT_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + PATH_CHAT_MESSAGES);

	/**
	 * Dir types describe multi-row URIs and item types describe single-row URIs; getType returns
	 * them.
	 */
	public static final String CHATS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.chats";
	public static final String CHATS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.chats";
	
	public static final String MESSAGE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.messages";
	public static final String MESSAGE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.messages";
	 
	/**
	 * Codes returned by uriMatcher.match; each switch below branches on them.
	 */
	private static final int CHATS = 10;
	private static final int CHATS_ID = 11;
	private static final int CHATS_ROOM_ID = 12;

	private static final int CHATMESSAGES = 13;
	private static final int CHATMESSAGES_ID = 14;
	private static final int CHATMESSAGES_XMLID = 15;
	private static final int CHATMESSAGES_LIMIT = 16;

    private static final int CHATMESSAGES_BY_DATE = 17;
    private static final int CHATS_LAST = 18;
	
	private static final int CHATS_LIST = 19;

	/**
	 * The root is NO_MATCH, so any URI not registered below matches -1 and lands in a default
	 * branch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	 
	static {
	uriMatcher.addURI(AUTHORITY, PATH_CHATS, CHATS);
	uriMatcher.addURI(AUTHORITY, PATH_CHAT_MESSAGES, CHATMESSAGES);
	// The # wildcard matches digits only, so chats/last and chats/list reach their own codes
	// instead of CHATS_ID.
	uriMatcher.addURI(AUTHORITY, PATH_CHATS + "/" + "#", CHATS_ID);
	uriMatcher.addURI(AUTHORITY, PATH_CHATS + "/" + "last", CHATS_LAST);
	
	uriMatcher.addURI(AUTHORITY, PATH_CHATS + "/" + "list", CHATS_LIST);

	uriMatcher.addURI(AUTHORITY, PATH_CHAT_MESSAGES + "/" + "#", CHATMESSAGES_ID);
    uriMatcher.addURI(AUTHORITY, PATH_CHAT_MESSAGES + "/" + "date", CHATMESSAGES_BY_DATE);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = 0;
		String id = null;
		// For the id codes the caller's selection and selectionArgs are ignored; only the numeric
		// last path segment selects the row.
		switch (uriMatcher.match(uri)) {
		
		case CHATS:
			// do delete() in ChatsHelper
			rows = ChatsHelper.getHelper(getContext()).delete(selection, selectionArgs); 
			break;
		case CHATS_ID:
			id = uri.getLastPathSegment();
			// do delete() in ChatsHelper
			rows = ChatsHelper.getHelper(getContext()).delete("_id=" + id, null);
		break;
		
		case CHATMESSAGES:
			// do delete() in ChatMessagesHelper
			rows = ChatMessagesHelper.getHelper(getContext()).delete(selection, selectionArgs); 
		break;
		case CHATMESSAGES_ID:
			id = uri.getLastPathSegment();
			// do delete() in ChatMessagesHelper
			rows = ChatMessagesHelper.getHelper(getContext()).delete("_id=" + id, null);
		break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Observers are notified after every matched delete, even when zero rows were removed.
		this.notifyUris();
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}
	
	// insert a record
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri return_uri = null;

		long rowid = 0;
		// A non-positive rowid from a helper counts as a failed insert.
		switch (uriMatcher.match(uri)) {
		case CHATS:
                rowid = ChatsHelper.getHelper(getContext()).insert(values);
				
			return_uri = ContentUris.withAppendedId(CONTENT_URI_CHATS, rowid);
			break;
		case CHATMESSAGES:
            rowid =  ChatMessagesHelper.getHelper(getContext()).insert(values);

            // a new message only notifies the message uri
            if (rowid > 0){
                getContext().getContentResolver().notifyChange(CONTENT_URI_CHAT_MESSAGES, null);
                return_uri = ContentUris.withAppendedId(CONTENT_URI_CHAT_MESSAGES, rowid);
                return return_uri;
            }
            // Reached only when the message insert returned rowid <= 0, so the check below throws
            // SQLException.
            break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A chat insert notifies the chat list and then the new row URI, e.g. .../chats/42 for
		// rowid 42.
		if (rowid > 0) {
            notifyUris();
            getContext().getContentResolver().notifyChange(return_uri, null);

		} else
			throw new SQLException("Failed to add a record into " + uri);
		return return_uri;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rows = 0;
		String taskId = null;
		switch (uriMatcher.match(uri)) {
		
		case CHATS:
			rows = ChatsHelper.getHelper(getContext()).update(values, selection,
						selectionArgs);
		break;
		
		case CHATS_ID:
			taskId = uri.getLastPathSegment();
			
			// The id filter is ANDed with any caller selection, e.g. chats/5 with "is_room=1"
			// becomes "_id=5 AND (is_room=1)"; the parentheses stop an OR inside the selection
			// from bypassing the id.
			if (TextUtils.isEmpty(selection)) {
				rows = ChatsHelper.getHelper(getContext()).update(values, "_id=" + taskId, null);
			} else {
				rows = ChatsHelper.getHelper(getContext()).update(values, "_id=" + taskId + " AND (" + selection + ")", selectionArgs);
			}
		break;
		
		case CHATMESSAGES:
			rows = ChatMessagesHelper.getHelper(getContext()).update(values, selection,
					selectionArgs);
		break;
		
		case CHATMESSAGES_ID:
			taskId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rows = ChatMessagesHelper.getHelper(getContext()).update(values, "_id=" + taskId, null);
			} else {
				rows = ChatMessagesHelper.getHelper(getContext()).update(values, "_id=" + taskId + " AND (" + selection + ")",
								selectionArgs);
			}
		break;
		
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		this.notifyUris();
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor result = null;

		switch (uriMatcher.match(uri)) {
		
		case CHATS:
			result = ChatsHelper.getHelper(getContext()).query(projection, selection,
					selectionArgs, sortOrder);
			
			result.setNotificationUri(getContext().getContentResolver(), uri);
			
		break;

		// Projection and sortOrder from the caller are ignored here; the columns come from the
		// chats, contacts and contacts_profile join, and only the caller's selection and args are
		// applied.
		case CHATS_LAST:

			// Join chats -> contacts -> contact_profile
			String table = "chats LEFT JOIN contacts ON contacts.user_id = chats.user_id " +
					"LEFT JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id";

			String chatColumns [] = {"chats._id",
					"is_room",
					"has_image",
					"image_uri",
					"room_subject",
					"messages_unread",
					"medium_photo_uri",
					"display_name_abr",
					"first_name"};

			// LIMIT rides on the ORDER BY text, so at most 10 rows come back, newest
			// last_message_id first, ties broken by last_time_contacted.
			String chatOrder = "last_message_id DESC, last_time_contacted DESC LIMIT 10"; // fetch only 10

			result = ChatsHelper.getHelper(getContext()).query(table, chatColumns,
					selection, selectionArgs, chatOrder);

			result.setNotificationUri(getContext().getContentResolver(),uri);
		break;
		
		case CHATS_ID:
			String chatId = uri.getLastPathSegment();
			// The id is passed as a bind argument; the caller's selection and selectionArgs are
			// replaced.
			result = ChatsHelper.getHelper(getContext()).query(projection, "_id=?", new String[] { chatId }, sortOrder);
			
			result.setNotificationUri(getContext().getContentResolver(), uri);
		break;

		// CHATMESSAGES and CHATMESSAGES_BY_DATE run the same helper call with a null thread id;
		// projection, selection and sortOrder are not used, only selectionArgs is forwarded.
		case CHATMESSAGES:
			result = ChatMessagesHelper.getHelper(getContext()).getMessagesForChatRoomV2(null, selectionArgs);
            result.setNotificationUri(getContext().getContentResolver(), uri);
		break;

		case CHATMESSAGES_BY_DATE:
			result = ChatMessagesHelper.getHelper(getContext()).getMessagesForChatRoomV2(null, selectionArgs);
            result.setNotificationUri(getContext().getContentResolver(), uri);
		break;

        case CHATMESSAGES_ID:
            String thread_id = uri.getLastPathSegment();
            // Here the numeric path segment is handed to the helper as the thread id instead of a
            // row _id.
            result = ChatMessagesHelper.getHelper(getContext()).getMessagesForChatRoomV2(thread_id, selectionArgs);
            result.setNotificationUri(getContext().getContentResolver(), uri);
            break;
		
		case CHATS_LIST:
			String chat_id = null;
			// A chat id is taken only when exactly one selection argument is given; none or
			// several pass null to getChatsForList.
			if (selectionArgs != null && selectionArgs.length == 1) {
				chat_id = selectionArgs[0];
			}
			result = ChatsHelper.getHelper(getContext()).getChatsForList(chat_id);
            result.setNotificationUri(getContext().getContentResolver(), uri);
		break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return result;
	}
	
	@Override
	public String getType(Uri uri) {
		// Codes without a case (last, list, date) and unmatched URIs fall through and return null.
		String type = null;
		switch (uriMatcher.match(uri)) {
		case CHATS:
			type = CHATS_CONTENT_TYPE;
			break;
		case CHATS_ID:
			type = CHATS_CONTENT_ITEM_TYPE;
			break;
		case CHATMESSAGES:
			type = MESSAGE_CONTENT_TYPE;
			break;
		case CHATMESSAGES_ID:
			type = MESSAGE_CONTENT_ITEM_TYPE;
			break;
		}
		return type;
	}
	
	@Override
	public boolean onCreate() {
		// No setup happens here; each operation fetches its helper from getContext() when it runs.
		return false;
	}
	
	// notify observers of the chat list
	private void notifyUris() {
		// Builds .../chats/list, the CHATS_LIST URI that cursors from the list query register on,
		// so chat and message writes refresh that list.
		getContext().getContentResolver().notifyChange(Uri.withAppendedPath(CONTENT_URI_CHATS, "list"), null);
	}

}
