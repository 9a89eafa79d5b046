/*
 * Serves call records through one content URI and several sub-paths, handing each operation to the
 * CallHelper obtained with the provider's context. Queries pick a CallHelper read by path and
 * ignore projection, selection and sort order. Updates either pass through to updateCall or, on
 * the CALLS_LOST_VIEW route, walk the lost-call cursor and set each row's status one id at a time.
 * Delete and update notify the requested URI once they finish.
 */
package com.galrerel.geeveeapp.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.utils.Logger;

public class CallProvider extends ContentProvider {
	
	private static final String LOG_TAG = CallProvider.class.getSimpleName();

	private static final String AUTHORITY = "com.galrerel.geeveeapp.db.provider.callprovider";
	private static final String PATH_CALLS = "calls";
	
	/**
	 * None of these segments is numeric, so they never collide with the "#" id pattern.
	 */
	public static final String PATH_SEGMENT_ALL = "callsall";
	public static final String PATH_SEGMENT_CONTACTS_CALLS = "contactscalls";
	public static final String PATH_SEGMENT_CALLS_LOSTS = "callslosts";
	

	public static final String CALLS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.calls";
    public static final String CALLS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.galrerel.geeveeapp.calls";

    public static final Uri CONTENT_URI_CALLS = Uri.parse("content://" + AUTHORITY + "/" + PATH_CALLS);
      
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * These values overlap BroadcastProvider's codes, which is harmless because each provider owns
	 * its own UriMatcher.
	 */
	private static final int CALLS = 30;
	private static final int CALL_ID = 31;
	private static final int CALLS_LIST = 32;
	private static final int CALLS_LIST_CONTACT = 33;
	private static final int CALLS_COUNT_LOST = 34;	
	private static final int CALLS_LOST_VIEW = 35;	
	
	static {
        uriMatcher.addURI(AUTHORITY, PATH_CALLS, CALLS);
        uriMatcher.addURI(AUTHORITY, PATH_CALLS + "/" + PATH_SEGMENT_ALL, CALLS_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CALLS + "/" + PATH_SEGMENT_CONTACTS_CALLS, CALLS_LIST_CONTACT);
        uriMatcher.addURI(AUTHORITY, PATH_CALLS + "/" + PATH_SEGMENT_CALLS_LOSTS, CALLS_COUNT_LOST);
        // "#" accepts digits only, so calls/42 maps to CALL_ID while calls/callsall maps to
        // CALLS_LIST.
        uriMatcher.addURI(AUTHORITY, PATH_CALLS + "/#", CALL_ID);
        uriMatcher.addURI(AUTHORITY, PATH_CALLS + "/" + PATH_SEGMENT_CALLS_LOSTS, CALLS_LOST_VIEW);
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		
		int returnValue = 0;
		
		switch (uriMatcher.match(uri)) {
			
			case CALLS:
				
			break;
			case CALL_ID:
				// Only the id reaches CallHelper.delete; whereClause and whereArgs are not used.
				String id = uri.getLastPathSegment();
				returnValue = CallHelper.getHelper(getContext()).delete(id);
			break;
			
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return returnValue;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri return_uri = null;
		long rowid = 0;
		
		switch (uriMatcher.match(uri)) {
			
			case CALLS:
				
			break;
			
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Only a positive row id reaches the notify-and-return branch; otherwise SQLException
		// names the target URI.
		if (rowid > 0) {
			Logger.d(LOG_TAG, return_uri.toString());

			getContext().getContentResolver().notifyChange(return_uri, null);

			return return_uri;
		}

		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int rowsUpdated = 0;
		
		switch (uriMatcher.match(uri)) {
		case CALLS:

			rowsUpdated = CallHelper.getHelper(getContext()).updateCall(values, selection, selectionArgs);
			
			break;			
		case CALLS_LOST_VIEW:
			// mark every lost call as viewed
			Cursor cursor = CallHelper.getHelper(getContext()).getLostCalls();
			// The count check guards the do-while, whose body would otherwise read from an empty
			// cursor; each row's _id goes to updateCallStatus separately.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));

					CallHelper.getHelper(getContext()).updateCallStatus(id,
                    9);
				} while (cursor.moveToNext());
			}
			// Closed whether or not it had rows, since the cursor is used only inside this branch.
			if (cursor != null)
				cursor.close();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsUpdated;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		
		Cursor cursor;
		
		switch (uriMatcher.match(uri)) {
		
			case CALLS:
				cursor = CallHelper.getHelper(getContext()).getCallList();
				cursor.setNotificationUri(getContext().getContentResolver(), uri);

				break;
			case CALLS_LIST:

				cursor = CallHelper.getHelper(getContext()).getCallList();
				cursor.setNotificationUri(getContext().getContentResolver(), uri);

				break;			
			case CALLS_LIST_CONTACT:
				
				// Needs a selectionArgs array with at least one element, holding the contact id.
				String id = selectionArgs[0];
				cursor = CallHelper.getHelper(getContext()).getCallsForContact(id);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				
				break;	
			case CALLS_COUNT_LOST:
			case CALLS_LOST_VIEW:
				
				cursor = CallHelper.getHelper(getContext()).getLostCalls();				
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		
		}
		return cursor;
	}


	@Override
	public String getType(Uri uri) {
		
		String returnValue = null;
		// Only the bare calls URI and numeric id URIs get a type; sub-paths return null.
		switch (uriMatcher.match(uri)) {
		
			case CALLS:
				returnValue = CALLS_CONTENT_TYPE;
			break;
			
			case CALL_ID:
				returnValue = CALLS_CONTENT_ITEM_TYPE;
			break;
		
		}
		return returnValue;
	}
}
