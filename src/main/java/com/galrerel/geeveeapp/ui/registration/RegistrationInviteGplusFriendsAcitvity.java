/*
 * Lets a newly registered user invite their Google+ circles to the app, connecting to Google+ when
 * the screen starts and disconnecting when it stops. On the first connection it loads the visible
 * people, keeps their ids in mJsonArray and their basic profiles in mContactMap, and then asks the
 * app server which of those ids already belong to app users. Matched users and the remaining
 * unmatched people are stored in the local contacts database, and the list adapter is given a
 * fresh cursor from it. The invite buttons read the selected rows back from that database, post
 * the ids to the server and open the Google+ share dialog. After that the screen moves on to the
 * main activity.
 */
package com.galrerel.geeveeapp.ui.registration;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;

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
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.registration.adapter.InviteFriendsCursorAdapter;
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

//@formatter:off
/**
 * 
 * Activity is responsible for inviting users from google plus
 * Application communicates with gPlus SDK to load contact list. 
 * Those contacts are displayed on this page. Activity also handles
 * sending of invitation to Google Plus.
 * 
 */
//@formatter:on

public class RegistrationInviteGplusFriendsAcitvity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, 
																			GoogleApiClient.OnConnectionFailedListener, 
																			InviteFriendsCursorAdapter.Callback,
																			ResultCallback<People.LoadPeopleResult> {
	private static final String LOG_TAG = RegistrationInviteGplusFriendsAcitvity.class.getSimpleName();
	/**
	 * Request codes let onActivityResult tell the Google Play services error-resolution result
	 * apart from the Google+ share dialog result.
	 */
	private static final int 	REQUEST_CODE_RESOLVE_ERR = 9000;
	private static final int 	REQUEST_CODE_SHARE_GPLUS = 1000;

	/**
	 * Cleared on the first onConnected, so the people list is loaded only once even though onStart
	 * reconnects every time the activity returns to the foreground.
	 */
	private boolean				mbNeedRequest = true;
	/**
	 * Google+ ids of every loaded person, in load order; a non-empty array is what triggers the
	 * server lookup in onResult.
	 */
	private JSONArray			mJsonArray;
	private GoogleApiClient 	googlePlusClient;
	/**
	 * Last failed connection result, cleared once a resolution succeeds.
	 */
	private ConnectionResult	googlePlusConnectionResult;
    /**
     * Google+ people keyed by their Google+ id; server matches are removed, and whatever remains
     * is saved as contacts without an app account.
     */
    private final ConcurrentHashMap<String, Contact> mContactMap = new ConcurrentHashMap<String, Contact>();
    
    private InviteFriendsCursorAdapter		mAdapter;
    private StickyListHeadersListView 		mList;
    private Cursor							mCursor;
    private Dialog							mDialog;
    /**
     * Number of currently checked rows; it drives whether the "invite selected" button is visible.
     */
    int 									mSelectedCounter = 0;
    private boolean 						mbGplusTaskActive = false;
    private boolean 						mbRestTaskActive = false;
    private Account							mAccount;
    
    /**
     * Share-dialog recipients built by inviteUsers from the unregistered Google+ contacts.
     */
    List<Person> recipients = new ArrayList<Person>();
    
    //@formatter:off
	/*
	 * onCreate() 
	 * Initialize view and private instances.
	 * Setup adapter and handle UI interactions
	*/
    //@formatter:on
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both invite buttons share inviteUsers; the flag chooses between selected rows only and
		// every matching row.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_registration_invitegplusfriends);
		setTitle(R.string.registration_invite_googleplus_friends_activity_title);
		
	  	Button btn = (Button) findViewById(R.id.btn_invite_all);
	  	btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				inviteUsers(false);
			}
        });
	
	  	btn = (Button) findViewById(R.id.btn_invite_selected);
	  	btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				inviteUsers(true);
			}
        });	  	

	  	AccountHelper accountHelper = AccountHelper.getHelper(this);
		mAccount = accountHelper.getAccount();
		
		mJsonArray = new JSONArray();

		// The activity itself is both the connection and failure callback, so connection events
		// arrive in onConnected and onConnectionFailed.
		googlePlusClient = new GoogleApiClient.Builder(getApplicationContext(), this, this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.addScope(Plus.SCOPE_PLUS_PROFILE)
		.build();

		mList = (StickyListHeadersListView) findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	           	// Row taps are handed to the adapter, which reports the change back through
	           	// onItemChecked.
	           	mAdapter.setItemChecked(v, id);
            }
        });

		ContactsHelper contactsHelper = ContactsHelper.getHelper(this);
		// A null filter string asks the helper for the unfiltered Google+ contact list.
		mCursor = contactsHelper.getContactsForGPlusSubscription(null);
		
		mList.setDivider(null);
		mAdapter = new InviteFriendsCursorAdapter(this, mCursor, 0, this);
		
		FilterQueryProvider filter = new FilterQueryProvider() {
			@Override
            public Cursor runQuery(CharSequence s) {
				//Perform filtering
				ContactsHelper hlpContacts = ContactsHelper.getHelper(RegistrationInviteGplusFriendsAcitvity.this);

				// Each filter run replaces mCursor with the newly filtered query, so onDestroy
				// closes whichever cursor was produced last.
				mCursor = hlpContacts.getContactsForGPlusSubscription((String) s);
	            return mCursor;
            }  
		};

	   mAdapter.setFilterQueryProvider(filter);
	   mList.setAdapter(mAdapter);
	}
	
	//@formatter:off
	/*
	 * onStart() Overridden from base class. Essential in life cycle of
	 * activity. Connects to Google Plus in order to load the contact list.
	*/
	//@formatter:on
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with disconnect in onStop; each reconnect calls onConnected again, where
		// mbNeedRequest stops a second load.
		googlePlusClient.connect();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		googlePlusClient.disconnect();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the cursor currently held in mCursor.
		mCursor.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchable_list_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
            public boolean onQueryTextSubmit(String query) {
				//nothing to do
	            return false;
            }

			@Override
            public boolean onQueryTextChange(String newText) {
				// Filters the list on every keystroke by running the FilterQueryProvider set up in
				// onCreate.
				mAdapter.getFilter().filter(newText); 
	            // Returning false leaves the SearchView's default handling in place.
	            return false;
            }
			
        });
		
	   	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		switch (item.getItemId()) {
		// Skip leaves without inviting anyone.
		case R.id.action_skip:
			gotoMainActivity();
			break;

		default:
			rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {

		switch (requestCode) {
		// Returning from the Google+ share dialog: while mbRestTaskActive is false the screen
		// moves to the main activity; otherwise only mbGplusTaskActive is cleared.
		case REQUEST_CODE_SHARE_GPLUS:
			if(!mbRestTaskActive) {
				gotoMainActivity();
			} else {
				mbGplusTaskActive = false;
			}
			break;
			
		case REQUEST_CODE_RESOLVE_ERR:
			 // Only a successful resolution clears the stored failure and retries the connection;
			 // a cancelled resolution leaves the client disconnected.
			 if (responseCode == RESULT_OK) 
		     {
		        googlePlusConnectionResult = null;
		        googlePlusClient.connect();
		     }
			break;
			
		default:
			// Every other request code is forwarded to the active Facebook session.
			Session.getActiveSession().onActivityResult(this, requestCode, responseCode, data);
		}
	}
	
	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
        PersonBuffer personBuffer = null;
        // The finally block runs for both success and error statuses, so the screen always either
        // moves on to the server lookup or leaves.
        try {
            if (peopleData.getStatus().isSuccess()) {
                personBuffer = peopleData.getPersonBuffer();
                
                Logger.d(LOG_TAG, personBuffer.getCount() + "");
                for (Person person : personBuffer) {
     
                	// The id is collected even for people without a display name, so mJsonArray
                	// and mContactMap hold the same set of ids.
                	mJsonArray.put(person.getId());
                	
                	if (person.hasCurrentLocation()) {
                		Logger.d(person.getCurrentLocation());
                	}

                	if (person.hasDisplayName()) {
                		Logger.d(person.getDisplayName());
                	}
                	
                	
                	Logger.d(person.getId());
                    Contact contact = new Contact();
                    contact.setgPlusAccountId(person.getId());
                	
                    ContactProfile profile = new ContactProfile();
                    profile.setDisplayName(person.getDisplayName());
                    
                    String digits = TheRipperUtils.getAbbreviatedNameFromString(person.getDisplayName());
                    profile.setDisplayNameAbr(digits);
                    contact.setProfile(profile);
                    
                    // A repeated id overwrites the earlier entry, leaving one contact per Google+
                    // id.
                    mContactMap.put(person.getId(), contact);
                }
            } else {
                Logger.e(LOG_TAG, peopleData.getStatus().toString());
            }
        } finally {
            if (personBuffer != null) {
            	// The buffer must be closed after iteration to release the data it holds.
            	personBuffer.close();
            }
            // For example, a failed status or an empty circle leaves the array empty, so the
            // progress dialog opened in onConnected is cancelled and the user goes straight to the
            // main activity.
            if(mJsonArray.length() > 0) {
            	processGplusContacts();
            } else {
            	mDialog.cancel();
            	gotoMainActivity();
            }
            
        }
    }	
	
	@Override
    public void onConnected(Bundle connectionHint) {
    
		if (mbNeedRequest) {
			mbNeedRequest = false;
			
			// The progress dialog stays open until onResult or the server lookup in
			// processGplusContacts finishes.
			mDialog = DialogFactory.getInstance().showProgressDialog(RegistrationInviteGplusFriendsAcitvity.this, getString(R.string.progress_loading_contacts));
			Settings.getAppPrefs().setGooglePlusConnected(true);
			
			// The result is delivered to onResult, because this activity is registered as the
			// callback.
			PendingResult<People.LoadPeopleResult> mPeopleResult = Plus.PeopleApi.loadVisible(googlePlusClient, 0, null);
			mPeopleResult.setResultCallback(this);
		}
    }

	@Override
    public void onConnectionSuspended(int arg0) {
		//nothing to do
    }

	@Override
    public void onConnectionFailed(ConnectionResult result) {
		
		/*
	     * Google Play services can resolve some errors it detects.
	     * If the error has a resolution, try sending an Intent to
	     * start a Google Play services activity that can resolve
	     * error.
	     */
	    if (result.hasResolution()) {
	        try {
	            // The outcome arrives in onActivityResult under REQUEST_CODE_RESOLVE_ERR, which
	            // reconnects on RESULT_OK.
	            result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	            
	        } catch (IntentSender.SendIntentException e) {
	        	// If the resolution intent cannot be sent, the client tries to connect again
	        	// straight away.
	        	googlePlusClient.connect(); // there was an error, try to connect again
	        }
	    }
	 
	    googlePlusConnectionResult = result;
    }
	
	private void gotoMainActivity() {
		// Clears every selected flag in the database, including those set by "invite all", so they
		// do not carry over to a later visit.
		deselectAllContacts();
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		
		Intent i = new Intent(this, GalreRel.class);
		startActivity(i);
		// Finishing removes this screen from the back stack.
		finish();
	}
	
	private void processGplusContacts() {
		RestConsumerListener restSubscriptionHandler = new RestConsumerListener() {

			@Override
            public void responseSuccess(Object resultCode) {
				// Stores the server's matches and refreshes the list before the dialog is closed.
				processAndroidContactsFromGPlus(resultCode);
				mDialog.cancel();
            }

			@Override
            public void responseError(RestUtils.RestError error) {
				mDialog.cancel();
				
				// Only a missing error or an error code of zero shows the internet error dialog;
				// either way the user stays on this screen.
				if (error == null || error.getErrorCode() == 0) {
			    	DialogFactory.getInstance().showInternetErrorInformationDialog(RegistrationInviteGplusFriendsAcitvity.this);	
				}

            }
		};

		RegistrationRestConsumer mRestManager = new RegistrationRestConsumer(this, restSubscriptionHandler);
		// Sends every collected Google+ id, tagged with the "googleplus" provider name, so the
		// server can report which ids belong to registered users.
		mRestManager.getGalreRelContacts(mJsonArray, "googleplus");
	}
	
	private void processAndroidContactsFromGPlus(Object result) {
		ContactsHelper ch = ContactsHelper.getHelper(this);


		try {
			// The server reply is expected to be a JSONObject holding a "data" array of users; any
			// exception ends the loop early, but the list is still refreshed below.
			JSONObject contacts = (JSONObject) result;
			JSONArray jsonContactArray = contacts.getJSONArray("data");

			for (int i = 0; i < jsonContactArray.length(); i++) {
				JSONObject jsonContact = jsonContactArray.getJSONObject(i);

				long user_id = jsonContact.getLong("user_id");

				Contact user = new Contact(jsonContact.getLong("pin"), jsonContact.getString("ani"), user_id,
				        jsonContact.getString("user_hash_id"), jsonContact.getString("country"),
				        jsonContact.getString("galrerel_id"), jsonContact.getString("email"),
				        jsonContact.optInt("privacy_flags"));

				JSONArray social_networks = jsonContact.optJSONArray("social_networks");
				if (social_networks != null && social_networks.length() > 0) {
					for (int j = 0; j < social_networks.length(); j++) {
						JSONObject socialNetwork = social_networks.getJSONObject(j);

						String netProvider = socialNetwork.getString("social_network");
						String socialNetworkUserId = socialNetwork.getString("social_network_user_id");

						// Any provider other than "googleplus" is stored as the Facebook account
						// id.
						if (netProvider.equals("googleplus")) {
							user.setgPlusAccountId(socialNetworkUserId);
						} else {
							user.setFacebookAccountId(socialNetworkUserId);
						}
					}
				}
				
				String gplus_id = user.getgPlusAccountId();
				if(gplus_id != null) {
					// For example, if people A, B and C were loaded and the server returns B, only
					// A and C remain in the map for the empty-contact pass below.
					mContactMap.remove(gplus_id);
				}
				long rowId = ch.insertOrUpdateSocialNetworkContact(user);
				// A row id of 0 from the helper skips the profile insert.
				if (rowId != 0) {
					String first_name = jsonContact.getString("first_name"); 
					String last_name = jsonContact.getString("last_name");
					// For example, "Ana" and "Lee" give the display name "Ana Lee", which is also
					// the input for the abbreviation.
					String display_name = first_name + " " + last_name;
					
					ContactProfile profile = new ContactProfile(user_id, first_name,
							last_name, null, display_name, TheRipperUtils.getAbbreviatedNameFromString(display_name), jsonContact.optString("gender"), jsonContact.optString("dob"), null);

					ContactsProfileHelper profHlp = ContactsProfileHelper.getHelper(this);
					profHlp.inserProfileFromSocialNetwork(profile);
				}
				
			}
			

			// People the server did not match are saved as contacts without an app account, with
			// their profile linked to the new row id.
			for(String key: mContactMap.keySet()) {
				Contact ct = mContactMap.get(key);
				ContactProfile prof = ct.getProfile();
				
				long rowId = ch.insertOrUpdateSocialNetworkEmptyContact(ct);
				if (rowId != 0) {
					prof.setUserId(rowId);
					ContactsProfileHelper profHlp = ContactsProfileHelper.getHelper(this);
					profHlp.inserProfileFromSocialNetwork(prof);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ContactsHelper contactsHelper = ContactsHelper.getHelper(this);
		mCursor = contactsHelper.getContactsForGPlusSubscription(null);
		
		// The adapter is handed a fresh unfiltered cursor, so the newly stored contacts appear in
		// the list.
		mAdapter.changeCursor(mCursor);
		mAdapter.notifyDataSetChanged();
	}
	

	@Override
    public void onItemChecked(long contactId, boolean bChecked) {
		if (bChecked) {
			mSelectedCounter++;
			
			// The button appears on the change from 0 to 1 checked rows and hides again on the
			// change from 1 to 0, so it stays visible while at least one row is checked.
			if(mSelectedCounter == 1) {
				Button btn = (Button) findViewById(R.id.btn_invite_selected);
				btn.setVisibility(View.VISIBLE);
			}
		} else {
			mSelectedCounter--;
			
			if(mSelectedCounter == 0) {
				Button btn = (Button) findViewById(R.id.btn_invite_selected);
				btn.setVisibility(View.INVISIBLE);
			}
		}
		
		ContactsHelper hlpContacts = ContactsHelper.getHelper(RegistrationInviteGplusFriendsAcitvity.this);
		// The selected state is kept in the database because inviteUsers reads selected=1 from
		// there.
		hlpContacts.updateContactSelectedState(contactId, bChecked);
    }
	
	private void deselectAllContacts() {
		ContactsHelper hlpContacts = ContactsHelper.getHelper(RegistrationInviteGplusFriendsAcitvity.this);
		hlpContacts.updateAllContactsSelectedState(false);
	}

	private void selectAllContacts() {
		ContactsHelper hlpContacts = ContactsHelper.getHelper(RegistrationInviteGplusFriendsAcitvity.this);
		hlpContacts.updateAllContactsSelectedState(true);
	}

	private void inviteUsers(boolean bOnlySelected) {
		
		mDialog = DialogFactory.getInstance().showProgressDialog(RegistrationInviteGplusFriendsAcitvity.this, getString(R.string.progress_sending_invite));
		
		if (!bOnlySelected) {
			// Marks every row as selected in the database, so later cleanup by deselectAllContacts
			// covers these rows as well.
			selectAllContacts();
		}

		String columns[] = { "_id", "user_id" };
		// "1=1" always holds, so when not restricted to selected rows the condition keeps its
		// shape without filtering by selection.
		String where = "user_id>0 AND gplus_account_id <>'0' AND " + (bOnlySelected ? "selected=1"
		        : " 1=1 ");

		ContactsHelper hlpContacts = ContactsHelper.getHelper(this);

		Cursor cursor = hlpContacts.query(columns, where, null, null);

		subscribeOnGalreRel();
		cursor.close();

		String columns2[] = { "gplus_account_id", "display_name" };

		// The join brings in display names; user_id=0 picks contacts without an app account, which
		// are the ones invited through Google+.
		String from = "contacts INNER JOIN contacts_profile ON contacts._id=contacts_profile.user_id";
		where = "contacts.user_id=0 AND gplus_account_id <>'0' AND "
		        + (bOnlySelected ? "contacts.selected=1 " : " 1=1");

		cursor = hlpContacts.query(from, columns2, where, null, null);

		JSONArray jsonArray = new JSONArray();

		if (cursor.moveToFirst()) {
			do {
				// Each row adds a share recipient built from its Google+ id and display name, and
				// the same id is added to the server payload.
				recipients.add(PlusShare.createPerson(cursor.getString(0), cursor.getString(1)));
				jsonArray.put(cursor.getString(0));
			} while (cursor.moveToNext());

			//send invitation to google plus
			googlePlusInvite(jsonArray);
		} else {
			// When no rows match, nothing is sent and the progress dialog is simply closed.
			mDialog.cancel();
		}

		cursor.close();
	}
	

	
	public void googlePlusInvite(JSONArray jsonArray) {
		RestConsumerListener restSubscriptionHandler = new RestConsumerListener() {

			@Override
            public void responseSuccess(Object result) {
				// Invited contacts are marked in the database only when the server accepts the
				// invitations.
				updateInvitedContacts();

				// If the share dialog has already returned, the screen leaves; otherwise only
				// mbRestTaskActive is cleared.
				if(!mbGplusTaskActive) {
					gotoMainActivity();
				} else {
					mbRestTaskActive = false;
				}
            }

			@Override
            public void responseError(RestUtils.RestError error) {
				if(!mbGplusTaskActive) {
					gotoMainActivity();
				} else {
					mbRestTaskActive = false;
				}
            }
		};

		RegistrationRestConsumer mRestManager = new RegistrationRestConsumer(RegistrationInviteGplusFriendsAcitvity.this,
				restSubscriptionHandler);
		// The server request and the share dialog run at the same time; each one's completion path
		// checks the other's flag before leaving.
		mRestManager.sendInvitations(jsonArray, "googleplus");
		
		String smsText = getString(R.string.registration_invitefriends_smstext);
		// The "@username" placeholder in the invite text becomes the account's galrerel id.
		smsText = smsText.replace("@username", mAccount.getGalrerel_id());

		// Starting intent to send selected recipients for google plus
		Intent shareIntent = new PlusShare.Builder(this)
           .setType("text/plain")
           .setRecipients(Plus.PeopleApi.getCurrentPerson(googlePlusClient), recipients)
           .setText(smsText)
           .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.galrerel.geeveeapp"))
           .getIntent();
		
		startActivityForResult(shareIntent, REQUEST_CODE_SHARE_GPLUS);
		// Set after the dialog is launched, so a server reply that arrives before the user returns
		// does not leave the screen.
		mbGplusTaskActive = true;
	}
	
	private void subscribeOnGalreRel() {
	}
	
	private void updateInvitedContacts() {
		ContactsHelper hlpContacts = ContactsHelper.getHelper(this);
		// Marks invited contacts in the database through the contacts helper, using no argument
		// from this activity.
		hlpContacts.updateInvitedContacts();
	}
	
}
