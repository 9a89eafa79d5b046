/*
 * Loads the signed-in user's Facebook friends and asks the app's server which of them are
 * registered. It stores them in the local contacts database and lists the ones ready for
 * subscription. onStart opens a Facebook session; once it is open, a Graph friends request fills
 * mJsonArray with friend IDs and mContactMap with one Contact per ID. processFacebookContacts
 * sends the IDs to the server, and processAndroidContactsFromFacebook stores the reply and the
 * unmatched friends, then rebuilds the list from the database. The progress dialog in mDialog is
 * shown when the session opens and is cancelled by whichever branch ends the chain.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriendsFacebookListActivity extends BaseInviteFriendActivity {

    private TextView nofriends_text;
    private TextView find_friends_invite_top_text;
    private Button inviteBtn;
    private Button inviteAll;
    private ListView list;
    private View findFriend;
    private View noFindFriend;

    private FriendsAddSuscriptionAdapter adapter;

    private ArrayList<FriendInfo> friends;

    private int viewType;
    private Dialog mDialog;
    /**
     * Facebook IDs of the friends returned by the Graph request, sent to the server as one array;
     * it is created by findFacebookGalrerel during onCreate and only appended to afterwards.
     */
    private JSONArray mJsonArray;
    /**
     * Contacts built from the Graph reply, keyed by Facebook ID. Entries the server recognises are
     * removed, so what remains are friends without a server match, which are stored as empty
     * contacts.
     */
    private final ConcurrentHashMap<String, Contact> mContactMap = new ConcurrentHashMap<String, Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_find_friends_list_activity);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nofriends_text = (TextView) findViewById(R.id.find_friends_no_friends_text);
        inviteBtn = (Button) findViewById(R.id.find_friends_invite_btn);
        inviteAll = (Button) findViewById(R.id.find_friends_invite_all_btn);
        list = (ListView) findViewById(R.id.find_friends_invite_list);
        findFriend = findViewById(R.id.find_friends_invite_layout);
        noFindFriend = findViewById(R.id.find_friends_no_invite_layout);
        find_friends_invite_top_text = (TextView) findViewById(R.id.find_friends_invite_top_text);

        // Starts in the empty state; the list layout is shown only once at least one friend has
        // been read back from the database.
        findFriend.setVisibility(View.GONE);
        noFindFriend.setVisibility(View.VISIBLE);

        friends = new ArrayList<FriendInfo>();

        adapter = new FriendsAddSuscriptionAdapter(this, R.layout.layout_invite_friends_item_request);
        list.setAdapter(adapter);
        // Passing this means item clicks are delivered to this activity, so it or its base class
        // must implement the click listener.
        list.setOnItemClickListener(this);

        buildView(viewType);

        // inviteAll does nothing while mRosterAdapter is null, so the invite-all button has no
        // effect until a roster adapter exists.
        createRosterAdapter();

        inviteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAll();
            }
        });

        inviteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the general invite screen and finishes this one, so Back does not return
                // here.
                Intent intent = new Intent(FindFriendsFacebookListActivity.this, InviteFriendsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void buildView(int viewType) {
        findFacebookGalrerel();
    }

    /**
     * Resets the collected IDs and the friend list and shows the Facebook empty state and button
     * text; it runs once from onCreate, before onStart starts loading.
     */
    private void findFacebookGalrerel() {
        mJsonArray = new JSONArray();
        getSupportActionBar().setTitle(getString(R.string.find_friends_list_title_facebook));
        friends.clear();

        nofriends_text.setText(R.string.find_friends_list_no_friends_facebook);
        inviteBtn.setText(R.string.find_friends_list_invite_btn_facebook);

        findFriend.setVisibility(View.GONE);
        noFindFriend.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onStart() {
        // Login runs on every start, so coming back to the activity repeats the Facebook request
        // and the server lookup.
        startFacebookLogin();
        super.onStart();
    }

    private void startFacebookLogin() {
        // With allowLoginUI true, the SDK may show its login screen when no cached session exists.
        // The callback can run more than once as the session changes state.
        Session.openActiveSession(this, true, null, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState sessionState, Exception e) {
                // Any session error closes the screen.
                if (e != null) {
                    finish();
                }
                else if (session.isOpened()) {
                    mDialog = DialogFactory.getInstance().showProgressDialog(FindFriendsFacebookListActivity.this,
                            getString(R.string.progress_loading_contacts));
                    Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> graphUsers, Response response) {
                            Contact contact;
                            // graphUsers is null when the request fails; then no IDs are added,
                            // and the length check below cancels the dialog.
                            if (graphUsers != null) {
                                for (GraphUser graphUser : graphUsers) {
                                    mJsonArray.put(graphUser.getId());
                                    contact = new Contact();
                                    contact.setFacebookAccountId(graphUser.getId());
                                    ContactProfile profile = new ContactProfile();
                                    // The display name is first and last name joined by one space;
                                    // for example, Ana and Ruiz give "Ana Ruiz".
                                    String display_name = graphUser.getFirstName() + " " + graphUser.getLastName();
                                    profile.setDisplayName(display_name);

                                    profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(display_name));

                                    contact.setProfile(profile);

                                    mContactMap.put(graphUser.getId(), contact);
                                }
                            }
                            // The server is asked only when there is at least one ID. Otherwise
                            // this is the last step and the dialog has to be closed here.
                            if (mJsonArray.length() > 0) {
                                processFacebookContacts();
                            }
                            else {
                                mDialog.cancel();
                            }
                        }

                    });
                    Bundle params = new Bundle();
                    // Limits the Graph reply to the three fields read in the callback.
                    params.putString("fields", "id, first_name, last_name");
                    friendsRequest.setParameters(params);
                    friendsRequest.executeAsync();
                }
                else if (mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });
    }

    private void inviteAll() {
        // Nothing to do when no friends are listed or there is no roster adapter.
        if (friends == null || friends.size() <= 0 || mRosterAdapter == null) return;

        final Dialog progressDialog = DialogFactory.getInstance().showProgressDialog(this, null);

        // Subscriptions run off the main thread, one per listed friend, each sending the user's
        // own display name. The dialog is dismissed back on the UI thread because views may only
        // be touched there.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (FriendInfo f : friends) {
                    mRosterAdapter.subscribe(f.getUser_id(),
                                             AccountHelper.getHelper(FindFriendsFacebookListActivity.this).getMyDisplayName());
                }
                FindFriendsFacebookListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login started by openActiveSession returns here, and it has to be passed to
        // the active session for the status callback to fire.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private void processFacebookContacts() {

        // On success the reply is stored and the list rebuilt before the dialog closes. Errors
        // only close the dialog: 404 and other codes are silent, and only code 0 shows the
        // internet error dialog.
        RegistrationRestConsumer consumer = new RegistrationRestConsumer(this, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object responseBody) {
                processAndroidContactsFromFacebook(responseBody);
                mDialog.cancel();
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                mDialog.cancel();
                if (e.getErrorCode() != 404) {
                    if (e.getErrorCode() == 0) {
                        DialogFactory.getInstance().showInternetErrorInformationDialog(FindFriendsFacebookListActivity.this);

                    }
                }
            }
        });
        // Sends every collected Facebook ID in one call, tagged with the network name "facebook".
        consumer.getGalreRelContacts(mJsonArray, "facebook");
    }

    private void processAndroidContactsFromFacebook(Object responseBody) {
        try {
            // The reply must be a JSONObject holding a data array; any other shape throws, skips
            // the rest of this block, and still lets the list rebuild below run.
            JSONArray data = ((JSONObject) responseBody).getJSONArray("data");
            int size = data.length();
            for (int index = 0; index < size; index++) {
                JSONObject object = data.getJSONObject(index);
                // Throws a JSONException when user_id is missing or not numeric, which ends the
                // loop at that entry.
                object.getLong("user_id");
                Contact c = ChatUtils.parseToContact(object);
                String fb_id = c.getFacebookAccountId();
                if (fb_id != null) {
                    // A friend the server returned is dropped from the map, so the second pass
                    // does not also store it as an empty contact.
                    mContactMap.remove(fb_id);
                }
                // A nonzero result means the contact row was written, and only then is its profile
                // stored.
                long user_id = ContactsHelper.getHelper(this).insertOrUpdateSocialNetworkContact(c);
                if (user_id != 0) {
                    ContactProfile profile = c.getProfile();
                    ContactsProfileHelper.getHelper(this).inserProfileFromSocialNetwork(profile);
                }
            }

            // Example: with friends A, B and C and a reply containing only B, B was stored by the
            // loop above, and A and C are stored here as empty contacts.
            for (Object o : mContactMap.keySet()) {
                String key = (String) o;
                Contact c = mContactMap.get(key);
                ContactProfile p = c.getProfile();
                long user_id = ContactsHelper.getHelper(this).insertOrUpdateSocialNetworkEmptyContact(c);
                if (user_id != 0) {
                    // The profile is linked to the new local row before it is stored.
                    p.setUserId(user_id);
                    ContactsProfileHelper.getHelper(this).inserProfileFromSocialNetwork(p);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The list comes from the local database rather than the reply, so contacts stored earlier
        // also appear. The friends list and adapter are cleared before adding.
        friends.clear();
        adapter.clear();
        // With a null argument, this reads every contact stored for Facebook subscription, not
        // only those in this reply.
        Cursor cursor = ContactsHelper.getHelper(this).getContactsForFacebookSubscription(null);
        FriendInfo f;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                f = new FriendInfo();
                f.setFirst_name(cursor.getString(cursor.getColumnIndex("display_name")));
                // The numeric local user_id becomes the string that inviteAll later passes to
                // subscribe.
                String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("user_id")));
                f.setUser_id(id);

                friends.add(f);
            } while (cursor.moveToNext());
        }

        if (friends.size() > 0) {
            // The header text is formatted with the number of listed friends, e.g. 4 for four
            // rows.
            find_friends_invite_top_text.setText(getString(R.string.find_friends_top_text_facebook,
                                                           Integer.valueOf(friends.size())));
            for (FriendInfo p : friends) {
                adapter.add(p);
            }
            adapter.notifyDataSetChanged();
            findFriend.setVisibility(View.VISIBLE);
            noFindFriend.setVisibility(View.GONE);
        }
        else {
            // No stored contacts, so the Facebook empty state is shown again.
            nofriends_text.setText(R.string.find_friends_list_no_friends_facebook);
            inviteBtn.setText(R.string.find_friends_list_invite_btn_facebook);
            findFriend.setVisibility(View.GONE);
            noFindFriend.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
