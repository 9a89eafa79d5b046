/*
 * Sends the account's stored contact values to the server and turns each returned GalreRel user
 * into a new local contact. run() reads rows from getDataForContactAutomation. Rows with valid -1
 * are sent unchanged, the rest are normalized with libphonenumber, and mMap records which local
 * row each sent value came from. The success callback hands the response to a second thread. That
 * thread looks up each user's ani, then its email, in mMap and inserts contact and profile rows.
 * Both callbacks set mResponseDone and notify mLockObject, which run() waits on.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that sends address-book numbers and stored values to the server and inserts
 * the GalreRel users it returns as new contacts. run() blocks until one of the response callbacks
 * has finished.
 */
public class AsyncContactAutomation extends Thread {

	private static final String LOG_TAG = AsyncContactAutomation.class.getSimpleName();
	/**
	 * Guards mResponseDone; run() waits on it and the callbacks notify it.
	 */
	private final Object mLockObject = new Object();
	private boolean mResponseDone = false;
	private final String DATA_COLUMN = "data";
	private final String VALID_COLUMN = "valid";
	private Context mContext;
	private Account mAccount;
	/**
	 * Static, so it is shared by every instance; it is true from construction, not from start(),
	 * until run() finishes.
	 */
	public static boolean TASK_RUNNING = false;
	/**
	 * Maps each value sent to the server to the local _id it came from. It is a concurrent map
	 * because run() fills it and the response worker thread reads it. A repeated value keeps only
	 * the last row's id.
	 */
	private Map<String,String> mMap = new ConcurrentHashMap<String,String>();

	public AsyncContactAutomation(Context context) {
		mContext = context;
		mAccount = AccountHelper.getHelper(mContext).getAccount();
		Logger.i("Runnable " + LOG_TAG, "Process created");
		setName("AutomationThread");
		setPriority(MIN_PRIORITY);		
		TASK_RUNNING = true;
	}

	public void run() {
		
		Logger.i("Runnable " + LOG_TAG, "Process running");
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String stripped_phone = "";
		JSONArray data_array = new JSONArray();
		
		
		try {
		// An account id of 0 means nothing is read or sent; the finally still clears TASK_RUNNING.
		if (mAccount.get_id()!=0) {
			
			Cursor c = ContactsHelper.getHelper(mContext).getDataForContactAutomation(); 
			if (c.moveToFirst()) {
				
				do {
					String data = c.getString(c.getColumnIndex(DATA_COLUMN));
					String id = c.getString(c.getColumnIndex("_id"));
					int valid = c.getInt(c.getColumnIndex(VALID_COLUMN));
					// Rows with valid -1 skip phone parsing and are sent exactly as stored.
					if (valid == -1) {
						data_array.put(data);
						mMap.put(data, id);
					} else {
						try {
							stripped_phone = DialPadUtils.deleteInvalidCharsExceptPlus(data);
							 // The region is upper-cased to match libphonenumber's region codes;
							 // numbers without a leading + are read against the account's country.
							 Phonenumber.PhoneNumber phone = phoneUtil.parse(stripped_phone, mAccount.getCountry().toUpperCase());
							 if (phoneUtil.isValidNumber(phone)) {
								// Valid numbers are rewritten in E.164 and stored back through
								// updateValidPhone before being sent, but only if they keep at
								// least 8 characters after deleteInvalidChars.
								stripped_phone = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
								stripped_phone = DialPadUtils.deleteInvalidChars(stripped_phone);
								 if (stripped_phone.length() >= 8) {
									 updateValidPhone(stripped_phone);
									 data_array.put(stripped_phone);
									 mMap.put(stripped_phone, id);
								 }
							} else {
								 // Numbers that are only possible are sent without E.164
								 // formatting, without the length check and without being written
								 // back.
								 if (phoneUtil.isPossibleNumber(phone)) {
									 stripped_phone = DialPadUtils.deleteInvalidChars(stripped_phone);
									 data_array.put(stripped_phone);
									 mMap.put(stripped_phone, id);
								 }else {
									 Logger.d(LOG_TAG, "Invalid Number: " + stripped_phone);
								 }
							}
						} catch (NumberParseException e2) {
							Logger.d(LOG_TAG, "Parser Exception: " + stripped_phone);
						}
					}
				} while (c.moveToNext());
				Logger.i(LOG_TAG, "Processing " + c.getCount());
			}
			
			c.close();
			// With nothing to send no request is made, so setAutomationWasRunned is not reached on
			// this path.
			if (data_array.length() > 0) {
				RegistrationRestConsumer consumer = new RegistrationRestConsumer(mContext, new RestConsumerListener() {

					@Override
					public void responseSuccess(Object obj) {

						JSONObject json = (JSONObject) obj;
						final JSONArray data = json.optJSONArray("data");
						
						// The database work runs on its own thread, and run() stays blocked until
						// this thread signals.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								if (data != null) {
									
									boolean mustDownloadImage = false;
	
									JSONObject o = null;
									for (int i=0; i<data.length();i++) {
										
										o = data.optJSONObject(i);
										String userid = null;
										String ani = null;
										String email = null;
										// getString throws when user_id, ani or galrerel_id is
										// missing, and that entry is skipped. email is optional.
										try {
											userid = o.getString("user_id");
											ani = o.getString("ani");
											String galrerel_id = o.getString("galrerel_id");
											email = o.optString("email");
											if (galrerel_id == null) continue;
										} catch (JSONException e1) {
											e1.printStackTrace();
											continue;
										}
										
										Contact c = ContactsHelper.getHelper(mContext).getFullContactByUserId(userid);
										if (c == null) {
											Contact newContact;
											Logger.d(LOG_TAG, "New Contact Found: " + userid);
											// The ani is tried first, then the email; an entry
											// matching neither is skipped because there is no
											// local row to reuse.
											String id = mMap.get(ani);
											if (id == null) id = mMap.get(email);
											if (id != null) {
												newContact = ChatUtils.parseToContact(o);
												// The new contact takes the _id of the local row its
												// number or email came from.
												newContact.setId(Long.parseLong(id));
												newContact.setIsNew(true);
												newContact.getProfile().setProfileStatus(2);
												ContactsHelper.getHelper(mContext).insertContact(newContact);
												ContactsProfileHelper.getHelper(mContext).insertProfile(newContact.getProfile());
												mustDownloadImage = true;
											}
										}
									}	
									mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
									mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS,"contactsincominglist"), null);
									Logger.i(LOG_TAG, "Notifying to Contact Provider...");
									// One image download task is queued after the loop, and only
									// if at least one contact was inserted.
									if (mustDownloadImage) {
										SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(GalreRelApplication.appContext));
									}
								
								}
								
								// Set on every successful response, even one without a data array.
								Settings.getAppPrefs().setAutomationWasRunned(true);
								synchronized (mLockObject) {
									mResponseDone = true;
									mLockObject.notify();
								}
							}
						}).start();
						
						
					}

					@Override
					public void responseError(RestUtils.RestError error) {
						synchronized (mLockObject) {
							mResponseDone = true;
							mLockObject.notify();
						}
					}

				});
				consumer.getGalreRelContacts(data_array,"galrerel");
				// Block until the response has been handled
				synchronized (mLockObject) {
					try {
						// The loop covers a notify sent before wait() is reached, since
						// mResponseDone is then already true, and spurious wake-ups.
						while (!mResponseDone) {
							mLockObject.wait();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				
			}
			Logger.d(LOG_TAG, "Finish processing contact automation...");
		}
		} finally {
			TASK_RUNNING = false;
		}
	}
	
	private void updateValidPhone(String ani) {
		ContentValues cv = new ContentValues();
		cv.put("number_parsed", ani);
		cv.put("is_valid", 1);
		cv.put("status", 2);
		PhonesHelper.getHelper(mContext).updatePhoneWithMatcher(cv, ani);
	}
	
	@Override
	public boolean equals(Object o) {
	    // Instances compare by thread name, and the name is fixed, so two instances of this class
	    // are equal.
	    return (this == o) || (this.getName().equals(((Thread)o).getName()));
	}

}
