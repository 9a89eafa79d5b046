/*
 * Shows the signed-in user's account screen and lets the user delete the account or link Facebook
 * and Google+ profiles. onCreate binds the views, fills them from the locally stored account,
 * profile and country, and shows the balance from the dialpad preferences. The delete button asks
 * for confirmation and then calls the server through MeRestConsumer. Local tables, settings and
 * the push registration are cleared only after the server succeeds, and then the app restarts from
 * its launcher activity. Facebook state follows the active Session and the FBSessionStatus
 * callback, while Google+ state follows the GoogleApiClient connection callbacks.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastMessageHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.ContactsSearchHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.helper.EmailsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * This instance is the click listener for the account buttons and also the connection and failure
 * listener for the Google API client.
 */
public class MoreAccountActivity extends BaseSettingsActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private TextView galrerel_id;
	private TextView phone;
	private TextView firstName;
	private TextView lastName;
	private TextView email;
	private TextView country;
	private ImageView flag;
	private TextView code;
	private Button delete;
	private Button recharge;
	private TextView balance;
	/**
	 * Set by updateUserAccount. It is null when no account row exists, and then the views keep
	 * their layout defaults.
	 */
	private Account account;
	/**
	 * Looked up by the account's user id, and read only when account is non-null.
	 */
	private ContactProfile profile;

	// Facebook
	private View facebookConnected;
	private View facebookDisconnected;
	private Button facebookConnect;
	private TextView facebookDisconnect;
	private TextView facebook_connected_username;
	private TextView facebook_connected_email;
	/**
	 * One shared instance, so the same object can be added in onStart, removed in onStop and
	 * passed to every session open request.
	 */
	private FBSessionStatus statusCallback = new FBSessionStatus();
	/**
	 * Read permissions sent with every Facebook open request. They are filled in onCreate before
	 * facebookCheckState, so the first open request already carries them.
	 */
	List<String> permissions = new ArrayList<String>();

	// Google plus
	private View googleConnected;
	private View googleDisconnected;
	private Button googleConnect;
	private TextView googleDisconnect;
	private TextView google_connected_username;
	private TextView google_connected_email;
	/**
	 * Built once in onCreate with the Plus API and the login and profile scopes. Every connect and
	 * disconnect reuses this one instance.
	 */
	private GoogleApiClient mPlusClient;
	/**
	 * Passed to startResolutionForResult so that onActivityResult can tell the Google resolution
	 * result apart from Facebook's results.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Created again on each googleConnect call, and dismissed in either connection callback.
	 */
	private ProgressDialog mConnectionProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_account_activity);

		getSupportActionBar().setTitle(getString(R.string.more_account));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		galrerel_id = (TextView) findViewById(R.id.more_account_galrerel_id);
		balance = (TextView) findViewById(R.id.more_balance);
		firstName = (TextView) findViewById(R.id.more_account_first_name);
		lastName = (TextView) findViewById(R.id.more_account_last_name);
		email = (TextView) findViewById(R.id.more_account_email);
		country = (TextView) findViewById(R.id.more_account_country);
		flag = (ImageView) findViewById(R.id.more_account_country_flag);
		code = (TextView) findViewById(R.id.more_account_country_code);
		phone = (TextView) findViewById(R.id.more_account_phone_number);
		delete = (Button) findViewById(R.id.more_account_delete_btn);
		recharge = (Button) findViewById(R.id.more_recharge_button);
		facebookConnected = findViewById(R.id.more_account_facebook_connected_layout);
		facebookDisconnected = findViewById(R.id.more_account_facebook_not_connected_layout);
		facebookConnect = (Button) findViewById(R.id.more_account_facebook_connect);
		facebookDisconnect = (TextView) findViewById(R.id.more_account_facebook_disconnect);
		facebook_connected_username = (TextView) findViewById(R.id.more_account_facebook_connected_username);
		facebook_connected_email = (TextView) findViewById(R.id.more_account_facebook_connected_email);

		// Facebook
		facebookConnect.setOnClickListener(this);
		facebookDisconnect.setOnClickListener(this);
		recharge.setOnClickListener(this);

		// Google
		googleConnected = findViewById(R.id.more_account_google_connected_layout);
		googleDisconnected = findViewById(R.id.more_account_google_not_connected_layout);
		googleConnect = (Button) findViewById(R.id.more_account_google_connect);
		googleDisconnect = (TextView) findViewById(R.id.more_account_google_disconnect);
		google_connected_username = (TextView) findViewById(R.id.more_account_google_connected_username);
		google_connected_email = (TextView) findViewById(R.id.more_account_google_connected_email);

		googleConnect.setOnClickListener(this);
		googleDisconnect.setOnClickListener(this);

		// Deletion goes through a confirm dialog. Only the positive button calls deleteAccount;
		// the negative button just dismisses.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder aBuilder = DialogFactory.getInstance().getCustomCuestionDialog(MoreAccountActivity.this,
						getString(R.string.more_my_account_delete_account), getString(R.string.more_my_account_delete_message));

				DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteAccount();
					}
				};
				DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				aBuilder.setNegativeButton(R.string.cancel, dismissListener);
				aBuilder.setPositiveButton(R.string.ok, acceptListener);
				aBuilder.show();
			}
		});

		// Fills the views from local data before any network or login work starts.
		updateUserAccount();
		updateBalance();

		// Facebook
		permissions.add("email");
		permissions.add("user_friends");
		// Must run after the permissions are added, because it may open the session with them.
		facebookCheckState();

		// Google Plus
		mPlusClient = new GoogleApiClient.Builder(getApplicationContext(), this, this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE).build();
		// A client that was just built has not connected yet, so the Google section starts in its
		// not-connected layout until onConnected switches it.
		if (mPlusClient != null && !mPlusClient.isConnected()) {
			updateGoogle(false);
		}
	
		// The preference is set true in onConnected, so a previously linked Google account
		// reconnects, with its progress dialog, each time this screen is created.
		if (Settings.getAppPrefs().isGooglePlusConnected()) 
			googleConnect();
	}

	/**
	 * Reads the account, its profile and its country (by the account's ISO code) from the local
	 * database and writes them into the views.
	 */
	private void updateUserAccount() {
		account = AccountHelper.getHelper(this).getAccount();
		if (account != null) {
			profile = ContactsProfileHelper.getHelper(this).getProfile(account.getUser_id());

			galrerel_id.setText(account.getGalrerel_id());
			// The profile is used without a null check, so a profile row must exist for the
			// account's user id.
			firstName.setText(profile.getFirsName());
			lastName.setText(profile.getLastName());
			email.setText(account.getEmail());
			phone.setText(account.getAni());

			CountryV2 mCountry = CountryHelperV2.getHelper(this).getCountryForIsoCode(account.getCountry());

			if (mCountry != null) {
				country.setText(getString(R.string.profile_contact_from).concat(" ").concat(mCountry.getName()));
				int flagid = AppUtils.getFlagDrawableId(this, mCountry.getIsoCode());
				flag.setImageResource(flagid);

				String phoneCode = mCountry.getPhoneCode();

				// The phone view first shows the full number, and it is split into code and number
				// only when a dialing code is known. Example: ani 34600111222 with phone code 34
				// gives +34 in the code view and 600111222 in the phone view. replaceFirst treats
				// the code as a regular expression and removes its first match.
				if (phoneCode != null && account.getAni() != null) {
					String number = account.getAni().replaceFirst(phoneCode, "");
					code.setText("+" + phoneCode);
					phone.setText(number);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes the four buttons that were given this listener. The delete button has its own
		// anonymous listener.
		switch (v.getId()) {
		case R.id.more_recharge_button:
			DialogFactory.getInstance().getDialogNoBalanceInfo(this).show();
			break;
		case R.id.more_account_facebook_disconnect:
			facebookDisconnect();
			break;
		case R.id.more_account_facebook_connect:
			facebookConnect();
			break;
		case R.id.more_account_google_disconnect:
			googleDisconnect();
			break;
		case R.id.more_account_google_connect:
			googleConnect();
			break;
		default:
			break;
		}
	}

	/**
	 * Example: a stored balance of 12.5 becomes the string 12.5 and is inserted into the
	 * more_balance format string.
	 */
	private void updateBalance() {
		float balanceValue = Settings.getDialpadPrefs().getBalance();
		if (balance != null) {
			String text = String.format(getString(R.string.more_balance), String.valueOf(balanceValue));
			balance.setText(text);
		}
	}

	/**
	 * The server deletion runs first, and local data is wiped only in the success callback. A
	 * failed request leaves everything in place and shows the error text instead.
	 */
	private void deleteAccount() {
		MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object object) {
				hideProgress();

				String tag = "DELETE";

				int i = ChatsHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Chats " + i);
				i = ChatContactsHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "ChatContacts " + i);
				i = ChatMessagesHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "ChatMessages " + i);
				i = ContactsHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Contacts " + i);
				i = ContactsProfileHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "ContactsProfile " + i);
				i = AccountHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Account " + i);
				i = CallHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Call " + i);
				i = CallHelper.getHelper(MoreAccountActivity.this).deleteCallContactsTable(null, null);
				Logger.i(tag, "CallContacts " + i);
				i = EmailsHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Emails " + i);
				i = PhonesHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Phones " + i);
				i = WeatherHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				Logger.i(tag, "Weather " + i);

				BroadcastHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				BroadcastUsersHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				BroadcastMessageHelper.getHelper(MoreAccountActivity.this).delete(null, null);

				ContactsSearchHelper.getHelper(MoreAccountActivity.this).delete(null, null);
				((GalreRelApplication) getApplication()).forceXmppDisconnection();
				// The XMPP connection is dropped first; then the stored push registration id and
				// every preference are cleared.
				GcmManager.getInstance(MoreAccountActivity.this).setRegistrationId(MoreAccountActivity.this, "");
				Settings.deleteAll();
				
				/* Synchronize the account in the background */
				SyncAccountTask ts = new SyncAccountTask();
				// Runs GalreRelApplication.sincronizeAccount(true) on a background thread, so the
				// restart below does not wait for it.
				ts.execute("");				
				// Relaunches the app from its launcher activity.
				startActivityAfterCleanup(RegistrationActivity.class);
		
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				hideProgress();
				// A null error only hides the progress and shows no dialog.
				if (error != null) {
					DialogFactory.getInstance().showInformationDialog(MoreAccountActivity.this,
							getString(R.string.error_processing_request), error.getDisplayMessage());
				}
			}
		};
		// Progress is shown before the request and hidden in both callbacks.
		showProgress();
		rest.deleteAccount(listener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		MenuItem edit = menu.findItem(R.id.action_edit);
		// Opening the editor also finishes this screen, so this screen is not left in the back
		// stack under the editor.
		edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(MoreAccountActivity.this, MoreEditAccountActivity.class);
				startActivity(intent);
				MoreAccountActivity.this.finish();
				return false;
			}
		});

		edit.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; every other item goes to the superclass.
		boolean returnValue = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * When no active session exists, a new one is created and made active, and it is opened for
	 * read only if it loaded a cached token. The layout is then set by whether the active session
	 * is open.
	 */
	private void facebookCheckState() {
		Session session = Session.getActiveSession();

		if (session == null) {
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
			}
		}
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			if (Session.getActiveSession().getState().isOpened()) {
				// An open session is opened again through openActiveSession with the same
				// permissions and callback before the connected layout is shown.
				Session.openActiveSession(this, true, permissions, statusCallback);
				updateFacebook(true);
			} else
				updateFacebook(false);
		} else
			updateFacebook(false);
	}

	/**
	 * Shows exactly one of the two Facebook layouts; updateGoogle does the same for the Google
	 * layouts.
	 */
	private void updateFacebook(boolean conected) {
		if (conected) {
			facebookConnected.setVisibility(View.VISIBLE);
			facebookDisconnected.setVisibility(View.GONE);
		} else {
			facebookConnected.setVisibility(View.GONE);
			facebookDisconnected.setVisibility(View.VISIBLE);
		}
	}

	private void updateGoogle(boolean conected) {
		if (conected) {
			googleConnected.setVisibility(View.VISIBLE);
			googleDisconnected.setVisibility(View.GONE);
		} else {
			googleConnected.setVisibility(View.GONE);
			googleDisconnected.setVisibility(View.VISIBLE);
		}
	}

	private void facebookConnect() {
		// Passing true lets the SDK show its login UI. The layout switches here only if the
		// session is already open; otherwise FBSessionStatus switches it once the session opens.
		Session session = Session.openActiveSession(this, true, permissions, statusCallback);
		if (session != null && session.isOpened()) {
			updateFacebook(true);
		}
	}

	private void googleConnect() {
		// connect returns at once, and the dialog stays up until onConnected or onConnectionFailed
		// dismisses it.
		if (mPlusClient != null) {
			mPlusClient.connect();
			mConnectionProgressDialog = new ProgressDialog(this);
			mConnectionProgressDialog.setMessage("Signing in...");
			mConnectionProgressDialog.show();
		}
	}

	/**
	 * Clears the default account and then revokes access. The layout flips to not connected only
	 * when the revoke result arrives. Nothing happens when the client is not connected, and any
	 * exception is caught and ignored.
	 */
	private void googleDisconnect() {
		try {

			if (mPlusClient != null && mPlusClient.isConnected()) {
				Plus.AccountApi.clearDefaultAccount(mPlusClient);
				Plus.AccountApi.revokeAccessAndDisconnect(mPlusClient).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						updateGoogle(false);
						Logger.d("GoogleApiCLient", "Disconnected");
					}
				});
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The layout is set to not connected in every case, even when no open session existed.
	 */
	private void facebookDisconnect() {
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
			Settings.getAppPrefs().setGooglePlusConnected(false);
		}
		updateFacebook(false);

	}

	/*
	 * Facebook
	 */

	private class FBSessionStatus implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception e) {
			// Only an open session in an open state starts the Graph me request. Any other state,
			// including closing or failure, shows the not-connected layout.
			if (session != null && session.isOpened() && state.isOpened()) {
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user leaves the views and the layout unchanged.
						if (user != null) {
							String firstName = user.getFirstName();
							String lastName = user.getLastName();
							user.getId();
							// The email view stays empty when the user object has no email
							// property.
							String facebookEmail = "";
							if (user.getProperty("email") != null)
								facebookEmail = user.getProperty("email").toString();

							facebook_connected_username.setText(firstName + " " + lastName);
							facebook_connected_email.setText(facebookEmail);
							updateFacebook(true);
						}
					}
				});
			} else
				updateFacebook(false);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart and onStop add and remove the same callback on the active session, so it is
		// registered only while the screen is started.
		Session currentSession = Session.getActiveSession();
		
		if (currentSession != null)
			Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session currentSession = Session.getActiveSession();
		
		if (currentSession != null)
			Session.getActiveSession().removeCallback(statusCallback);
		// Leaving the screen also revokes Google access while the client is connected.
		googleDisconnect();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the active Facebook session in the saved instance state.
		Session.saveSession(session, outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Session activeSession = Session.getActiveSession();
		// The Facebook session gets every activity result first, and then the Google resolution
		// code is checked.
		if (activeSession != null)
			activeSession.onActivityResult(this, requestCode, resultCode, data);

		// Retries the Google connection only after the user completed the resolution; a cancelled
		// resolution leaves the client disconnected.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			mPlusClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (mConnectionProgressDialog != null) {
			if (mConnectionProgressDialog.isShowing()) {
				mConnectionProgressDialog.dismiss();
			}
		}
		// A failure without a resolution only dismisses the dialog and leaves the layout as it
		// was. If the resolution intent cannot be sent, connect is retried directly.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				mPlusClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (mConnectionProgressDialog != null) {
			if (mConnectionProgressDialog.isShowing()) {
				mConnectionProgressDialog.dismiss();
			}
		}
		// The shown name is the given and family name when the person has a name object, else the
		// display name. When no person is returned, the account name is shown.
		String accountName = Plus.AccountApi.getAccountName(mPlusClient);
		Person person = Plus.PeopleApi.getCurrentPerson(mPlusClient);

		if (person != null) {
			google_connected_username.setText(person.getDisplayName());
			if (person.getName() != null) {
				google_connected_username.setText(person.getName().getGivenName() + " " + person.getName().getFamilyName());
			}
		} else {
			google_connected_username.setText(accountName);
		}
		// Saving the flag makes onCreate reconnect automatically next time; the email view is left
		// empty.
		Settings.getAppPrefs().setGooglePlusConnected(true);
		google_connected_email.setText("");
		updateGoogle(true);
	}
	
	/* Restart the application from its launch activity. */
	private void startActivityAfterCleanup(Class<?> cls) {
	    // Launch intent of this package
	    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
	    
	    // Clear the activity stack
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above the launcher activity if that
	    // activity is already in the task.
	    startActivity(intent);
	}	

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection shows the not-connected layout, and no reconnect is attempted
		// here.
		updateGoogle(false);
	}

	/**
	 * The String parameters are not used; execute passes an empty string that doInBackground
	 * ignores.
	 */
	private class SyncAccountTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			GalreRelApplication.sincronizeAccount(true);	      
			return null;
		}
	}
}
