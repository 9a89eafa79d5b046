/*
 * Lists contacts to start a video call with, using two tab buttons that switch one sticky-header
 * list between loader 1 (GalreRel contacts, alphabetic) and loader 2 (starred favorites). Tab
 * clicks, search text, resume and a favorites result each restart the loader of the relevant tab.
 * onLoadFinished applies a result only while its tab is checked, then buildList or buildFavorites
 * shows either the list or an empty-state layout. Tapping a row looks up the contact by the row id
 * and opens an outgoing video call. Search text reaches the content provider as selection
 * arguments.
 */
package com.galrerel.geeveeapp.ui.videocall;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.call.CallActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactAddFavoriteListActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.videocall.adapter.VideoCallCursorAdapter;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Just a list of friends to call with video to
 */
public class VideoCallActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Two loaders feed the one list. Id 1 loads GalreRel contacts in alphabetical order, and id 2
     * loads starred favorites.
     */
    public static final String CONTACT_ID = "CONTACT_ID";

    private StickyListHeadersListView mList;
    private VideoCallCursorAdapter mAdapter;
    private MenuItem searchItem;
    private SearchView searchView;

    private LinearLayout noFriendsLayout;
    private LinearLayout noFavoritesFriendsLayout;
    private TextView addToFavoritesTxt;
    private Button addFriendsToFavorites;

    private RadioButton favorites;
    private RadioButton galrerel;

    /**
     * Request code for the add-favorites screen. That screen reports a change by setting the
     * RESULT_CODE_FAVORITES extra to true.
     */
    private static final int REQUEST_CODE_FAVORITES = 110;
    public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";

    private LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.videocall_new_videocall);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.header_galrerel_logo);

        // The layout must be set before any of the findViewById lookups below.
        setContentView(R.layout.layout_videocall_main);

        addToFavoritesTxt = (TextView) findViewById(R.id.friends_add_to_favorites_text);
        addFriendsToFavorites = (Button) findViewById(R.id.friends_add_friends_to_favorites_btn);
        noFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_friends_layout);
        noFavoritesFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_favorites_friends_layout);

        linearLayout = (LinearLayout) findViewById(R.id.linearlayout01);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VideoCallActivity.this, VideoConferenceActivity.class));
            }
        });

        mList = (StickyListHeadersListView)findViewById(R.id.videocall_listview);
        mList.setDivider(null);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The id is the row id from the adapter cursor, used here as the contact id. The
                // contact's user id is passed as the number to call.
                Contact contact = ContactsHelper.getHelper(VideoCallActivity.this).getContactById(id);

                Intent intent = new Intent(VideoCallActivity.this, VoipActivity_v2.class);
                intent.putExtra("voip_number", String.valueOf(contact.getUserId()));
                intent.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
                intent.putExtra("call_type", VoipActivity_v2.CallType.video);
                startActivity(intent);
            }
        });

        // Starts with no cursor, so the list is empty until a loader delivers.
        mAdapter = new VideoCallCursorAdapter(this, null, 0);

        // Init the tabs
        galrerel = (RadioButton) findViewById(R.id.btn_videocall_tab_galrerel);
        galrerel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the favorites views before reloading the GalreRel list, because buildList
                // does not hide them.
                hideFavorites();
                hideNoFriends();
                hideGalreRelList();
                getSupportLoaderManager().restartLoader(1, null, VideoCallActivity.this);
            }
        });

        favorites = (RadioButton) findViewById(R.id.btn_videocall_tab_favorites);
        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting with null args drops any search filter for the favorites list.
                getSupportLoaderManager().restartLoader(2, null, VideoCallActivity.this);
            }
        });

        mList.setAdapter(mAdapter);

        // The GalreRel loader starts first. Its result is shown only if the GalreRel tab is
        // checked when the result arrives.
        getSupportLoaderManager().initLoader(1, null, this);

        hideFavorites();
        hideNoFriends();
        hideGalreRelList();

        // The button and the text both open the same add-favorites screen for a result.
        addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoCallActivity.this, ContactAddFavoriteListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FAVORITES);
            }
        });
        addToFavoritesTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoCallActivity.this, ContactAddFavoriteListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FAVORITES);
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_contacts_menu_videocall, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text becomes null, and that null is still stored under "text".
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                final Bundle args = new Bundle();
                args.putString("text", newFilter);

                // If neither tab is checked, no loader is restarted.
                if(galrerel.isChecked())
                    getSupportLoaderManager().restartLoader(1, args, VideoCallActivity.this);
                else if(favorites.isChecked())
                    getSupportLoaderManager().restartLoader(2, args, VideoCallActivity.this);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftKeyboard(VideoCallActivity.this);
                // Returning false lets SearchView carry out its default submit handling after the
                // keyboard is hidden.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(searchView != null){
                    // Clearing the query fires onQueryTextChange with empty text, which reloads
                    // the checked tab without a filter.
                    searchView.setQuery(null, false);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        // Dialpad
        MenuItem mDialpadItem = menu.findItem(R.id.action_dialpad);
        // Hidden on this screen. If made visible, it opens the dial pad and closes this screen.
        mDialpadItem.setVisible(false);
        mDialpadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(VideoCallActivity.this, DialPadActivity.class));
                finish();
                return true;
            }
        });

        // Call
        MenuItem mCallItem = menu.findItem(R.id.action_call);
        // Hidden on this screen. If made visible, it opens the call screen and closes this one.
        mCallItem.setVisible(false);
        mCallItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(VideoCallActivity.this, CallActivity.class));
                finish();
                return true;
            }
        });

        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation always returns to GalreRel, whatever screen opened this one.
        return new Intent(this, GalreRel.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // searchItem is null until the options menu has been created, hence the check. Collapsing
        // it also clears any query.
        if(searchItem != null)
            MenuItemCompat.collapseActionView(searchItem);

        // Reloads the checked tab without a filter, so changes made on other screens appear on
        // return.
        if(favorites.isChecked())
            getSupportLoaderManager().restartLoader(2, null, VideoCallActivity.this);
        else if(galrerel.isChecked())
            getSupportLoaderManager().restartLoader(1, null, VideoCallActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the favorites request is handled, and the favorites list is reloaded only when the
        // extra is true. The result code itself is not checked.
        if(requestCode == REQUEST_CODE_FAVORITES && data != null) {
            if(data.hasExtra(RESULT_CODE_FAVORITES)) {
                if(data.getBooleanExtra(RESULT_CODE_FAVORITES, false)) {
                    getSupportLoaderManager().restartLoader(2, null, VideoCallActivity.this);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The search text, when present, becomes the only selection argument. The selection itself
        // is null, so the provider path decides how the text is applied.
        String[] termSearch = null;

        if(args != null && args.containsKey("text")) {
            termSearch = new String[] { args.getString("text") };
        }

        // Any id other than 2 loads the alphabetic GalreRel list.
        if(id == 2) {
            return new CursorLoader(
                    this,
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS, "contactsstarred"),
                    null,
                    null,
                    termSearch,
                    null);
        } else {
            return new CursorLoader(
                    this,
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS, "contactsgeeveealphabetic"),
                    null,
                    null,
                    termSearch,
                    null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The old cursor is dropped only for a result of the checked tab; a result for the other
        // tab is ignored. The loader, not the adapter, owns the cursors.
        if(loader.getId() == 1 && galrerel.isChecked()) {
            // Clears the old rows first. An empty result does not swap in a new cursor, so without
            // this the previous rows would remain.
            mAdapter.swapCursor(null);
            buildList(data);
        } else if(loader.getId() == 2 && favorites.isChecked()) {
            mAdapter.swapCursor(null);
            buildFavorites(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference because the loader is about to close its cursor.
        mAdapter.swapCursor(null);
    }

    private void buildList(final Cursor cursor) {
        // The add-to-favorites text belongs to the favorites tab and is hidden here.
        addToFavoritesTxt.setVisibility(View.GONE);

        // A null or empty cursor replaces the list with the no-friends layout.
        if(cursor == null || cursor.getCount() == 0){
            showNoFriends();
        } else {
            hideNoFriends();
            mAdapter.swapCursor(cursor);
            showGalreRelList();
        }
    }

    private void hideFavorites() {
        noFavoritesFriendsLayout.setVisibility(View.GONE);
        addToFavoritesTxt.setVisibility(View.GONE);
    }

    /**
     * With no favorites, both the list and the add text are hidden and the no-favorites layout is
     * shown. Otherwise the list and the add text are shown.
     */
    private void buildFavorites(final Cursor cursor) {
        hideNoFriends();
        hideGalreRelList();

        if(cursor == null || cursor.getCount() == 0) {
            noFavoritesFriendsLayout.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            addToFavoritesTxt.setVisibility(View.GONE);
        } else {
            noFavoritesFriendsLayout.setVisibility(View.GONE);
            mAdapter.swapCursor(cursor);
            addToFavoritesTxt.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the list visible as well as hiding the no-friends layout.
     */
    private void hideNoFriends() {
        mList.setVisibility(View.VISIBLE);
        noFriendsLayout.setVisibility(View.GONE);
    }

    private void showNoFriends() {
        mList.setVisibility(View.GONE);
        noFriendsLayout.setVisibility(View.VISIBLE);
    }

    private void showGalreRelList() {
        mList.setVisibility(View.VISIBLE);
    }

    private void hideGalreRelList() {
        mList.setVisibility(View.VISIBLE);
    }
}
