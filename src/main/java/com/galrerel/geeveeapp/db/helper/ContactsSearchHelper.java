/*
 * Keeps a local table of people-search results. search sends the query and country through
 * UsersRestConsumer; on a list response a background thread drops the caller's own id and the ids
 * already in the contact list, then rewrites contacts_search_temp through updateSearch.
 * composeValues turns each FriendInfo into a row and adds an abbreviated and an accent-stripped
 * display name for matching. Reads use the read-only handle databaseRO and writes use database,
 * both inherited from Database, and getHelper hands out one shared instance.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class ContactsSearchHelper extends Database {

	private static ContactsSearchHelper helper;

	private ContactsSearchHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Creates the single instance lazily; synchronized so two threads cannot both build one. The
	 * Context passed on the first call is the one kept.
	 */
	public synchronized static ContactsSearchHelper getHelper(Context ctx) {
		if (helper == null)
			helper = new ContactsSearchHelper(ctx);

		return helper;
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("contacts_search_temp");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public long insert(ContentValues values) {

		return this.database.insert("contacts_search_temp", null, values);
	}

	public int delete(String where, String[] args) {
		return this.database.delete("contacts_search_temp", where, args);
	}
	
	public int update (ContentValues values,String whereClause,String[] whereArgs){
		return this.database.update("contacts_search_temp", values, whereClause, whereArgs);
	}

	/**
	 * screenlistener gets only a signal: on success it receives null and must read the table
	 * itself, and a response that is not a List produces no callback at all.
	 */
	public void search(final String q, final String userid,final String country, final Context context, final RestConsumerListener screenlistener) {

		UsersRestConsumer rest = new UsersRestConsumer(context, null);
		RestConsumerListener _listener = new RestConsumerListener() {
			@Override
			public void responseError(RestUtils.RestError e) {
				screenlistener.responseError(e);

			}

			@Override
			public void responseSuccess(Object response) {
				 

				if (response instanceof List<?>) { 
						
					// Filtering and the table rewrite run off the calling thread, so
					// screenlistener.responseSuccess is invoked from this worker thread rather
					// than the thread that called search.
					Thread t= new Thread(new Runnable() {
						
						@Override
						public void run() {
							/*
							 * build a list of user ids to exclude from search
							 * results: the client's own id and the ids of
							 * existing contacts
							 */

							// get contacts
							Cursor cursor = ContactsHelper.getHelper(context).getContactListCompareSearchResult();
							ArrayList<String> ids = new ArrayList<String>();
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									do {
										ids.add(cursor
												.getString(cursor.getColumnIndex("grouping_id")));
									} while (cursor.moveToNext());
								}
								if (!cursor.isClosed()) {
									cursor.close();
								}
							}

							ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
							for (int i = 0; i < ((List<?>) response).size(); i++) {
								if (((List<?>) response).get(i) instanceof FriendInfo) {
									FriendInfo fi = (FriendInfo) ((List<?>) response).get(i);
									// The own-id check ignores case, while the contacts check uses
									// exact string equality. With a null userid nothing passes, so
									// the table ends up empty.
									if (userid != null && fi != null && !userid.equalsIgnoreCase(fi.getUser_id())
											&& !ids.contains(fi.getUser_id())) {
										list.add(fi);
									}

								}
							}
							updateSearch(list);
							screenlistener.responseSuccess(null);							
						}
					});
					t.start();
					
				}
			}
		};
		rest.getSearch(_listener, q,country);

	}

	/**
	 * Clears every earlier result first, then upserts by user_id. If the server returns the same
	 * user twice, the second entry updates the first row instead of adding another. Entries with a
	 * null user_id are skipped.
	 */
	protected void updateSearch(ArrayList<FriendInfo> list) {

		delete(null, null);

		for (FriendInfo friendInfo : list) {
			ContentValues values = composeValues(friendInfo);
			

			if (friendInfo.getUser_id() != null) {
				String[] args = { friendInfo.getUser_id() };
				int n = update(values, "user_id=?", args);
				if (n == 0) {
					insert(values);
				}
			}
		}

	}

	public ContentValues composeValues(FriendInfo value) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("user_id", value.getUser_id());

		contentvalues.put("first_name", value.getFirst_name());
		contentvalues.put("last_name", value.getLast_name());
		contentvalues.put("nickname", value.getNickname());
		
		// Null names concatenate as the text "null". The result always contains at least the
		// space, so the isEmpty check below never skips.
		String display_name=value.getFirst_name()+" "+value.getLast_name();
		Logger.d(ContactsSearchHelper.class.getSimpleName(), display_name);
		contentvalues.put("display_name", display_name);
		
		if(!TextUtils.isEmpty(display_name)){
			contentvalues.put("display_name_abr", TheRipperUtils.getAbbreviatedNameFromString(display_name));
			contentvalues.put("display_name_normalize", normalize(display_name));
		}
		
		contentvalues.put("gender", value.getGender());
		contentvalues.put("dob", value.getDob());

		if (value.getPictures() != null && !TextUtils.isEmpty(value.getPictures().getSmall())) {
			contentvalues.put("small_photo_uri", value.getPictures().getSmall());

		}
		if (value.getPictures() != null && !TextUtils.isEmpty(value.getPictures().getLarge())) {
			contentvalues.put("large_photo_uri", value.getPictures().getLarge());
		}
		contentvalues.put("subscription_status", value.getSubscription_status());
		// Stores only how many friends are in common, and leaves the column unset when the array
		// is null.
		if(value.getIn_common()!=null){
			contentvalues.put("friends_in_common", value.getIn_common().length);	
		}
		
		
		return contentvalues;

	}
	
	/**
	 * NFD splits accented letters into a base letter plus a combining mark, and dropping non-ASCII
	 * removes the marks, so "José Núñez" becomes "Jose Nunez". Characters with no ASCII base, such
	 * as CJK, are removed entirely.
	 */
	private static String normalize(String display_name) {
        return Normalizer.normalize(display_name, Normalizer.Form.NFD)
            .replaceAll("[^\\p{ASCII}]", "");
    }

}
