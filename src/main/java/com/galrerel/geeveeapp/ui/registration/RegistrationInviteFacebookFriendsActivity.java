/*
 * Lists contacts for inviting Facebook friends, backed by a database cursor that the action-bar
 * search box filters. On the first resume it opens a Facebook session and fetches the user's
 * friends. Each friend id goes into a JSON array, and a provisional Contact goes into a map keyed
 * by that id. The ids are then sent to the registration REST consumer. Server matches are stored
 * as full contacts and dropped from the map, the remaining friends are stored as empty contacts,
 * and the list cursor is reloaded. Checking rows saves a selected flag in the database, and
 * leaving for the main screen clears every flag.
 */
package com.galrerel.geeveeapp.ui.registration;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.registration.adapter.InviteFriendsCursorAdapter;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Passes itself to the adapter as its Callback, so the adapter can report row check changes
 * through onItemChecked.
 */
public class RegistrationInviteFacebookFriendsActivity extends BaseActivity implements InviteFriendsCursorAdapter.Callback{

    private StickyListHeadersListView mList;
    private Cursor mCursor;
    private InviteFriendsCursorAdapter mAdapter;
    private Dialog mDialog;
    /**
     * Friend ids collected from the Graph response, sent as one batch to the lookup; created empty
     * in onCreate.
     */
    private JSONArray mJsonArray;
    /**
     * Provisional contacts keyed by Facebook account id; a repeated id overwrites the earlier
     * entry, and entries are removed once the server reports a match.
     */
    private ConcurrentHashMap<String, Contact> mContactMap = new ConcurrentHashMap<String, Contact>();
    
    /**
     * Ensures the Facebook login starts only on the first onResume, so a later resume, such as
     * returning from the login screen, does not start it again.
     */
    private boolean mbNeedRequest = true;
    
    /**
     * Number of rows checked on this screen, kept in step with onItemChecked to decide whether the
     * invite-selected button is shown.
     */
    int mSelectedCounter = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registration_invitefacebookfriends);
        setTitle(R.string.registration_invite_facebook_friends_activity_title);
        
        
        Button btnAll = (Button)findViewById(R.id.btn_invite_all);
        btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        
        Button btnSelected = (Button)findViewById(R.id.btn_invite_selected);
        btnSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        mJsonArray = new JSONArray();
        mList = (StickyListHeadersListView) findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The adapter was built with this activity as its callback, so the checked state
                // is handled there rather than in this listener.
                mAdapter.setItemChecked(v, id);
            }
        });
        
        // A null constraint is used here and after the friend import; the filter below passes the
        // search text instead.
        mCursor = ContactsHelper.getHelper(this).getContactsForFacebookSubscription(null);
        
        mList.setDivider(null);
        mAdapter = new InviteFriendsCursorAdapter(this, mCursor, 0, this);
        FilterQueryProvider filter = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
            	
            	// Stores the filtered cursor in mCursor so that onDestroy closes the cursor
            	// currently in use.
            	mCursor = ContactsHelper.getHelper(RegistrationInviteFacebookFriendsActivity.this).getContactsForFacebookSubscription((String)constraint);
            	
                return mCursor;
            }
        };
        
        mAdapter.setFilterQueryProvider(filter);
        mList.setAdapter(mAdapter);
    }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    

    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (mbNeedRequest)
    	{
    		mbNeedRequest = false;
    		startFacebookLogin();
    	}
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Closes whichever cursor mCursor last referenced: the initial one, a filtered one or the
    	// one reloaded after import.
    	mCursor.close();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_list_menu, menu);

        // Find and set up the searchview
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-runs the adapter filter, which calls the FilterQueryProvider
                // above with the new text.
                mAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_skip:
                // The skip action leaves without importing or inviting, clearing selections on the
                // way.
                gotoMainActivity();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    

    private void startFacebookLogin() {

    	// Passing true allows the Facebook login UI to be shown; the callback only acts once the
    	// session reports itself opened.
    	Session.openActiveSession(this, true, null, 
    			new Session.StatusCallback() { 
			@Override 
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) { 

					// This dialog is cancelled either when the friend list is empty or when the
					// REST lookup returns.
					mDialog = DialogFactory.getInstance().showProgressDialog(RegistrationInviteFacebookFriendsActivity.this, getString(R.string.progress_loading_contacts));
					
					Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							
							// For a friend named Ann Lee, the id is queued and a contact is built
							// with display name "Ann Lee" plus its abbreviated form.
							for (GraphUser user : users) {
								mJsonArray.put(user.getId());
								
								Contact c = new Contact();
								c.setFacebookAccountId(user.getId());
								
								ContactProfile p = new ContactProfile();
								String displayname = user.getFirstName() + " " + user.getLastName();
								p.setDisplayName(displayname);
								p.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(displayname));
								
								c.setProfile(p);
								
								mContactMap.put(user.getId(), c);
							}
		
							// With no friend ids there is nothing to look up, so the dialog closes
							// and the user goes straight to the main screen.
							if (mJsonArray.length() > 0) {
								processFacebookContacts();
							} else {
								mDialog.cancel();
								gotoMainActivity();
							}
							
						}
					});
					
					Bundle params = new Bundle();
					// Limits the Graph response to the id and name fields that the loop above
					// reads.
					params.putString("fields", "id, first_name, last_name");
					friendsRequest.setParameters(params);
					friendsRequest.executeAsync(); 
				}
			} 
		}); 
    }
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data); 
    	// The Facebook login runs in another activity, so its result must be forwarded to the
    	// active session to finish opening it.
    	Session.getActiveSession().onActivityResult(this, requestCode, 
    			resultCode, data); 
    }
    
    
	private void gotoMainActivity() {
		
		// Clears every contact's selected flag so no selection carries over past this screen.
		deselectAllContacts();
		Intent i = new Intent(this, GalreRel.class);
		startActivity(i);
		finish();
	}

	private void processFacebookContacts() {
		
		// On success, the response is imported before the dialog closes; on error, the dialog
		// closes and error code 0 also shows the internet error dialog.
		RestConsumerListener restConsumerListener = new RestConsumerListener() {
			
			@Override
			public void responseSuccess(Object obj) {
				processAndroidContactsFromFacebook(obj);
				mDialog.cancel();
			}
			
			@Override
			public void responseError(RestUtils.RestError error) {

				mDialog.cancel();
				
				if (error.getErrorCode() == 404) {
					
				} else if (error.getErrorCode() == 0) {
					DialogFactory.getInstance().showInternetErrorInformationDialog(RegistrationInviteFacebookFriendsActivity.this);
				}
			}
		};

		
		RegistrationRestConsumer restConsumer = new RegistrationRestConsumer(this, restConsumerListener);
		// Sends every collected friend id in one request, tagged with the network name "facebook".
		restConsumer.getGalreRelContacts(mJsonArray, "facebook");
	}
	

    /**
     * Expects a JSONObject with a "data" array of known users. Any parse or database exception
     * stops the import and is printed, but the cursor is still reloaded below.
     */
    private void processAndroidContactsFromFacebook(Object obj) {
        try {
            JSONObject root = (JSONObject)obj;
            JSONArray ja = root.getJSONArray("data");
            
            for (int i = 0; i < ja.length(); i++)  {
                JSONObject script = ja.getJSONObject(i);
                long user_id = script.getLong("user_id");
                Contact c = new Contact(script.getLong("pin"),
                						script.getString("ani"),
                						user_id,
                						script.getString("user_hash_id"),
                						script.getString("country"),
                						script.getString("galrerel_id"),
                						script.getString("email"),
                						script.optInt("privacy_flags"));
                
                // Ends up holding the last social network id whose name is not "googleplus"; every
                // other network name is treated as Facebook.
                String fb_id = null;
                JSONArray socialnetworks = script.optJSONArray("social_networks");
                if (socialnetworks != null && socialnetworks.length() > 0) {
                    for (int j = 0; j < socialnetworks.length(); j++) {
                        JSONObject socialnet = socialnetworks.getJSONObject(j);
                        String social_name = socialnet.getString("social_network");
                        String social_network_user_id = socialnet.getString("social_network_user_id");
                        if (social_name.equals("googleplus")) {
                            c.setgPlusAccountId(social_network_user_id);
                        } else {
                            c.setFacebookAccountId(social_network_user_id);
                            fb_id = social_network_user_id;
                        }
                    }
                }
                
                if (fb_id != null) {
                	// Removing the matched friend keeps them from also being stored as an empty
                	// contact in the loop further down.
                	mContactMap.remove(fb_id);
                }
                
                long rowid = ContactsHelper.getHelper(this).insertOrUpdateSocialNetworkContact(c);
                // A profile is written only when the contact insert returns a nonzero row id, and
                // it is keyed by the server's user_id.
                if (rowid != 0) {
                    String firstname = script.getString("first_name");
                    String lastname = script.getString("last_name");
                    String display_name = firstname + " " + lastname;
                    ContactProfile p = new ContactProfile(user_id,
                                                          firstname,
                                                          lastname,
                                                          null,
                                                          display_name,
                                                          TheRipperUtils.getAbbreviatedNameFromString(display_name),
                                                          script.optString("gender"),
                                                          script.optString("dob"),
                                                          null);
                    ContactsProfileHelper.getHelper(this).inserProfileFromSocialNetwork(p);
                }
            }
            
            // What remains are friends the server did not match; each is stored as an empty
            // contact, and its profile takes the new local row id as its user id.
            for (String s : mContactMap.keySet()) {
            	Contact c = mContactMap.get(s);
            	ContactProfile p =  c.getProfile();
            	
                long rowid = ContactsHelper.getHelper(this).insertOrUpdateSocialNetworkEmptyContact(c);
                if (rowid != 0) {
                    p.setUserId(rowid);
                    ContactsProfileHelper.getHelper(this).inserProfileFromSocialNetwork(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reloads the full, unfiltered list so that imported contacts appear, whatever the current
        // search text.
        mCursor = ContactsHelper.getHelper(this).getContactsForFacebookSubscription(null);
        
        mAdapter.changeCursor(mCursor);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Shows the sending progress dialog and, when not limited to selected contacts, first marks
     * every contact selected.
     */
    private void inviteUsers(boolean onlySelected) {
    	
		mDialog = DialogFactory.getInstance().showProgressDialog(this, getString(R.string.progress_sending_invite));
		
		if (!onlySelected) {
			selectAllContacts();
		}
		
    }

	@Override
	public void onItemChecked(long rowid, boolean checked) {
		// The button appears when the count goes from 0 to 1 and is hidden when it drops back from
		// 1 to 0; INVISIBLE keeps its layout space.
		if (checked) {
			mSelectedCounter++;
			if (mSelectedCounter == 1) {
				Button btnSelected = (Button)findViewById(R.id.btn_invite_selected);
				btnSelected.setVisibility(View.VISIBLE);
			}
		} else {
			mSelectedCounter--;
			if (mSelectedCounter == 0) {
				Button btnSelected = (Button)findViewById(R.id.btn_invite_selected);
				btnSelected.setVisibility(View.INVISIBLE);
			}
		}
		
		// Saves this row's selection so that bulk operations and the cursor see it.
		ContactsHelper.getHelper(this).updateContactSelectedState(rowid, checked);
	}
	
	private void deselectAllContacts() {
		ContactsHelper.getHelper(this).updateAllContactsSelectedState(false);
	}
	
	private void selectAllContacts() {
		ContactsHelper.getHelper(this).updateAllContactsSelectedState(true);
	}
	

}
