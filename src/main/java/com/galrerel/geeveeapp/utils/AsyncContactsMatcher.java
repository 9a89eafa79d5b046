/*
 * Merges duplicate contacts, and only once the automation flag is set. Phone matches are handled
 * first, then email matches, both through match(). For each pair, match() copies the address-book
 * ids and name onto the kept row and moves the phones and emails. For users other than the account
 * it also renames the profile. The merged-away ids are deleted together at the end of each cursor,
 * then the account's own contact is marked DELETED and execMedicine runs.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.EmailsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

/**
 * Merges duplicate rows: each matched address-book row's phones and emails move to the GalreRel
 * user. The old contact and profile rows are then deleted.
 */
public class AsyncContactsMatcher extends Thread {

	private static final String LOG_TAG = AsyncContactsMatcher.class.getSimpleName();
	private Context mContext;

	public AsyncContactsMatcher(Context context) {
		mContext = context;
		Logger.i("Runnable " + LOG_TAG, "Process created");
		setName("MatcherThread");
		setPriority(MIN_PRIORITY);
	}

	public void run() {
		
		Logger.i("Runnable " + LOG_TAG, "Process running");
		
		if (Settings.getAppPrefs().isAutomationRunned()) {
			Cursor cursor;
			cursor = ContactsHelper.getHelper(mContext).getMatchingContactsByPhone();
			match(cursor);
			cursor = ContactsHelper.getHelper(mContext).getMatchingContactsByEmail();
			match(cursor);
			updateMyContact(mContext);
			Logger.i("Runnable " + LOG_TAG, "Executing Medicine...");
			ContactsHelper.getHelper(mContext).execMedicine();
			Logger.i("Runnable " + LOG_TAG, "Process finished...");
		}
		
	}
	
	private void match(Cursor cursor) {
		try {
			if (cursor.moveToFirst()) {
				String ids = "";
				long phone_userid;
				long userid;
				ContentValues cvContact;
				ContentValues cv;
				
				// Read once per cursor; the account's own profile name is never overwritten from
				// the address book.
				long accountUser_id = AccountHelper.getHelper(mContext).getAccount().getUser_id(); 
				do {
					// Column 0 is the GalreRel user id that is kept. Column 1 is the id of the
					// duplicate row being merged away.
					userid = cursor.getLong(0);
					phone_userid = cursor.getLong(1);
					// Columns 0 to 2 are the Android contact id, the GalreRel raw contact id and
					// the source name; c is closed in both branches.
					Cursor c = ContactsHelper.getHelper(mContext).getAddressBookDataIds(String.valueOf(phone_userid));
					if (c.moveToFirst()) {
						long android_contactid = c.getLong(0);
						long galrerel_raw_contactid = c.getLong(1);
						String sname = c.getString(2);
						c.close();
						Logger.d(LOG_TAG, "Matching Contact ----- GalreRel userid :" + userid + " Name :" + sname);
						cvContact = new ContentValues();
						cvContact.put("android_contact_id", android_contactid);
						cvContact.put("galrerel_raw_contact_id", galrerel_raw_contactid);
						cvContact.put("android_source_name", sname);
						cvContact.put("must_sync",1);
						cvContact.put("is_new", 1);
													
						/** Mover los datos **/
						cv = new ContentValues();
						cv.put("user_id", userid);
						// Phones and emails of the duplicate are reassigned to the kept user
						// before the duplicate rows are deleted, so they survive the delete.
						PhonesHelper.getHelper(mContext).updatePhoneFromId(cv, phone_userid);
						
						cv.clear();
						cv.put("user_id", userid);
						EmailsHelper.getHelper(mContext).updateEmailFromId(cv, phone_userid);
						
						// Only pairs that have address-book data are queued for deletion; the
						// others are left as they are.
						ids += phone_userid + ",";
						
						ContactsHelper.getHelper(mContext).update(cvContact, 
								"user_id=?",
								new String[] {String.valueOf(userid)});
						
						if (userid != accountUser_id) {
							cvContact.clear();
							cvContact.put("display_name", sname);
							cvContact.put("display_name_abr", TheRipperUtils.getAbbreviatedNameFromString(sname));
							// The first two words become first and last name and the rest are
							// dropped: Alpha Beta Gamma gives Alpha and Beta. Only a name made of
							// spaces gives an empty array, which the branch below handles.
							String[] abbr = sname.split(" ");
							if (abbr != null) {
								if (abbr.length > 0)
									cvContact.put("first_name", abbr[0]);
								if (abbr.length > 1)
									cvContact.put("last_name", abbr[1]);
								if (abbr.length == 0) {
									cvContact.put("first_name", sname);
									cvContact.put("last_name","");
								}								
							} else {
								cvContact.put("first_name", sname);
								cvContact.put("last_name", "");
							}
							int rows = ContactsProfileHelper.getHelper(mContext).update(cvContact, 
									"user_id=?",
									new String[] {String.valueOf(userid)});
							Logger.d(LOG_TAG, "Update " + rows + " rows for " + sname + " profile");
						}
					} else {
						c.close();
					}
					
				} while (cursor.moveToNext());
				
				// The trailing comma is cut, so 12,15, becomes 12,15. That string is used as _id
				// in (12,15) for contacts and user_id in (12,15) for profiles.
				if (!TextUtils.isEmpty(ids)) {
					ids = ids.substring(0, ids.length()-1);
					/** Delete de Contacto previo **/
					ContactsHelper.getHelper(mContext).delete("_id in (" + ids + ")", null);
					
					/** Delete de Perfil previo **/
					ContactsProfileHelper.getHelper(mContext).delete("user_id in (" + ids + ")", null);
				}
				// Observers are told once per cursor that had rows.
				mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
			}
		} finally {
			// The cursor passed in is closed here, whether it had rows or not.
			if (cursor!=null) cursor.close();
		}
	}
	
	
	/** Marcar mi contacto como Deleted **/
	private void updateMyContact(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("subscription_status", ContactsTable.SubscriptionStatus.DELETED);
		String where = "user_id=?";
		String[] args = new String[] {String.valueOf(AccountHelper.getHelper(context).getAccount().getUser_id())};
		ContactsHelper.getHelper(context).update(cv, where, args);
	}
	

	@Override
	public boolean equals(Object o) {
	    // Equal by name, and the name is fixed, so two instances are equal.
	    return (this == o) || (this.getName().equals(((Thread)o).getName()));
	}

}
