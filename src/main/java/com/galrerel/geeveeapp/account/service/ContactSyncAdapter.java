/*
 * Imports the device address book into the app's local database. performSync makes an incremental
 * pass over email and phone data rows, and performFirstSync makes a full three-pass import; both
 * broadcast ACTION_SYNC_FINISHED and queue follow-up tasks on the SerialExecutor. The two paths
 * share static state: claimSync admits one run at a time through isSyncRunning, millis throttles
 * non-forced performSync calls, and mContentResolver is set at the start of each run before the
 * query helpers use it. The sync framework enters through onPerformSync, while runOnDemand and
 * runOnDemandFirstSync start a run on a new thread. Every run finishes through endSync in a
 * finally block.
 */
package com.galrerel.geeveeapp.account.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.helper.EmailsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Email;
import com.galrerel.geeveeapp.db.model.Phone;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.receivers.SyncReceiver;
import com.galrerel.geeveeapp.utils.AsyncContactAutomation;
import com.galrerel.geeveeapp.utils.AsyncContactsMatcher;
import com.galrerel.geeveeapp.utils.AsyncModifyAddressBookContacts;
import com.galrerel.geeveeapp.utils.AsyncProfileImageDownloader;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;
import com.galrerel.geeveeapp.utils.Validator;
import com.galrerel.geeveeapp.xmpp.AsyncRosterTask;

import java.util.Date;

@SuppressLint("InlinedApi")
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Sent by both performSync and performFirstSync once the local contact list has been notified,
	 * and before any wait for login.
	 */
	public static final String ACTION_SYNC_FINISHED = "com.galrerel.geeveeapp.ACTION_SYNC_FINISHED";

	/**
	 * Shared by all the static query helpers. Each performSync or performFirstSync sets it from
	 * its context before querying, so the helpers must not be called before a run has begun.
	 */
	private static ContentResolver mContentResolver = null;

	/**
	 * When a run finds this true, it returns without doing anything, so overlapping requests are
	 * dropped rather than queued.
	 */
	public static volatile boolean isSyncRunning = false;

	/**
	 * Ends a sync however it stopped: closes its cursor, ends a transaction it left open (rolling
	 * back an uncommitted batch) and lets the next sync start.
	 */
	private static void endSync(Cursor importCursor)
	{
		if (importCursor != null && !importCursor.isClosed())
			importCursor.close();

		if (Database.inTrans())
			Database.endTrans();

		isSyncRunning = false;
	}

	/**
	 * Sets isSyncRunning and returns true only when no sync is running and canStart holds.
	 */
	private static synchronized boolean claimSync(boolean canStart)
	{
		if (isSyncRunning || !canStart)
			return false;
		isSyncRunning = true;
		return true;
	}

	/**
	 * Set to true when a run starts waiting for login because no account exists yet.
	 */
	public static boolean isSyncWaiting = false;

	/**
	 * Earliest wall-clock time at which a non-forced performSync may start.
	 */
	private static long millis = 0;

	/**
	 * Added to the start time of each run to form millis, which refuses a non-forced performSync
	 * within ten seconds of the previous start. Example: a run starting at T sets millis to T +
	 * 10000, so a call at T + 4000 gets a negative difference and returns.
	 */
	private static long NEXT_SYNC_DELAY_MILLIS = 10000;

	/**
	 * One hour. It is the recently-updated window in getRawContacts, the extra delay after a large
	 * non-incremental import, and the gap after which performSync reruns automation even with no
	 * new phone.
	 */
	public static long NEXT_SYNC_LONG_DELAY_MILLIS = 60 * 60 * 1000;

	private static final String LOG_TAG = ContactSyncAdapter.class.getName();

	private Context mContext;

	/**
	 * Keeps the context so onPerformSync can pass it to the static performSync.
	 */
	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		Logger.i(LOG_TAG, "ContactSyncAdapter Created...");
	}

	/**
	 * Runs on the sync framework's worker thread, which matters because performSync may block
	 * while waiting for login. The call is never forced, so the ten-second throttle applies, and a
	 * cancellation exception is ignored.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		try {
			performSync(mContext, false);
		} catch (OperationCanceledException e) {

		}

	}
	
	/**
	 * Returns email and phone data rows, ordered by contact. When recentlyUpdatedOnly is true, only
	 * contacts updated within the last hour are included.
	 */
	private static Cursor getRawContacts(boolean recentlyUpdatedOnly)
	{
		String selection1 = "";
		
		if (recentlyUpdatedOnly)
		{
			try
			{
				// The SQL compares the current wall-clock time with each contact's
				// CONTACT_LAST_UPDATED_TIMESTAMP. A contact updated 20 minutes ago (1,200,000 ms)
				// passes and one updated two hours ago does not. The column exists from API 18,
				// which is why performSync asks for this filter only there.
				String sel = "(" + new Date().getTime() + "-"+ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP+") < " + NEXT_SYNC_LONG_DELAY_MILLIS; 
				Cursor c = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, sel, null, null);
				if (c.moveToFirst())
				{
					do
					{
						// IDs are joined with a trailing comma, such as "12,15,". The substring
						// below strips the last comma to give IN (12,15).
						selection1 += c.getString(c.getColumnIndex(ContactsContract.Contacts._ID)) + ",";
					}
					while (c.moveToNext());
				}
				c.close();
			}
			catch (Exception e)
			{
				// If the query throws, the error is logged and selection1 keeps whatever was built
				// so far. If it is still empty, the 0=1 clause below makes the final query return
				// no rows.
				Logger.d(LOG_TAG, e.getMessage());
			}
		}
		
		String selection = "(mimetype=? OR mimetype=?)";
		
		// The else belongs to the inner if. With the filter on and no recent contacts, 0=1 yields
		// an empty cursor instead of every row.
		if (recentlyUpdatedOnly)
			if (!TextUtils.isEmpty(selection1))
				selection += " AND contact_id IN (" + selection1.substring(0, selection1.length()-1) + ")";
			else
				selection += " AND 0=1";

		String[] selectionArgs = { CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE };

		// Ascending CONTACT_ID order keeps each contact's rows together, and performSync relies on
		// this to detect a new contact by comparing with the previous row's ID. performSync reads
		// the BaseColumns._ID column as the raw contact ID.
		return mContentResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, new String[] { BaseColumns._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.RawContactsEntity.DATA_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2 }, selection, selectionArgs, ContactsContract.Data.CONTACT_ID+" ASC");
	}

	/**
	 * Falls back to the StructuredName display name in Data when the contact's own name is empty.
	 * Returns "" when the contact row is missing, and may return null when both names are null;
	 * callers test with TextUtils.isEmpty, which covers both cases.
	 */
	private static String getContactDisplayName(long contact_id)
	{
		// DISPLAY_NAME_PRIMARY is used on API 11 and up, DISPLAY_NAME before that.
		Cursor c = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { Build.VERSION.SDK_INT >= 11 ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME }, BaseColumns._ID + "=?", new String[] { String.valueOf(contact_id) }, null);

		String name = "";

		if (c.moveToFirst())
		{
			name = c.getString(0);

			c.close();

			if (TextUtils.isEmpty(name))
			{
				Logger.d(LOG_TAG, "No Name For: " + contact_id);

				c.close();

				c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]
				{ CommonDataKinds.StructuredName.DISPLAY_NAME }, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?", new String[]
				{ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contact_id) }, null);

				if (c.moveToFirst())
					name = c.getString(0);

				c.close();
			}
		}
		else
			c.close();

		return name;
	}
	
	/**
	 * Runs performSync on a new thread, so it may be called from the main thread. force bypasses
	 * the ten-second throttle and the recently-updated filter but not isSyncRunning, so a call
	 * during a run is still dropped. Exceptions are only printed.
	 */
	public static void runOnDemand(final Context context, final boolean force)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					performSync(context, force);
				}
				catch (OperationCanceledException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs performFirstSync on a new thread. It has no time throttle, only the running check.
	 */
	public static void runOnDemandFirstSync(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					performFirstSync(context);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Reads email and phone rows in contact order. At the first row of each address-book contact
	 * it creates or updates a local contact and profile, then attaches valid emails and phones to
	 * it. Without an account it waits for a login broadcast whose receiver runs on the main
	 * thread, so it must not be called from the main thread.
	 */
	public static void performSync(Context context, boolean forceSync) throws OperationCanceledException 
	{
		Logger.d(LOG_TAG, "Checking Sync Status..." );
		// Example: a run started at T set millis to T + 10000. A non-forced call at T + 4000 gets
		// a negative difference and is refused, while forceSync lets it through.
		if (claimSync((System.currentTimeMillis() - millis) >= 0||forceSync))
		{
			Logger.d(LOG_TAG, "Syncing Contacts...");
			millis = System.currentTimeMillis();
			millis += NEXT_SYNC_DELAY_MILLIS; 
			
			// Stays true until a run calls setSyncWasRunned(true). In that first run, writes are
			// batched in transactions and no time filter is used.
			boolean firstSync = !Settings.getAppPrefs().isSyncRunned();

			// Incremental filtering needs API 18 and a previous sync; otherwise every email and
			// phone row is read.
			boolean useSyncTimeStamp = Build.VERSION.SDK_INT >= 18 && !firstSync;

			isSyncRunning = true;

			Cursor importCursor = null;

			try
			{
			mContentResolver = context.getContentResolver();

			LongSparseArray<String> contactMap = new LongSparseArray<String>();
			
			long last_contact_id = 0;

			// A forced run always reads all rows, even on API 18 and up.
			importCursor = getRawContacts(!forceSync & useSyncTimeStamp);

			// One Contact and one ContactProfile are reused for every address-book contact. Fields
			// not set for the current contact keep the previous contact's values, so any new field
			// must be set on every path.
			Contact contact = new Contact();
			ContactProfile profile = new ContactProfile();

			// Becomes true when a contact has no local row yet, or when insertPhoneFromAddressBook
			// returns true. It later decides whether automation and matching are queued.
			boolean runAutomation = false;

			int index = 0;

			if (importCursor.moveToFirst())
			{
				Logger.d(LOG_TAG, "Data Rows Found:" + importCursor.getCount());

				// A full read of more than 1000 rows pushes millis an extra hour ahead and
				// schedules an alarm for that time, so non-forced syncs are refused until then.
				// Example: a start at T gives millis = T + 10000 + 3600000.
				if (importCursor.getCount() > 1000 && !useSyncTimeStamp)
				{
					millis = millis + NEXT_SYNC_LONG_DELAY_MILLIS;

					setNextAlarm(millis);
				}
				
				// The batch size is the square root of the row count: 2500 rows give 50, and 10
				// rows give 3.
				int treshold = (int)Math.sqrt((double)importCursor.getCount());

				// During the first sync every write goes into an open transaction that is
				// committed batch by batch below. After a failure, endSync ends the uncommitted
				// batch.
				if (firstSync)
					Database.beginTrans();

				do
				{
					long contact_id = importCursor.getLong(importCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

					String type = importCursor.getString(importCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

					int property = importCursor.getInt(importCursor.getColumnIndex(ContactsContract.Data.DATA2));
					
					String mData = importCursor.getString(importCursor.getColumnIndex(ContactsContract.Data.DATA1));
					
					// Rows with empty data hit the continue below, which in this do-while jumps
					// straight to moveToNext and does not count toward index.
					if (!TextUtils.isEmpty(mData))
					{
						// This is the first row of a new contact. Its local row is found or
						// created here, and later rows of the same contact reuse the user ID
						// already held by contact.
						if (last_contact_id != contact_id)
						{
							// Phones still at status 3 from the previous contact are deleted
							// before the next contact is processed. The cleanup after the loop
							// handles the last contact.
							PhonesHelper.getHelper(context).delete("status=?", new String[] { String.valueOf(3) });
							
							//Sync the new account contact
							last_contact_id = contact_id;
							
							long raw_contact_id = importCursor.getLong(importCursor.getColumnIndex(BaseColumns._ID));

							long rowid = 0;
							
							long user_id = 0;

							// Column 0 is the local row ID and column 1 the user ID. No row means
							// the address-book contact is new locally.
							Cursor c = ContactsHelper.getHelper(context).getAddressbookContactUserId(contact_id);
							
							if (c.moveToFirst())//otherwise contact is new one
							{
								rowid = c.getLong(0);
								user_id = c.getLong(1);
							}
							else
								runAutomation = true;
							
							c.close();
							
							contact.setAndroid_contact_id(contact_id);
							contact.setAndroid_raw_contact_id(raw_contact_id);

							// A linked user ID is kept as it is. Name and profile are written only
							// for contacts without one.
							if (user_id > 0)
							{
								contact.setUserId(user_id);
							}
							else
							{
								String display_name = null;

								// contactMap caches names already looked up in this run, keyed by
								// address-book contact ID.
								if (TextUtils.isEmpty(contactMap.get(contact_id)))
								{
									display_name = getContactDisplayName(contact_id);
									
									// A contact with no name is skipped. Resetting last_contact_id
									// makes its next row retry the lookup as if it were a new
									// contact, and each skipped row stores no email or phone.
									if (TextUtils.isEmpty(display_name))
									{
										last_contact_id = 0;
										continue;
									}

									contact.setAndroid_display_name_source(display_name);

									contactMap.put(contact_id, display_name);
								}
								else
									display_name = contactMap.get(contact_id);

								profile.setDisplayName(display_name);

								profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(display_name));

								// No local row exists, so one is inserted, and its row ID also
								// serves as the contact's and the profile's user ID.
								if (rowid == 0)
								{
									rowid = ContactsHelper.getHelper(context).insertAddressBookContact(contact);
									
									contact.setUserId(rowid);

									profile.setUserId(rowid);

									ContactsProfileHelper.getHelper(context).insertOrUpdateProfileFromAddressBook(profile, true);
								}
								else if (user_id == 0)
								{
									// A local row exists without a user ID, so its row ID is used
									// as the user ID and the profile is refreshed with the current
									// name.
									contact.setUserId(rowid);
									
									profile.setUserId(rowid);
									
									ContactsProfileHelper.getHelper(context).insertOrUpdateProfileFromAddressBook(profile, true);
								}
								
							}
							
							// Marks this contact's phones for deletion before its phone rows are
							// inserted again below. Leftovers are removed by the status-3 deletes.
							PhonesHelper.getHelper(context).markForDeletion(contact.getUserId());
						}
					}
					else
						continue;

					if (type.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE))
					{
						String email = importCursor.getString(importCursor.getColumnIndex(ContactsContract.Data.DATA1));

						// Addresses that fail Validator.validateEmail are dropped without logging.
						if (!TextUtils.isEmpty(email) && Validator.validateEmail(email))
						{
							Email mEmail = new Email(contact.getUserId(), email, 0);

							EmailsHelper.getHelper(context).insertEmailFromAddressBook(mEmail, true);
						}

					}
					else if (type.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
					{
						// CommonDataKinds.Phone.NUMBER names the same data1 column as DATA1 in the
						// projection.
						String data = importCursor.getString(importCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));

						String number = DialPadUtils.deleteInvalidCharsExceptPlus(data);

						// After the DialPadUtils cleanup, anything shorter than 8 characters is
						// dropped; a cleaned "1234" has length 4 and is skipped.
						if (number.length() >= 8)
						{
							Phone mPhone = new Phone(contact.getUserId(), number, null, false, 0);

							// Mobile 0, work 1, home 2, anything else 3. performFirstSync uses the
							// same mapping, so change both together.
							switch (property)
							{
								case CommonDataKinds.Phone.TYPE_HOME:
									mPhone.setPriority(2);
									break;
								case CommonDataKinds.Phone.TYPE_MOBILE:
									mPhone.setPriority(0);
									break;
								case CommonDataKinds.Phone.TYPE_WORK:
									mPhone.setPriority(1);
									break;
								default:
									mPhone.setPriority(3);
									break;
							}

							//addition of a phone number should trigger automation to work
							runAutomation |= PhonesHelper.getHelper(context).insertPhoneFromAddressBook(mPhone, true);
						}
					}

					index++;
					
					// The last row is excluded because the commit and notify after the loop cover
					// it. Example: with 2500 rows and a threshold of 50, a batch closes after
					// every 50 counted rows.
					if (importCursor.getPosition() < importCursor.getCount()-1 && index >= treshold)
					{
						index = 0;
						
						//Commit in batches during the first sync, otherwise refresh the contacts view
						if (firstSync)
						{
							Database.commitTrans();
							Database.endTrans();
							Database.beginTrans();
						}
						else if (!GalreRelApplication.isAppInBackground())
							context.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
					}

				}
				while (importCursor.moveToNext());
				
				// Commits the final open batch of the first sync.
				if (firstSync)
				{
					Database.commitTrans();
					Database.endTrans();
				}

				//Delete leftover from marked for deletion
				PhonesHelper.getHelper(context).delete("status=?", new String[] { String.valueOf(3) });

				// Read before it is overwritten, so the one-hour check below measures the gap
				// since the previous sync, not this one.
				long previousSync = Settings.getAppPrefs().getLastSync();
				
				Settings.getAppPrefs().setLastSync(System.currentTimeMillis());//Sync run

				context.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);

				importCursor.close();

				context.sendBroadcast(new Intent(ACTION_SYNC_FINISHED));
				
				if (AccountHelper.getHelper(context).hasAccount())
				{
					Settings.getAppPrefs().setSyncWasRunned(true);//update

					// On the first run the full set of tasks is queued, including roster and
					// profile images. Otherwise automation and matching run only if runAutomation
					// is true or more than an hour has passed. Example: a previous sync 90 minutes
					// ago gives 5,400,000 > 3,600,000, so they run even with runAutomation false.
					if (Settings.getAppPrefs().getFirstRun())
					{
						Logger.d(LOG_TAG, "Executing Roster Task...");
						SerialExecutor.getInstance().execute(new AsyncRosterTask(context, 0));
						SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));//Automation is mandatory for the first run
						SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
						SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(context));
					}
					else if (runAutomation | (System.currentTimeMillis()-previousSync) > NEXT_SYNC_LONG_DELAY_MILLIS)
					{
						Logger.d(LOG_TAG, "Executing contact automation...");
						SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));
						SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
					}
					
					// Queued after every import that finds rows, when an account exists.
					SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, 0, 0));
				}
				else
				{
					// With no account, this thread blocks until a LOGIN_FINISHED broadcast arrives
					// or an account appears. isSyncRunning stays true meanwhile, so other syncs
					// are refused.
					final Object mLockObject = new Object();
					final boolean[] loginFinished = { false };

					BroadcastReceiver receiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							synchronized (mLockObject)
							{
								loginFinished[0] = true;
								mLockObject.notify();
							}
						}
					};

					// The receiver is registered on the application context without a handler, so
					// onReceive runs on the main thread. If this code ran there, the wait would
					// never end.
					context.getApplicationContext().registerReceiver(receiver, new IntentFilter("com.galrerel.geeveeapp.action.LOGIN_FINISHED"));

					synchronized (mLockObject)
					{
						try
						{
							Logger.d(LOG_TAG, "Waiting for registration finished...");
							
							isSyncWaiting = true;
							
							// The loop guards against spurious wakeups. hasAccount is rechecked
							// only when the thread is woken, and there is no timeout.
							while (!loginFinished[0] && !AccountHelper.getHelper(context).hasAccount())
								mLockObject.wait();
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the wait, and the run carries on as if login had
							// finished.
							e.printStackTrace();
						}
					}

					context.getApplicationContext().unregisterReceiver(receiver);

					Logger.d(LOG_TAG, "Registration finished and lock released...");

					Settings.getAppPrefs().setSyncWasRunned(true);//update

					if (Settings.getAppPrefs().getFirstRun())
					{
						Logger.d(LOG_TAG, "Executing Roster Task...");
						SerialExecutor.getInstance().execute(new AsyncRosterTask(context, 0));
						SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));
						SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
						SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(context));
						// GCM registration happens here only on first run after a login wait.
						// performFirstSync registers on every completed import.
						GcmManager.getInstance(GalreRelApplication.appContext).checkAndRegisterGCM();
					}
					else
					{
						// After a login wait, automation and matching are always queued, without
						// the runAutomation and one-hour checks of the account branch.
						Logger.d(LOG_TAG, "Executing contact automation...");
						SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));
						SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
					}
					
					SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, 0, 0));
				}

				// endSync in the finally block clears the flag again.
				isSyncRunning = false;
				
				Logger.d(LOG_TAG, "Finish Syncing Contacts...");
			}
			else
			{
				Logger.d(LOG_TAG, "Data Rows Found 0");

				// With no rows, nothing is broadcast and no follow-up task is queued.
				importCursor.close();

				isSyncRunning = false;
			}
			}
			finally
			{
				endSync(importCursor);
			}
		}
	}
	
	/**
	 * Schedules a wake-up broadcast to SyncReceiver at the given wall-clock time. Every call
	 * builds the same intent with request code 0, so the PendingIntent matches and
	 * AlarmManager.set replaces any earlier alarm from here.
	 */
	private static void setNextAlarm(long millis)
	{
		Intent alarmIntent = new Intent(GalreRelApplication.appContext, SyncReceiver.class);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(GalreRelApplication.appContext, 0, alarmIntent, 0);
		
		AlarmManager manager = (AlarmManager) GalreRelApplication.appContext.getSystemService(Context.ALARM_SERVICE);
		
		manager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
		
		Logger.i(LOG_TAG, "Sync Alarm Setted...");
	}

	
	/**
	 * Returns every contact's ID and display name in ascending ID order. performFirstSync reads
	 * the name by column index 1.
	 */
	private static Cursor getRawContactsFromContacts()
	{
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = { ContactsContract.Contacts._ID, Build.VERSION.SDK_INT >= 11 ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = BaseColumns._ID + " ASC";

		return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Returns every phone data row with its contact ID, number and type. The type feeds the
	 * priority mapping.
	 */
	private static Cursor getRawPhones()
	{
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = { CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DATA1, CommonDataKinds.Phone.TYPE };
		String selection = "mimetype=?";
		String[] selectionArgs = { CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		String sortOrder = CommonDataKinds.Phone.CONTACT_ID + " ASC";

		return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns every email data row with its contact ID, address and type.
	 */
	private static Cursor getRawEmails()
	{
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = { CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA1, CommonDataKinds.Email.TYPE };
		String selection = "mimetype=?";
		String[] selectionArgs = { CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		String sortOrder = CommonDataKinds.Email.CONTACT_ID + " ASC";

		return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Full first import in three passes (contacts, phones, emails), each in its own transaction,
	 * with no time filter. Unlike performSync it checks only isSyncRunning, not millis, though
	 * it still updates millis.
	 */
	private static void performFirstSync(Context context)
	{
		Logger.d(LOG_TAG, "Syncing Contacts...");

		// Passing true means only isSyncRunning can refuse the run.
		if (claimSync(true))
		{
			Cursor importCursor = null;

			try
			{
			isSyncRunning = true;
			// millis still moves ten seconds ahead, so a non-forced performSync right after this
			// is refused.
			millis = System.currentTimeMillis();
			millis = millis + NEXT_SYNC_DELAY_MILLIS;

			// Here firstSync and useSyncTimeStamp only decide the large-import alarm below.
			boolean firstSync = !Settings.getAppPrefs().isSyncRunned();
			
			boolean useSyncTimeStamp = Build.VERSION.SDK_INT >= 18 && !firstSync;

			LongSparseArray<Long> contactMap = new LongSparseArray<Long>();

			mContentResolver = context.getContentResolver();
			// Country and access-number tables are initialised, and the flag set, even when no
			// contacts are found.
			CountryHelperV2.getHelper(GalreRelApplication.appContext).initializeCountries();
			AccessNumberHelper.getHelper(GalreRelApplication.appContext).initializeAccessNumbers();
			Settings.getAppPrefs().setAccessNumberUpdated(true);
			
			importCursor = getRawContactsFromContacts();

			// If there are no contacts, the phone and email passes are skipped and no follow-up
			// task is queued.
			if (importCursor.moveToFirst())
			{
				Logger.d(LOG_TAG, "Contacts Found: " + importCursor.getCount());
				
				if (importCursor.getCount() > 1000 && !useSyncTimeStamp)
				{
					millis = millis + NEXT_SYNC_LONG_DELAY_MILLIS;

					setNextAlarm(millis);
				}

				Contact contact = new Contact();
				ContactProfile profile = new ContactProfile();

				// Pass one uses a single transaction for all contacts.
				Database.beginTrans();

				do
				{
					long rowid;

					long contact_id = importCursor.getLong(importCursor.getColumnIndex(BaseColumns._ID));

					String display_name = importCursor.getString(1);

					// A contact without a name is neither inserted nor added to contactMap.
					if (!TextUtils.isEmpty(display_name))
					{
						contact.setAndroid_contact_id(contact_id);

						contact.setAndroid_display_name_source(display_name);

						profile.setDisplayName(display_name);
						profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(display_name));

						// Every named contact is inserted without checking for an existing local
						// row. Its row ID is stored in contactMap for the phone and email passes.
						rowid = ContactsHelper.getHelper(context).insertAddressBookContact(contact);

						contact.setUserId(rowid);

						profile.setUserId(rowid);

						ContactsProfileHelper.getHelper(context).insertOrUpdateProfileFromAddressBook(profile, false);

						contactMap.put(contact_id, rowid);
					}
				}
				while (importCursor.moveToNext());

				Database.commitTrans();
				Database.endTrans();

				Logger.d(LOG_TAG, "Contacts Finished... ");

				importCursor.close();

				importCursor = getRawPhones();

				String number;

				if (importCursor.moveToFirst())
				{
					Logger.d(LOG_TAG, "Phone Data Rows Found: " + importCursor.getCount());

					Database.beginTrans();

					do
					{
						long contact_id = importCursor.getLong(importCursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));

						String data = importCursor.getString(importCursor.getColumnIndex(CommonDataKinds.Phone.DATA1));
						
						int type = importCursor.getInt(importCursor.getColumnIndex(CommonDataKinds.Phone.TYPE));

						// A phone whose contact was skipped in pass one gets the default 0 as its
						// user ID.
						long rowid = contactMap.get(contact_id, (long) 0);

						number = DialPadUtils.deleteInvalidCharsExceptPlus(data);
						
						if (number.length() >= 8)
						{
							Phone mPhone = new Phone(rowid, number, null, false, 0);
							
							// This is the same priority mapping as in performSync.
							switch (type)
							{
								case CommonDataKinds.Phone.TYPE_HOME:
									mPhone.setPriority(2);
									break;
								case CommonDataKinds.Phone.TYPE_MOBILE:
									mPhone.setPriority(0);
									break;
								case CommonDataKinds.Phone.TYPE_WORK:
									mPhone.setPriority(1);
									break;
								default:
									mPhone.setPriority(3);
									break;
							}

							PhonesHelper.getHelper(context).insertPhoneFromAddressBook(mPhone, false);
						}

					}
					while (importCursor.moveToNext());

					Database.commitTrans();
					Database.endTrans();

					Logger.d(LOG_TAG, "Phones Data Finished... ");
				}

				importCursor.close();

				importCursor = getRawEmails();

				if (importCursor.moveToFirst())
				{
					Logger.d(LOG_TAG, "Emails Data Rows Found: " + importCursor.getCount());

					Database.beginTrans();

					do
					{
						long contact_id = importCursor.getLong(importCursor.getColumnIndex(CommonDataKinds.Email.CONTACT_ID));

						String data = importCursor.getString(importCursor.getColumnIndex(CommonDataKinds.Email.DATA1));

						// An email whose contact was skipped in pass one gets the default 0 as its
						// user ID.
						long rowid = contactMap.get(contact_id, (long) 0);
						
						if (!TextUtils.isEmpty(data) && Validator.validateEmail(data))
						{
							Email mEmail = new Email(rowid, data, 0);

							EmailsHelper.getHelper(context).insertEmailFromAddressBook(mEmail, false);
						}

					}
					while (importCursor.moveToNext());

					Database.commitTrans();
					Database.endTrans();

					Logger.d(LOG_TAG, "Emails Data Finished... ");
				}

				importCursor.close();
				
				context.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);

				Settings.getAppPrefs().setLastSync(System.currentTimeMillis());//Sync run
				
				context.sendBroadcast(new Intent(ACTION_SYNC_FINISHED));

				// Set before the account check, so a later performSync does not count as a first
				// sync, even while this run waits for login.
				Settings.getAppPrefs().setSyncWasRunned(true);//update

				// With an account, GCM registration runs on every first import that finds
				// contacts, followed by five queued tasks.
				if (AccountHelper.getHelper(context).hasAccount())
				{
					Logger.d(LOG_TAG, "Executing Roster Task...");
					
					GcmManager.getInstance(GalreRelApplication.appContext).checkAndRegisterGCM();
					
					SerialExecutor.getInstance().execute(new AsyncRosterTask(context, 0));
					SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));
					SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
					SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(context));
					SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, 0, 0));
				}
				else
				{
					// This is the same login wait as in performSync, with the same main-thread
					// caveat.
					final Object mLockObject = new Object();
					final boolean[] loginFinished = { false };

					BroadcastReceiver receiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							synchronized (mLockObject)
							{
								loginFinished[0] = true;
								mLockObject.notify();
							}
						}
					};

					context.getApplicationContext().registerReceiver(receiver, new IntentFilter("com.galrerel.geeveeapp.action.LOGIN_FINISHED"));

					synchronized (mLockObject)
					{
						try
						{
							Logger.d(LOG_TAG, "Waiting for registration finished...");
							
							isSyncWaiting = true;
							
							while (!loginFinished[0] && !AccountHelper.getHelper(context).hasAccount())
								mLockObject.wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					context.getApplicationContext().unregisterReceiver(receiver);

					Logger.d(LOG_TAG, "Registration finished and lock released...");

					Logger.d(LOG_TAG, "Executing Roster Task...");

					// After the wait, GCM registration and the same five tasks follow as in the
					// account branch.
					GcmManager.getInstance(GalreRelApplication.appContext).checkAndRegisterGCM();

					SerialExecutor.getInstance().execute(new AsyncRosterTask(context, 0));
					SerialExecutor.getInstance().execute(new AsyncContactAutomation(context));
					SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
					SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(context));
					SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, 0, 0));
				}
				
				// endSync in the finally block clears the flag again.
				isSyncRunning = false;
				
				Logger.d(LOG_TAG, "Finish Syncing Contacts...");

			}
			else
			{
				Logger.d(LOG_TAG, "Data Rows Found 0");

				importCursor.close();

				isSyncRunning = false;
			}
			}
			finally
			{
				endSync(importCursor);
			}
		}
	}
}
