/*
 * Hub screen for inviting friends: three entries open the SMS, email and Google-contacts invite
 * screens, and a list loaded from the provider path "contactsaddressbookinvitelist" shows
 * address-book contacts. Tapping a listed contact sends a friend request through friendRequestSent
 * from the base class. The FROM_SIGN_UP extra decides whether leaving by up or back also opens the
 * GalreRel main screen.
 */
package com.galrerel.geeveeapp.ui.addfriends;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.invitefriends.BaseInviteFriendActivity;
import com.galrerel.geeveeapp.ui.invitefriends.FindFriendsGoogleListActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;

public class AddFriendsInviteMainActivity extends BaseInviteFriendActivity implements AdapterGalreRelContact.RequestCallback, LoaderManager.LoaderCallbacks<Cursor> {

    private TextView invite_friends_by_sms;
    private TextView invite_friends_by_email;
    private TextView invite_friends_gmail_contacts;
    private TextView invite_friends_list_title;
    private ListView mList;
    private AdapterGalreRelContact mAdapter;

    /**
     * When true, leaving by up or back also starts the GalreRel main screen.
     */
    private boolean fromSignUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_friends_invite_main_activity);
        getSupportActionBar().setTitle(getString(R.string.invite_friend_invite_friends));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mList = (ListView) findViewById(R.id.contacts_list_listview);
        // The adapter starts empty; onLoadFinished supplies the cursor.
        mAdapter = new AdapterGalreRelContact(this, null, 0, this);
        mList.setAdapter(mAdapter);

        invite_friends_by_sms = (TextView) findViewById(R.id.invite_friends_by_sms);
        invite_friends_by_email = (TextView) findViewById(R.id.invite_friends_by_email);
        invite_friends_gmail_contacts = (TextView) findViewById(R.id.invite_friends_gmail_contacts);
      invite_friends_list_title = (TextView) findViewById(R.id.invite_friends_list_title);
      // The title stays hidden until a non-empty cursor arrives.
      invite_friends_list_title.setVisibility(View.GONE);

        invite_friends_by_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddFriendsInviteMainActivity.this, AddFriendsInviteBySmsActivity.class));
            }
        });

        invite_friends_by_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (AddFriendsInviteMainActivity.this, AddFriendsInviteByMailActivity.class);
                // The email screen is always told it was not opened from sign-up, even when this
                // screen was.
                intent.putExtra("FROM_SIGN_UP", false);
                startActivity(intent);
            }
        });

        invite_friends_gmail_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (AddFriendsInviteMainActivity.this, FindFriendsGoogleListActivity.class);
                startActivity(intent);
            }
        });

        createRosterAdapter();

        // Loaded once with no args, so termSearch stays null; nothing here restarts the loader
        // with a search bundle.
        getSupportLoaderManager().initLoader(0, null, this);

        // Without the extra, fromSignUp keeps its default of false.
        if(getIntent() != null && getIntent().hasExtra("FROM_SIGN_UP")){
            fromSignUp = getIntent().getBooleanExtra("FROM_SIGN_UP", false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(fromSignUp){
                    // The main screen is started before finish, so leaving this screen lands on it
                    // instead of the previous screen.
                    gotoGalreRel();
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] termSearch = null;
        if(args != null) {
            if (args.size() == 1) {
                termSearch = new String[]{args.getString("text")};
            }
        }
        return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsaddressbookinvitelist"),
                null, null, termSearch, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // Once shown, the title is not hidden again, even if a later cursor is empty.
      if (data != null && data.getCount() > 0 && invite_friends_list_title != null){
        invite_friends_list_title.setVisibility(View.VISIBLE);
      }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

  @Override
  public void onItemClicked(long contactId, String callFrom, boolean isChecked) {
        // isChecked is ignored, so every click sends a request.
        friendRequestSent(contactId, callFrom);
  }

  private void gotoGalreRel() { startActivity(new Intent(this, GalreRel.class)); }

  @Override
  public void onBackPressed() {
    // Same routing as the up button: after sign-up, back also opens the main screen before the
    // default back handling.
    if(fromSignUp){
      gotoGalreRel();
    }
    super.onBackPressed();
  }
}
