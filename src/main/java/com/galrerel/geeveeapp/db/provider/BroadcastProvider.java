/*
 * Exposes broadcasts, broadcast users and broadcast messages through content URIs under one
 * authority, plus two selection routes under the users path that only query handles. Each method
 * matches the URI to an integer code and hands the work to BroadcastHelper, BroadcastUsersHelper
 * or BroadcastMessageHelper, obtained with the provider's context. Unmatched URIs throw
 * IllegalArgumentException. Id routes replace the caller's selection with "_id=?" bound to the
 * last path segment. Each successful write notifies the written URI and both selection URIs, so
 * cursors on the selection routes are told to reload after any change.
 */
package com.galrerel.geeveeapp.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastMessageHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;

public class BroadcastProvider extends ContentProvider {

	private static final String LOG_TAG = CallProvider.class.getSimpleName();

	private static final String AUTHORITY = "com.galrerel.geeveeapp.db.provider.broadcastprovider";
	private static final String PATH = "broadcasts";
	private static final String PATH_USERS = "broadcasts_users";
	private static final String PATH_MESSAGES = "broadcast_messages";
	private static final String PATH_SELECTION_USERS = "selection";
	private static final String PATH_SELECTION_GROUPS = "selection_groups";
    

    public static final String BROADCASTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.broadcasts";
    public static final String BROADCASTS_USERS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.broadcasts_users";
    public static final String BROADCASTS_MESSAGES_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.broadcast_messages";
    public static final String BROADCASTS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.broadcasts";
    public static final Uri CONTENT_URI_BROADCASTS = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    public static final Uri CONTENT_URI_BROADCASTS_USERS = Uri.parse("content://" + AUTHORITY + "/" + PATH_USERS);
    public static final Uri CONTENT_URI_BROADCASTS_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + PATH_MESSAGES);
    /**
     * Both selection URIs nest under the users path, giving broadcasts_users/selection and
     * broadcasts_users/selection_groups; they are the extra URIs every write notifies.
     */
    public static final Uri CONTENT_URI_BROADCASTS_SELECTION_USERS = Uri.withAppendedPath(CONTENT_URI_BROADCASTS_USERS, PATH_SELECTION_USERS);
    public static final Uri CONTENT_URI_BROADCASTS_SELECTION_GROUPS = Uri.withAppendedPath(CONTENT_URI_BROADCASTS_USERS, PATH_SELECTION_GROUPS);
   
	/**
	 * The tens digit marks the table (10 broadcasts, 20 users, 30 messages); codes only need to be
	 * distinct within this matcher.
	 */
	private static final int BROADCASTS = 10;
	private static final int BROADCAST_ID = 11;
	private static final int BROADCAST_USERS = 20;
	private static final int BROADCAST_USERS_ID = 21;
	private static final int BROADCAST_MESSAGES = 30;
	private static final int BROADCAST_SELECTION_USERS = 22;
	private static final int BROADCAST_SELECTION_GROUPS = 23;
	
	/**
	 * The "#" pattern matches only a numeric segment, so broadcasts_users/5 maps to
	 * BROADCAST_USERS_ID while broadcasts_users/selection reaches the literal selection route;
	 * unregistered paths yield NO_MATCH.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		uriMatcher.addURI(AUTHORITY, PATH, BROADCASTS);
        uriMatcher.addURI(AUTHORITY, PATH + "/#", BROADCAST_ID);
        uriMatcher.addURI(AUTHORITY, PATH_USERS, BROADCAST_USERS);
        uriMatcher.addURI(AUTHORITY, PATH_USERS + "/#", BROADCAST_USERS_ID);
        uriMatcher.addURI(AUTHORITY, PATH_USERS + "/" + PATH_SELECTION_USERS, BROADCAST_SELECTION_USERS);
        uriMatcher.addURI(AUTHORITY, PATH_USERS + "/" + PATH_SELECTION_GROUPS, BROADCAST_SELECTION_GROUPS);
        uriMatcher.addURI(AUTHORITY, PATH_MESSAGES, BROADCAST_MESSAGES);
	}

	@Override
	public boolean onCreate() {
		return false;
	}
	
	@Override
	public String getType(Uri uri) {
		// Stays null for unmatched URIs and for codes without a case here, such as the user id and
		// selection routes.
		String returnValue = null;
		
		switch (uriMatcher.match(uri)) {
			case BROADCASTS:
				returnValue = BROADCASTS_CONTENT_TYPE;
				break;
			case BROADCAST_ID:
				returnValue = BROADCASTS_CONTENT_ITEM_TYPE;
				break;
			case BROADCAST_USERS:
				returnValue = BROADCASTS_USERS_CONTENT_TYPE;
				break;

			case BROADCAST_MESSAGES:
				returnValue = BROADCASTS_MESSAGES_CONTENT_TYPE;
				break;
		}
		return returnValue;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id;
		int returnValue = 0;
		
		// Collection codes pass the caller's selection straight through; id codes ignore it and
		// delete only the row whose _id equals the last path segment.
		switch (uriMatcher.match(uri)) {
			case BROADCASTS:
				returnValue = BroadcastHelper.getHelper(getContext()).delete(selection, selectionArgs);
				break;
			case BROADCAST_ID:
				id = uri.getLastPathSegment();
				returnValue = BroadcastHelper.getHelper(getContext()).delete("_id=?", new String[]{id});
				break;
			case BROADCAST_USERS:
				returnValue = BroadcastUsersHelper.getHelper(getContext()).delete(selection, selectionArgs);
				break;
			case BROADCAST_USERS_ID:
				id = uri.getLastPathSegment();
				returnValue = BroadcastUsersHelper.getHelper(getContext()).delete("_id=?", new String[]{id});
				break;
			case BROADCAST_MESSAGES:
				returnValue = BroadcastMessageHelper.getHelper(getContext()).delete(selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		
		// Notifications are sent after the helper returns, even for zero rows; an unknown URI has
		// already thrown before reaching here.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_USERS, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_GROUPS, null);
		return returnValue;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String register;
		
		// Only the three collection URIs accept inserts. The helper's insert result becomes the
		// appended path segment, so a result of 7 on the broadcasts URI returns broadcasts/7.
		switch (uriMatcher.match(uri)) {
			case BROADCASTS:
				register = String.valueOf(BroadcastHelper.getHelper(getContext()).insert(values));
				break;
			case BROADCAST_USERS:
				register = String.valueOf( BroadcastUsersHelper.getHelper(getContext()).insert(values));
				break;
			case BROADCAST_MESSAGES:
				register = String.valueOf(BroadcastMessageHelper.getHelper(getContext()).insert(values));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_USERS, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_GROUPS, null);
		return Uri.withAppendedPath(uri, register);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor cursor;
		String referenceId;
		
		// Every branch assigns cursor, and setNotificationUri is called on it below, so each
		// helper is expected to return a non-null cursor.
		switch (uriMatcher.match(uri)) {
			case BROADCASTS:
				cursor = BroadcastHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
				break;
			case BROADCAST_ID:
				referenceId = uri.getLastPathSegment();			
				cursor = BroadcastHelper.getHelper(getContext()).query(projection, "_id=?", new String[] { referenceId }, sortOrder);
				break;
			case BROADCAST_USERS:
				cursor = BroadcastUsersHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
				break;
			case BROADCAST_USERS_ID:
				referenceId = uri.getLastPathSegment();			
				cursor = BroadcastUsersHelper.getHelper(getContext()).query(projection, "_id=?", new String[] { referenceId }, sortOrder);
				break;
			case BROADCAST_SELECTION_USERS:
				// Selection routes ignore projection, selection and sortOrder and read
				// selectionArgs by position: strings at 0 and 1, booleans at 2 and 3 via
				// Boolean.parseBoolean, which yields true only for "true" in any letter case. The
				// array needs at least four elements, for example {a, b, "true", "false"}.
				cursor = BroadcastUsersHelper.getHelper(getContext()).getGalreRelContactsForBroadcast(selectionArgs[0], selectionArgs[1], Boolean.parseBoolean(selectionArgs[2]), Boolean.parseBoolean(selectionArgs[3]));			
				break;
			case BROADCAST_SELECTION_GROUPS:
				// Reads elements 0, 1 and 3 but not 2, so the array still needs four elements in
				// the same layout as the users route.
				cursor = BroadcastUsersHelper.getHelper(getContext()).getGroupsForBroadcast(selectionArgs[0], selectionArgs[1],Boolean.parseBoolean(selectionArgs[3]));
				break;
			case BROADCAST_MESSAGES:
				cursor = BroadcastMessageHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The cursor watches the requested URI; for selection queries that URI is one of the two
		// notified by every write.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int returnValue = 0;
		String referenceId;
		
		// Mirrors delete: collection codes use the caller's selection, id codes bind _id to the
		// last segment, and the helper's row count is returned.
		switch (uriMatcher.match(uri)) {
			case BROADCASTS:
				returnValue = BroadcastHelper.getHelper(getContext()).update(values, selection, selectionArgs);
				break;
			case BROADCAST_ID:
				referenceId = uri.getLastPathSegment();
				returnValue = BroadcastHelper.getHelper(getContext()).update(values, "_id=?", new String[] { referenceId });
				break;
			case BROADCAST_USERS:
				returnValue = BroadcastUsersHelper.getHelper(getContext()).update(values, selection, selectionArgs);
				break;
			case BROADCAST_USERS_ID:
				referenceId = uri.getLastPathSegment();
				returnValue =BroadcastUsersHelper.getHelper(getContext()).update(values, "_id=?", new String[] { referenceId });
				break;
			case BROADCAST_MESSAGES:
				returnValue = BroadcastMessageHelper.getHelper(getContext()).update(values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_USERS, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_BROADCASTS_SELECTION_GROUPS, null);
		return returnValue;
	}

}
