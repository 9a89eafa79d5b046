/*
 * Asks the server for current data on the users listed by getContactsForProfileUpdate and
 * refreshes their stored contact and profile rows. The first column of each row is collected and
 * sent through displayUsers. A worker thread started by the success callback rebuilds each
 * returned user from JSON. It keeps the stored subscription status, blocked and starred flags and
 * friends_since, and updates both tables. run() waits on mLockObject until that worker or the
 * error callback sets mDone, then queues AsyncProfileImageDownloader.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncContactsDisplay extends Thread {

	private static final String LOG_TAG = AsyncContactsDisplay.class.getSimpleName();
	private final Object mLockObject = new Object();
	private boolean mDone = false;
	private Context mContext;

	public AsyncContactsDisplay(Context context) {
		mContext = context;
		// The timestamp makes names differ between instances, so equals() tells apart instances
		// created in different milliseconds.
		setName("DisplayThread_" + System.currentTimeMillis());
		setPriority(MIN_PRIORITY);	
	}

	public void run() {
		
		Logger.i("Runnable " + LOG_TAG, "Process running");
		String phone = "";
		Cursor c = ContactsHelper.getHelper(mContext).getContactsForProfileUpdate();

		// With no rows nothing is sent, but the image download at the end is still queued.
		if (c.moveToFirst()) {
			JSONArray array = new JSONArray();
			do {
				phone = c.getString(0);
				array.put(phone);
			} while (c.moveToNext());
			if (array.length() > 0) {
				UsersRestConsumer consumer = new UsersRestConsumer(mContext, new RestConsumerListener() {

					@Override
					public void responseSuccess(Object obj) {

						JSONObject json = (JSONObject) obj;
						final JSONArray data = json.optJSONArray("data");
						Logger.i("Runnable " + LOG_TAG, "Processing :" + String.valueOf(data));
						new Thread(new Runnable() {
							
							@Override
							public void run() {

								if (data != null) {
									Contact c1 = null;
									JSONObject o = null;
									Cursor mCursor;
									// The inner join means a user is updated only if both its
									// contact and profile rows exist.
									String table = "contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id";
									String[] proj = {"subscription_status", "isblocked", 
											"friends_since", "starred", 
											"profile_status"};
									String sel = "contacts.user_id=?";
									String[] args = null;
									for (int i=0; i<data.length(); i++) {
										
										o = data.optJSONObject(i);
										String userid = o.optString("user_id");
										String galrerel_id = o.optString("galrerel_id");
										if (galrerel_id == null) 
											continue;
										args = new String[]{userid};
										
										// Users with no stored row are skipped; no rows are
										// inserted here.
										mCursor = ContactsHelper.getHelper(mContext).query(table, proj, sel, args, null);
										if (mCursor.moveToFirst()) {
											// The contact is rebuilt from the server entry, then
											// the stored fields below overwrite it so local
											// settings survive the refresh.
											c1 = ChatUtils.parseToContact(o);
											int subs_status = mCursor.getInt(mCursor.getColumnIndex("subscription_status"));
											int blocked = mCursor.getInt(mCursor.getColumnIndex("isblocked"));
											long since = mCursor.getLong(mCursor.getColumnIndex("friends_since"));
											int starred = mCursor.getInt(mCursor.getColumnIndex("starred"));
											// An unset friends_since of 0 takes the current time
											// in milliseconds; later refreshes keep that value
											// because it is read back from the row.
											if (since == 0) since = new Date().getTime();
											c1.setFriends_since(since);
											c1.setSubscriptionStatus(subs_status);
											c1.setBlocked(blocked == 1);
											c1.setStarred(starred == 1);
											c1.getProfile().setProfileStatus(2);
											ContactsHelper.getHelper(mContext).update(ContactsHelper.getHelper(mContext).composeValues(c1),
													"user_id=?",	new String[] {String.valueOf(c1.getUserId())});
											ContactsProfileHelper.getHelper(mContext).update(ContactsProfileHelper.getHelper(mContext).composeValues(c1.getProfile()),
												"user_id=?", new String[] {String.valueOf(c1.getUserId())});
											// Observers are told at i = 3, 6, 9 and so on, so a
											// long list shows progress; the notices after the loop
											// cover the rest.
											if (i > 0 && (i%3)==0) {
												mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
												mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS,"contactsincominglist"), null);
											}
										}
										mCursor.close();
									}	
									mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
									mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS,"contactsincominglist"), null);
									// Chats are notified only once, after the whole list.
									mContext.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
								}
								
								// Marks the response handled and wakes run() if it is waiting below.
								synchronized (mLockObject) {
									mDone = true;
									mLockObject.notify();
								}
							}
						}).start();
					}

					@Override
					public void responseError(RestUtils.RestError error) {
						synchronized (mLockObject) {
							mDone = true;
							mLockObject.notify();
						}
					}

				});
				consumer.displayUsers(array);
				// Block until the response has been handled
				synchronized (mLockObject) {
					try {
						while (!mDone) {
							mLockObject.wait();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				
			}
		}
		c.close();
		Logger.i("Runnable " + LOG_TAG, "Finishing...");
		// Queued on every finish, whether the request succeeded, failed or was never sent.
		SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(mContext));
	}
	
	/**
	 * Returns the raw contact id of the first address-book data row whose data1 ends with the last
	 * 8 characters of phone, or 0. For 5551234567 the pattern is %51234567. A phone shorter than 8
	 * characters throws in substring, and the catch turns that into 0.
	 */
	private long queryRawContactId(String phone) {
		
		long raw = 0;
		
		String[] projection = new String[] {
		    ContactsContract.Data.RAW_CONTACT_ID
		};
		
		try {
			String selection = "data1 LIKE ?";
			String[] selectionArgs = new String[] {
					"%" + phone.substring(phone.length() - 8, phone.length())
			};
			Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					projection, selection, selectionArgs, null);
			if (c.moveToFirst()) {
				raw = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Logger.d(LOG_TAG, "Found normalized number?, rawid:" + raw);
		return raw;
		
	}
	
	/**
	 * Asks the contacts provider to keep the two raw contacts in one aggregate; failures are only
	 * logged.
	 */
	private void updateAddressBookLink(long rawid, long galrerel_raw_id) {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
				.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawid)
				.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, galrerel_raw_id)
				.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
				.build());
		
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Logger.d(LOG_TAG, "Result ok applying link to " + rawid);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d(LOG_TAG, "Result Error applying link to " + rawid);
		}
	}
	
	@Override
	public boolean equals(Object o) {
	    return (this == o) || (this.getName().equals(((Thread)o).getName()));
	}


}
