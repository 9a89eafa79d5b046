/*
 * Lets the user pick contacts and invite them to the app by SMS, email or Google+, with the mode
 * chosen by the KEY intent extra read in onCreate. The SMS and email lists come from cursor
 * loaders on the contact provider. The Google+ list first shows stored contacts; once the API
 * client connects, it loads visible people, asks the server which of them are registered, stores
 * both groups and rebuilds the list. Checked rows are saved in the contacts table through the
 * adapter callback, and inviting reads that table back, sends the addresses or ids to the server
 * and opens the SMS app or a Google+ share. Selection is cleared in onStop and in closeScreen.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.groupchat.adapter.GroupChatCursorAdapter;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own Google API connection listener, people-load callback, adapter check callback and
 * loader callback, so one instance drives the whole invite flow for the mode in key.
 */
public class InviteFriendsListActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult>, GroupChatCursorAdapter.Callback,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request code for the Google Play services resolution screen; an OK result reconnects the
	 * client in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Shares the value 1000 with REQUEST_CODE_SHARE_GPLUS, so the SMS app's result is handled by
	 * that branch of onActivityResult.
	 */
	private static final int SMS_REQUEST_CODE = 1000;
	private static final int REQUEST_CODE_SHARE_GPLUS = 1000;

	private StickyListHeadersListView mList;
	private Cursor mCursor = null;
	private GroupChatCursorAdapter mAdapter;
	private TextView addFriends;
	/**
	 * Number of rows currently checked; it controls whether the invite-selected text is visible.
	 */
	private int mSelectedCounter = 0;
	/**
	 * Mode from the KEY extra: SMS_VIEW, MAIL_VIEW or GMAIL_VIEW. onStart, onStop and
	 * inviteContacts all branch on it.
	 */
	private int key = 0;
	private Account mAccount;
	private Button invite_friends_invite_all_btn;
	private ProgressDialog progressDialog;
	private Dialog mDialog;
	/**
	 * Google+ ids collected in onResult and sent to the server in processGplusContacts to find
	 * registered users.
	 */
	private JSONArray mJsonArray;
	private boolean mbNeedRequest = true;

	private GoogleApiClient googlePlusClient;

	public static final int SMS_VIEW = 1;
	public static final String KEY = "KEY";
	public static final int MAIL_VIEW = 2;
	public static final int GMAIL_VIEW = 3;
	private boolean mbGplusTaskActive = false;
	private boolean mbRestTaskActive = false;
	/**
	 * Placeholder contacts keyed by Google+ id, built in onResult; processAndroidContactsFromGPlus
	 * removes the ones the server returns and stores the rest as empty contacts.
	 */
	private final ConcurrentHashMap<String, Contact> mContactMap = new ConcurrentHashMap<String, Contact>();
	/**
	 * Share recipients built in inviteGPLASUsers and passed to the PlusShare intent.
	 */
	List<Person> recipients = new ArrayList<Person>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_invite_friends_list_activity);
    
    getSupportActionBar().setTitle(getString(R.string.invite_friends_all_contacts));

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mList = (StickyListHeadersListView) findViewById(R.id.contacts_list_listview);

    addFriends = (TextView) findViewById(R.id.invite_friends_text);
    addFriends.setVisibility(View.GONE);
    invite_friends_invite_all_btn = (Button) findViewById(R.id.invite_friends_invite_all_btn);
    mAccount = AccountHelper.getHelper(this).getAccount();

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {
				mAdapter.setItemChecked(v, id);
			}
		});

		// getExtras() must not be null here, so callers must always start this screen with the KEY
		// extra.
		key = getIntent().getExtras().getInt(KEY);

		switch (key) {
		case SMS_VIEW:
			getContactForSMS();
			break;
		case MAIL_VIEW:
			getContactForMAIL();
			break;
		case GMAIL_VIEW:
			// Only this mode builds googlePlusClient, which is why onStart and onStop touch the
			// client only when key is GMAIL_VIEW.
			getContactGPLAS();
		default:
			break;
		}

		addFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true limits the invite to rows the user checked.
				inviteContacts(true);
			}
		});

		invite_friends_invite_all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false first marks every contact selected, so the whole list is invited.
				inviteContacts(false);
			}
		});

	}

	/**
	 * Invite checkbox contacts
	 */
	private void inviteContacts(boolean checkbox) {
		// The progress dialog stays up until a server response calls hideProgress, which also
		// closes the screen.
		progressDialog = new ProgressDialog(
				InviteFriendsListActivity.this);
		progressDialog
				.setTitle(R.string.invite_friends_sending_invites);
		progressDialog.setMessage(getString(R.string.invite_friends_processing));
		progressDialog.setCancelable(true);
		progressDialog.show();

		switch (key) {
		case SMS_VIEW:
			sendInvitationsForSMS(checkbox);
			break;
		case MAIL_VIEW:
			inviteUsersWithMail(checkbox);
			break;
		case GMAIL_VIEW:
			inviteGPLASUsers(checkbox);
		default:
			break;
		}
	}

	/**
	 * Dismisses the progress dialog and finishes the activity, so every SMS or email server
	 * response, success or error, ends this screen.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		this.finish();
	}

	private void hideDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemChecked(long rowid, boolean checked) {
		// Example: checking two rows gives 2 and shows the text; unchecking one gives 1 and it
		// stays visible; it hides only when the count drops below 1.
		if (checked) {
			mSelectedCounter++;
			if (mSelectedCounter > 0)
				addFriends.setVisibility(View.VISIBLE);
		} else {
			mSelectedCounter--;
			if (mSelectedCounter < 1)
				addFriends.setVisibility(View.GONE);
		}

		// Persists the check in the contacts table, which the invite queries read back through the
		// selected column.
		ContactsHelper.getHelper(this).updateContactSelectedState(rowid,
				checked);
	}

	private void getContactForSMS() {
		// Loader id 0 maps to the SMS query in onCreateLoader.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void getContactForMAIL() {
		// Loader id 1 maps to the mail query in onCreateLoader.
		getSupportLoaderManager().initLoader(1, null, this);
	}

	private void getContactGPLAS() {
		mJsonArray = new JSONArray();
		// The client is only built here; connect() runs in onStart and results arrive in
		// onConnected or onConnectionFailed.
		googlePlusClient = new GoogleApiClient.Builder(this, this, this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE).build();
		// Shows the Google+ contacts already stored, before the online list arrives and
		// processAndroidContactsFromGPlus rebuilds the adapter.
		mCursor = ContactsHelper.getHelper(this).getContactsForGPlusSubscription(
				null);
		mAdapter = new GroupChatCursorAdapter(this, mCursor, 0, this);
		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// The loading dialog is dismissed by hideDialog once the people load or the server lookup
		// ends.
		showDialog();
	}

	private void showDialog() {
		// Posted to the UI thread so the dialog is created there whatever thread calls showDialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = DialogFactory
						.getInstance()
						.showProgressDialog(
								InviteFriendsListActivity.this,
								InviteFriendsListActivity.this
										.getString(R.string.progress_loading_contacts));
				mDialog.show();
			}
		});
	}

	private void sendInvitationsForSMS(boolean withSelect) {
		String table;
		String[] projectionPHONE = new String[] { "number_parsed", "number" };

		if (!withSelect) {
			selectAllContacts();
		}

		table = "contacts INNER JOIN phones ON contacts._id=phones.user_id";

		// The " 1=1" branch keeps the trailing AND valid when no selection filter is wanted;
		// user_id=0 restricts the query to contacts without an app user id.
		String whereClause = "contacts.user_id=0 AND "
						+ (withSelect ? "contacts.selected=1 " : " 1=1");

		Cursor c = ContactsHelper.getHelper(this).query(table, projectionPHONE,
				whereClause, null, null);

		JSONArray _phonesArray = new JSONArray();
		if (c != null) {
			String smsphones = "";
			if (c.moveToFirst()) {
				do {
					String number = c.getString(0);
					// Falls back to the raw number when the parsed one is empty or a single
					// character.
					if (TextUtils.isEmpty(number) || number.length() < 2) {
						number = c.getString(1);
					}
					// Example: numbers "+111" and "+222" give "+111;+222;", used as the recipient
					// list of the smsto URI.
					smsphones += number;
					smsphones += ";";
					_phonesArray.put(number);
				} while (c.moveToNext());
			}
			c.close();
			JSONArray _emailArray = new JSONArray();
			// When no rows match, neither the SMS app nor the server call starts, and the progress
			// dialog stays open.
			if (smsphones != null && smsphones.length() > 0) {
				inviteUsersWithPhone(smsphones, _phonesArray, _emailArray);
			}
		}
	}

	private void inviteUsersWithPhone(String smsphones, JSONArray _phonesArray,
			JSONArray _emailArray) {

		String smsText = getString(R.string.registration_invitefriends_smstext);
		// Puts the account id in place of the "@username" placeholder of the invite text.
		smsText = smsText.replace("@username", mAccount.getGalrerel_id());
		Uri uri = Uri.parse("smsto:" + smsphones);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", smsText);
		// The SMS app opens at once while the server call below runs alongside it; the server
		// response, not the SMS result, closes this screen.
		startActivityForResult(it, SMS_REQUEST_CODE);

		new RegistrationRestConsumer(this, new RestConsumerListener() {

			@Override
			public void responseSuccess(Object responseData) {
				// On success the screen closes and the stored contacts are marked as invited.
				hideProgress();
				updateInvitedContacts();

			}

			@Override
			public void responseError(RestUtils.RestError restError) {
				hideProgress();

			}

		}).sendInvitations(_phonesArray, "sms");

	}

	private void inviteUsersWithMail(boolean withSelect) {
		String table;
		String[] projectionEMAIL = new String[] { "emails.email" };

		if (!withSelect) {
			selectAllContacts();
		}

		table = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
		String whereClause = "contacts.user_id=0 AND "
				+ (withSelect ? "contacts.selected=1" : " 1=1 ");

		Cursor c = ContactsHelper.getHelper(this).query(table, projectionEMAIL,
				whereClause, null, null);

		JSONArray _emailArray = new JSONArray();
		// All selected or all user_id=0 rows with an email are sent in one request, typed "email".
		if (c.moveToFirst()) {
			do {
				_emailArray.put(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		inviteUsersWithEmail(_emailArray);
	}

	private void inviteUsersWithEmail(JSONArray _emailArray) {
		new RegistrationRestConsumer(this, new RestConsumerListener() {

			@Override
			public void responseSuccess(Object responseData) {
				updateInvitedContacts();
				hideProgress();

			}

			@Override
			public void responseError(RestUtils.RestError restError) {
				hideProgress();

			}

		}).sendInvitations(_emailArray, "email");

	}

	private void deselectAllContacts() {
		ContactsHelper.getHelper(this).updateAllContactsSelectedState(false);
	}

	private void selectAllContacts() {
		ContactsHelper.getHelper(this).updateAllContactsSelectedState(true);
	}

	private void updateInvitedContacts() {
		ContactsHelper.getHelper(this).updateInvitedContacts();
	}

	@Override
	protected void onStop() {
		// Clears the selected flag for every contact, so a check does not carry over to the next
		// visit.
		deselectAllContacts();
		if (key == GMAIL_VIEW) {
			googlePlusClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SHARE_GPLUS:
			// mbRestTaskActive starts false and the shown code never sets it to true, so this
			// branch closes the screen when the share or SMS screen returns.
			if (!mbRestTaskActive) {
				closeScreen();
			} else {
				mbGplusTaskActive = false;
			}
			break;
		case REQUEST_CODE_RESOLVE_ERR:
			if (resultCode == RESULT_OK) {
				googlePlusClient.connect();
			}
			break;
		default:
			// Pass on the activity result to the Facebook session
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		hideDialog();
		// Without a resolution only the loading dialog is hidden and the client stays
		// disconnected.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution screen cannot be started, the client tries to connect again.
				googlePlusClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Loads the first page of people visible to the signed-in user, ordered by the code 0; the
		// result arrives in onResult.
		PendingResult<People.LoadPeopleResult> mPeopleResult = Plus.PeopleApi
				.loadVisible(googlePlusClient, 0, null);
		mPeopleResult.setResultCallback(this);
		Settings.getAppPrefs().setGooglePlusConnected(true);
	}

	private void processGplusContacts() {

		new RegistrationRestConsumer(this, new RestConsumerListener() {

			@Override
			public void responseSuccess(Object responseData) {
				processAndroidContactsFromGPlus(responseData);
				hideDialog();
			}

			@Override
			public void responseError(RestUtils.RestError restError) {
				hideDialog();
				// 404 means no registered matches; code 0 shows the no-internet dialog; other
				// errors are not shown to the user.
				if (restError.getErrorCode() == 404) {
					// Nothing found: no dialog is shown
				} else if (restError.getErrorCode() == 0) {
					DialogFactory.getInstance().showInternetErrorInformationDialog(
							InviteFriendsListActivity.this);
				}
			}

		}).getGalreRelContacts(mJsonArray, "googleplus");

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (key == GMAIL_VIEW) {
			googlePlusClient.connect();
		}
	}

	private void processAndroidContactsFromGPlus(Object responseData) {
		try {
			JSONArray contacts;
			// The response must be a JSONObject with a "data" array; any parse or database
			// exception is printed and stops the loops, but the list below is still rebuilt.
			contacts = ((JSONObject) responseData).getJSONArray("data");
			JSONObject o;
			long user_id, rowid;
			Contact c;
			for (int i = 0; i < contacts.length(); i++) {
				o = contacts.getJSONObject(i);
				user_id= (o.getLong("user_id"));
				c = ChatUtils.parseToContact(o);
				
				String gplus_id = c.getgPlusAccountId();
				if(gplus_id!=null){					
					// Removing matched ids leaves in the map only people the server did not
					// recognise.
					mContactMap.remove(gplus_id);
				}
				rowid = ContactsHelper.getHelper(this)
						.insertOrUpdateSocialNetworkContact(c);
				// A profile is stored only when the insert or update returned a nonzero row id.
				if (rowid != 0) {
					ContactProfile profile = c.getProfile();
					ContactsProfileHelper.getHelper(this)
							.inserProfileFromSocialNetwork(profile);
				}
			}
			Iterator<String> itr = mContactMap.keySet().iterator();
			String s;
			while (itr.hasNext()) {
				s = itr.next();
				c = mContactMap.get(s);
				ContactProfile p = c.getProfile();
				rowid = ContactsHelper.getHelper(this)
						.insertOrUpdateSocialNetworkEmptyContact(c);
				if (rowid != 0) {
					// Links the profile to the new contact row before storing it.
					p.setUserId(rowid);
					ContactsProfileHelper.getHelper(this)
							.inserProfileFromSocialNetwork(p);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rebuilds the list from the database so both registered and unregistered Google+ contacts
		// appear.
		mCursor = ContactsHelper.getHelper(this)
				.getContactsForGPlusSubscription(null);
		mAdapter = new GroupChatCursorAdapter(this, mCursor, 0, this);
		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The first query covers rows with user_id > 0 and goes with subscribeOnGalreRel. The second
	 * covers rows with user_id 0 and a Google+ id other than '0', and builds the share recipients
	 * and the ids sent to the server.
	 */
	private void inviteGPLASUsers(boolean withSelect) {
		String table;

		// Kept in mDialog so closeScreen can cancel it once the share and the server call end.
		mDialog = DialogFactory.getInstance().showProgressDialog(this,
				getString(R.string.progress_sending_invite));

		if (!withSelect) {
			selectAllContacts();
		}

		String[] projectionGId = new String[] { "_id", "user_id" };

		String selection = "user_id>0 AND gplus_account_id <>'0' AND "
				+ (withSelect ? "selected=1" : " 1=1 ");
		Cursor c = ContactsHelper.getHelper(this).query(projectionGId,
				selection, null, null);


		subscribeOnGalreRel();
		c.close();

		String[] projection = new String[] { "gplus_account_id", "display_name" };

		table = "contacts INNER JOIN contacts_profile ON contacts._id=contacts_profile.user_id";

		// Unregistered contacts with a Google+ id, joined to their profile for the display name
		// the share recipient needs.
		String whereClause = "contacts.user_id=0 AND gplus_account_id <>'0' AND "
				+ (withSelect ? "contacts.selected=1 " : " 1=1");
		c = ContactsHelper.getHelper(this).query(table, projection, whereClause, null,
				null);

		JSONArray _idsArray = new JSONArray();
		if (c.moveToFirst()) {
			do {
				recipients.add(PlusShare.createPerson(c.getString(0),
						c.getString(1)));
				_idsArray.put(c.getString(0));
			} while (c.moveToNext());

			// Runs only when at least one row matched.
			googlePlusInvite(_idsArray);

		}
		c.close();
	}

	private void subscribeOnGalreRel() {
		// Intentionally empty
	}

	public void googlePlusInvite(JSONArray ids) {

		new RegistrationRestConsumer(this, new RestConsumerListener() {

			@Override
			public void responseSuccess(Object responseData) {
				updateInvitedContacts();
				// The screen closes on this server response only when the share screen has already
				// returned.
				if (!mbGplusTaskActive) {
					closeScreen();
				} else {
					mbRestTaskActive = false;
				}

			}

			@Override
			public void responseError(RestUtils.RestError restError) {
				if (!mbGplusTaskActive) {
					closeScreen();
				} else {
					mbRestTaskActive = false;
				}
			}

		}).sendInvitations(ids, "googleplus");

		
		String smsText = getString(R.string.registration_invitefriends_smstext);
		smsText = smsText.replace("@username", mAccount.getGalrerel_id());

		// Builds a Google+ share from the current person to the collected recipients, with the
		// invite text and the app's store page as content.
		Intent shareIntent = new PlusShare.Builder(this)
				.setType("text/plain")
				.setRecipients(
						Plus.PeopleApi.getCurrentPerson(googlePlusClient),
						recipients)
				.setText(smsText)
				.setContentUrl(
						Uri.parse("https://play.google.com/store/apps/details?id=com.galrerel.geeveeapp"))
				.getIntent();

		startActivityForResult(shareIntent, REQUEST_CODE_SHARE_GPLUS);
		// Set after the share starts, so a server response arriving later waits for
		// onActivityResult.
		mbGplusTaskActive = true;
	}

	/**
	 * Clears all selections, cancels the sending dialog if it is showing and finishes.
	 */
	private void closeScreen() {
		deselectAllContacts();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		this.finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		switch (id) {
		case 0:
			loader = new CursorLoader(this, Uri.withAppendedPath(
					ContactProvider.CONTENT_URI_CONTACTS, "contactssmsinvite"), null, null, null, null);
			break;
		case 1:
			loader = new CursorLoader(this, Uri.withAppendedPath(
					ContactProvider.CONTENT_URI_CONTACTS, "contactsmailinvite"), null, null, null, null);
			break;
		}
		// Returns null for any id other than 0 or 1.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case 0:
			// Each load replaces the adapter, so the counter from onItemChecked is not reset here.
			mAdapter = new GroupChatCursorAdapter(this, cursor, 0, this);
			mList.setAdapter(mAdapter);
			mAdapter.swapCursor(cursor);
			mAdapter.notifyDataSetChanged();
			break;
		case 1:
			mAdapter = new GroupChatCursorAdapter(this, cursor, 0, this);
			mList.setAdapter(mAdapter);
			mAdapter.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer reads from the one the loader is releasing.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		hideDialog();
	}

	@Override
	public void onResult(People.LoadPeopleResult loadPeopleResult) {
		PersonBuffer personBuffer = null;

		try {
			if (loadPeopleResult.getStatus().isSuccess()) {
				personBuffer = loadPeopleResult.getPersonBuffer();
				Logger.d("GoogleApiClient",Integer.toString(personBuffer.getCount()));
				for (Person person : personBuffer) {
					// Each visible person adds its id to the server lookup and a placeholder
					// contact to mContactMap.
					mJsonArray.put(person.getId());
					if (person.hasCurrentLocation()) {
						Logger.d(person.getCurrentLocation());
					}
					if (person.hasDisplayName()) {
						Logger.d(person.getDisplayName());

					}
					Logger.d(person.getId());
					Contact c = new Contact();

					c.setgPlusAccountId(person.getId());
					ContactProfile profile = new ContactProfile();
					profile.setDisplayName(person.getDisplayName());
					// The abbreviated name is computed from the display name by TheRipperUtils.
					profile.setDisplayNameAbr(TheRipperUtils
							.getAbbreviatedNameFromString(person
									.getDisplayName()));
					c.setProfile(profile);
					mContactMap.put(person.getId(), c);

				}
			} else {
				Logger.e("GoogleApiClient", loadPeopleResult.getStatus().toString());
			}
		} finally {
			// The person buffer is closed in every case, including a failed status or an exception
			// in the loop.
			if (personBuffer != null) {
				personBuffer.close();
			}
			// With no ids the server is not called and only the loading dialog is hidden.
			if (mJsonArray.length() > 0) {
				processGplusContacts();
			} else {
				hideDialog();
			}
		}

	}
}
