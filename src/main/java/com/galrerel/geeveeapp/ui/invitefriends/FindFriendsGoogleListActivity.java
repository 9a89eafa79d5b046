/*
 * Loads the people visible to the user on Google+ and asks the app's server which of them are
 * registered. It stores them in the local contacts database and lists the ones ready for
 * subscription. onCreate builds a GoogleApiClient through findGmailGalrerel. onStart connects it
 * and shows the progress dialog; onConnected starts loading people, and onResult collects their
 * IDs into mJsonArray and one Contact per ID into mContactMap. processGplusContacts sends the IDs
 * to the server, and processAndroidContactsFromGPlus stores the reply and rebuilds the list from
 * the database. A connection failure that has a resolution goes through startResolutionForResult
 * and returns through onActivityResult, which reconnects on success or otherwise finishes the
 * screen.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriendsGoogleListActivity extends BaseInviteFriendActivity implements GoogleApiClient.ConnectionCallbacks,
                                                                                      GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {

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

    /**
     * Request code for the resolution started in onConnectionFailed; its result is routed to
     * handleResult.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private GoogleApiClient googlePlusClient;
    /**
     * Like REQUEST_CODE_RESOLVE_ERR, this code and REQUEST_CODE_SIGN_IN are passed to handleResult
     * by onActivityResult.
     */
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private Dialog mDialog;
    /**
     * Google+ person IDs gathered in onResult and sent to the server in one call. It is created
     * once in findGmailGalrerel and only appended to afterwards.
     */
    private JSONArray mJsonArray;
    /**
     * Contacts built from the loaded people, keyed by Google+ person ID, each holding the display
     * name and its abbreviation.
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

        findFriend.setVisibility(View.GONE);
        noFindFriend.setVisibility(View.VISIBLE);

        // The list starts empty, so inviteAll does nothing until people have been loaded and read
        // back from the database.
        friends = new ArrayList<FriendInfo>();

        adapter = new FriendsAddSuscriptionAdapter(this, R.layout.layout_invite_friends_item_request);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        buildView(viewType);

        // inviteAll returns without acting while mRosterAdapter is null.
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
                Intent intent = new Intent(FindFriendsGoogleListActivity.this, InviteFriendsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void buildView(int viewType) {

        findGmailGalrerel();
    }

    private void findGmailGalrerel() {
        mJsonArray = new JSONArray();
        // Built with the application context and this activity as both connection and failure
        // listener, requesting the Plus login and profile scopes. onStart connects only when the
        // client exists, so it has to be built here during onCreate.
        googlePlusClient = new GoogleApiClient.Builder(getApplicationContext(), this, this).
                                                                                            addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).build();

        getSupportActionBar().setTitle(getString(R.string.find_friends_list_title_gmail));

        nofriends_text.setText(R.string.find_friends_list_no_friends_google);
        inviteBtn.setText(R.string.find_friends_list_invite_btn_google);
        findFriend.setVisibility(View.GONE);
        noFindFriend.setVisibility(View.VISIBLE);
        // The friend list starts empty and is refilled only from the database after the server
        // lookup.
        friends.clear();
    }

    private void inviteAll() {
        if (friends == null || friends.size() <= 0 || mRosterAdapter == null) return;

        // The progress dialog stays up until every subscription has been sent.
        final Dialog progressDialog = DialogFactory.getInstance().showProgressDialog(this, null);

        // Subscriptions run off the main thread, one per listed friend, each sending the user's
        // own display name. The dialog is dismissed back on the UI thread because views may only
        // be touched there.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (FriendInfo f : friends) {
                    mRosterAdapter.subscribe(f.getUser_id(),
                                             AccountHelper.getHelper(FindFriendsGoogleListActivity.this).getMyDisplayName());
                }
                FindFriendsGoogleListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Connecting leads to onConnected or onConnectionFailed. The dialog is shown on every
        // start, including the return from a resolution screen.
        if (googlePlusClient != null) {
            googlePlusClient.connect();
            mDialog = DialogFactory.getInstance().showProgressDialog(this,
                                                                     getString(R.string.progress_loading_contacts));
            mDialog.show();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {

        // Pairs with connect in onStart; the next start connects again and reloads people.
        googlePlusClient.disconnect();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // All three request codes are handled alike, and any other code is ignored.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                handleResult(responseCode);
                break;

            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
                handleResult(responseCode);
                break;

            case REQUEST_CODE_RESOLVE_ERR:
                handleResult(responseCode);
                break;
        }

    }

    private void handleResult(int responseCode) {

        // On success, reconnect unless a connection is already under way; any other result, such
        // as a cancelled sign-in, closes the screen.
        if (responseCode == Activity.RESULT_OK) {
            if (!googlePlusClient.isConnecting() && !googlePlusClient.isConnected()) {
                googlePlusClient.connect();
            }
        }
        else {

            finish();
        }
    }

    private void processGplusContacts() {

        // On success the reply is stored and the list rebuilt before the dialog closes. Errors
        // only close the dialog: 404 and other codes are silent, and only code 0 shows the
        // internet error dialog.
        RegistrationRestConsumer consumer = new RegistrationRestConsumer(this, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object responseBody) {
                processAndroidContactsFromGPlus(responseBody);
                mDialog.cancel();
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                mDialog.cancel();
                if (e.getErrorCode() != 404) {
                    if (e.getErrorCode() == 0) {
                        DialogFactory.getInstance().showInternetErrorInformationDialog(FindFriendsGoogleListActivity.this);
                    }
                }
            }
        });

        // Sends every collected Google+ ID in one call, tagged with the network name "googleplus".
        consumer.getGalreRelContacts(mJsonArray, "googleplus");
    }

    private void processAndroidContactsFromGPlus(Object responseBody) {
        try {
            // The reply must be a JSONObject holding a data array; any other shape throws, skips
            // the rest of this block, and still lets the list rebuild below run.
            JSONArray data = ((JSONObject) responseBody).getJSONArray("data");
            int size = data.length();
            for (int index = 0; index < size; index++) {
                JSONObject object = data.getJSONObject(index);
                // Throws a JSONException when user_id is missing or not numeric, which ends the
                // loop at that entry; the variable is later reused for the local row id.
                long user_id = object.getLong("user_id");
                Contact c = ChatUtils.parseToContact(object);
                String gplus_id = c.getgPlusAccountId();
                if (gplus_id != null) {
                    mContactMap.remove(user_id);
                }
                // A nonzero local id means the contact row was written, and only then is its
                // profile stored.
                user_id = ContactsHelper.getHelper(this).insertOrUpdateSocialNetworkContact(c);
                if (user_id != 0) {
                    ContactProfile profile = c.getProfile();
                    ContactsProfileHelper.getHelper(this).inserProfileFromSocialNetwork(profile);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The list comes from the local database, so contacts stored earlier also appear. The
        // friends list and adapter are cleared before adding.
        friends.clear();
        adapter.clear();
        // With a null argument, this reads every contact stored for Google+ subscription, not only
        // those in this reply.
        Cursor cursor = ContactsHelper.getHelper(this).getContactsForGPlusSubscription(null);
        FriendInfo f;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                f = new FriendInfo();
                f.setFirst_name(cursor.getString(cursor.getColumnIndex("display_name")));
                // The numeric local user_id becomes the string that inviteAll later passes to
                // subscribe.
                String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("user_id")));
                String small = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
                // Pictures is an inner class of FriendInfo, so it is created through the instance
                // with f.new and carries the small photo URI for the row.
                FriendInfo.Pictures pictures = f.new Pictures();
                pictures.setSmall(small);
                f.setPictures(pictures);
                f.setUser_id(id);

                friends.add(f);

            } while (cursor.moveToNext());

        }

        if (friends.size() > 0) {
            // The header text is formatted with the number of listed people, e.g. 3 for three
            // rows.
            find_friends_invite_top_text.setText(getString(R.string.find_friends_top_text_google,
                                                           Integer.valueOf(friends.size())));
            for (FriendInfo p : friends) {
                adapter.add(p);
            }
            adapter.notifyDataSetChanged();
            findFriend.setVisibility(View.VISIBLE);
            noFindFriend.setVisibility(View.GONE);
        }
        else {
            // No stored contacts, so the Google empty state is shown again.
            nofriends_text.setText(R.string.find_friends_list_no_friends_google);
            inviteBtn.setText(R.string.find_friends_list_invite_btn_google);
            findFriend.setVisibility(View.GONE);
            noFindFriend.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The dialog closes first; without a resolution nothing further starts and the screen
        // stays in its empty state.
        mDialog.cancel();
        if (result.hasResolution()) {
            try {
                // The resolution's outcome returns to onActivityResult with
                // REQUEST_CODE_RESOLVE_ERR, and handleResult then reconnects or finishes.
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            }
            catch (IntentSender.SendIntentException e) {
                // When the resolution intent cannot be sent, the code simply tries to connect
                // again.
                googlePlusClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Loads the first page of visible people, with order-by value 0 and no page token. The
        // result arrives in onResult because this activity is the callback.
        PendingResult<People.LoadPeopleResult> mPeopleResult = Plus.PeopleApi.loadVisible(googlePlusClient, 0,
                                                                                          null);
        mPeopleResult.setResultCallback(this);
        // Records in the app preferences that Google+ is connected.
        Settings.getAppPrefs().setGooglePlusConnected(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The dialog is shown only in onStart, so a reload after a suspension runs without it.
        mDialog.cancel();
        googlePlusClient.connect();
    }

    @Override
    public void onResult(People.LoadPeopleResult loadPeopleResult) {
        PersonBuffer people = null;
        try {
            // A failed status is only logged; control still reaches the finally block, which
            // decides whether to call the server.
            if (loadPeopleResult.getStatus().isSuccess()) {
                people = loadPeopleResult.getPersonBuffer();
                Logger.d("GoogleApiClient", "" + people.getCount());
                for (Person person : people) {
                    // Each person's ID goes into the server request and also keys a Contact that
                    // holds the display name and its abbreviation.
                    mJsonArray.put(person.getId());
                    if (person.hasCurrentLocation())
                        Logger.d(person.getCurrentLocation());
                    if (person.hasDisplayName())
                        Logger.d(person.getDisplayName());
                    Logger.d(person.getId());

                    Contact contact = new Contact();
                    contact.setgPlusAccountId(person.getId());

                    ContactProfile profile = new ContactProfile();
                    profile.setDisplayName(person.getDisplayName());

                    profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(person.getDisplayName()));

                    contact.setProfile(profile);

                    mContactMap.put(person.getId(), contact);

                }
            }
            else {
                Logger.e("GoogleApiClient", loadPeopleResult.getStatus().toString());
            }
        }
        finally {
            if (people != null) {
                // The PersonBuffer holds loaded data that has to be released with close once
                // iteration ends, even when the loop throws.
                people.close();
            }
            // Since mJsonArray lives as long as this activity, this counts IDs from every load so
            // far, not only this one. With none, the dialog is closed here as the last step.
            if (mJsonArray.length() > 0) {
                processGplusContacts();
            }
            else {
                mDialog.cancel();
            }
        }

    }
}
