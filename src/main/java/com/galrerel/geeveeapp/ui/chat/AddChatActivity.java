/*
 * Lets the user pick a contact and opens a one-to-one chat with them, creating the chat first when
 * none exists. Two radio tabs each restart a cursor loader against the contacts provider: loader 0
 * queries the "contactsmessage" path and loader 1 the "contactsmessagestarred" path, with the
 * bundle's string values passed as selection arguments. onLoadFinished sends each result to
 * buildList or buildFavorites only while that loader's tab is still checked. Those methods swap
 * the adapter's cursor and toggle the list and empty-state views. Search text, a result from the
 * favorites picker and every onResume restart the loader of the checked tab.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.content.ContentValues;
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
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactAddFavoriteListActivity;
import com.galrerel.geeveeapp.ui.groupchat.GroupChatActivity;
import com.galrerel.geeveeapp.ui.groupchat.adapter.ChatCursorAdapter;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Screen for picking a contact to chat with. It has two tabs: all GalreRel contacts (loader 0) and
 * favorites (loader 1). Each tab's list, and the views shown when it is empty, are switched as
 * results arrive.
 */
public class AddChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
    // UI REFERENCES
    private TextView addToFavoritesTxt;
    private Button inviteFriendsButton;
    private Button addFriendsToFavorites;
    private LinearLayout noFriendsLayout;
    private LinearLayout noFavoritesFriendsLayout;
    private StickyListHeadersListView mList;
    private RadioButton galrerel;
    private RadioButton favorites;
    private ChatCursorAdapter mAdapter;
    private LinearLayout linearLayout;
    public static final String CONTACT_ID = "CONTACT_ID";
    /**
     * Request code for the favorites picker; onActivityResult reloads the favorites tab only for
     * this code.
     */
    private static final int REQUEST_CODE_FAVORITES = 110;
    /**
     * Boolean extra read from the favorites picker's result; true means favorites changed and
     * loader 1 is restarted.
     */
    public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";
    private MenuItem searchItem;
    private SearchView searchView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.chat_new_chat);
        actionBar.setIcon(R.drawable.header_galrerel_logo);
        setContentView(R.layout.layout_chat_main);
        
        // INITIALIZE UI
        addToFavoritesTxt = (TextView) findViewById(R.id.friends_add_to_favorites_text);
        inviteFriendsButton = (Button) findViewById(R.id.friends_invite_friends_btn);
        addFriendsToFavorites = (Button) findViewById(R.id.friends_add_friends_to_favorites_btn);
        noFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_friends_layout);
        noFavoritesFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_favorites_friends_layout);
        linearLayout = (LinearLayout) findViewById(R.id.linearlayout01);
        
        // Tapping this layout opens the group chat screen instead of picking a single contact.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddChatActivity.this, GroupChatActivity.class);
                startActivity(intent);
                
            }
        });
        
        mList = (StickyListHeadersListView) findViewById(R.id.chat_listview);
        mList.setDivider(null);
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row id from the adapter's cursor, which addChatOrGoToChat uses to
                // look the contact up.
                addChatOrGoToChat(id);
            }
            
        });
        mAdapter = new ChatCursorAdapter(this);
        mList.setAdapter(mAdapter);
        
        // LOAD GALREREL CONTACTS
        Bundle bund = new Bundle();
        // Only the "favorites" key is set, so onCreateLoader builds a one-argument selection for
        // the GalreRel tab.
        bund.putString("favorites", "false");
        // initLoader reuses an existing loader 0 and its last result, for example after a
        // configuration change, instead of querying again.
        getSupportLoaderManager().initLoader(0, bund, AddChatActivity.this);
        
        galrerel = (RadioButton) findViewById(R.id.btn_chat_tab_galrerel);
        galrerel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Bundle bund = new Bundle();
                bund.putString("favorites", "false");
                // restartLoader drops any previous loader 0, so the query runs again with the new
                // bundle.
                getSupportLoaderManager().restartLoader(0, bund, AddChatActivity.this);
            }
        });
        
        favorites = (RadioButton) findViewById(R.id.btn_chat_tab_favorites);
        favorites.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Bundle bund = new Bundle();
                bund.putString("favorites", "true");
                // Favorites use loader id 1, and onLoadFinished applies its result only while this
                // tab is checked.
                getSupportLoaderManager().restartLoader(1, bund, AddChatActivity.this);
            }
        });
        
        // The empty-state views start hidden and the list visible until the first load result
        // arrives.
        hideFavorites();
        hideNoFriends();
        hideGalreRelList();
        
        // Both this button and the text below open the favorites picker with
        // REQUEST_CODE_FAVORITES, so onActivityResult can reload the favorites tab.
        addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddChatActivity.this, ContactAddFavoriteListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FAVORITES);
            }
            
        });
        
        addToFavoritesTxt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddChatActivity.this, ContactAddFavoriteListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FAVORITES);
            }
            
        });
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftKeyboard(AddChatActivity.this);
                
                return false;
                
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query becomes null, so the bundle still holds two keys and
                // onCreateLoader passes a null second selection argument.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                
                Bundle bund = new Bundle();
                // Only the checked tab's loader restarts; if neither tab is checked, nothing
                // reloads.
                if (galrerel.isChecked()) {
                    bund.putString("favorites", "false");
                    bund.putString("text", newFilter);
                    getSupportLoaderManager().restartLoader(0, bund, AddChatActivity.this);
                } else if (favorites.isChecked()) {
                    bund.putString("favorites", "true");
                    bund.putString("text", newFilter);
                    getSupportLoaderManager().restartLoader(1, bund, AddChatActivity.this);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query on collapse fires onQueryTextChange with empty text, which
                // reloads the checked tab with no filter.
                if (searchView != null)
                    searchView.setQuery(null, false);
                return true;
            }
        });
        
        return true;
    }
    
    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation always goes to the GalreRel main screen.
        Intent intent = new Intent(this, GalreRel.class);
        return intent;
    }
    
    /**
     * Builds the contact's XMPP address from its user id plus XMPPAdapter.BARE_ADDRESS. When no
     * chat exists for that address, it first stores an advice message stamped with the current
     * hour, then inserts a chat row that points at that message. Either way it then opens
     * ChatRoomActivity for the address.
     */
    private void addChatOrGoToChat(long id) {
        
        Contact c = ContactsHelper.getHelper(this).getFullContactById(id);
        String user = String.valueOf(c.getUserId()) + XMPPAdapter.BARE_ADDRESS;
        
        if (!ChatsHelper.getHelper(this).existsChatForUser(user)) {
            String content = getString(R.string.chat_message_created_at);
            // The "@time" placeholder in the string resource is replaced with the formatted
            // current hour.
            content = content.replace("@time", TimeUtils.hourFormatter(new Date().getTime()));
            Mensaje m = new Mensaje(user, 1, content, new Date().getTime(), 3);
            m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
            // The returned message row id becomes the chat's last_message_id, so the message must
            // be inserted before the chat row.
            long rowid = ChatMessagesHelper.getHelper(this).insert(
                    ChatMessagesHelper.getHelper(this).composeValues(m));
            ContentValues cv = new ContentValues();
            // user_id holds only the local part of the address, the part before the @ as parsed by
            // Smack's StringUtils.parseName.
            cv.put("user_id", StringUtils.parseName(user));
            cv.put("xmpp_user", user);
            cv.put("is_room", false);
            cv.put("last_message_id", rowid);
            
            getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);
        }
        
        Intent i = new Intent(this, ChatRoomActivity.class);
        // ChatRoomActivity receives the full address under the "user" extra.
        i.putExtra("user", user);
        startActivity(i);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Collapsing the search item clears its query, so the screen shows an unfiltered list when
        // it comes back.
        if (searchItem != null)
            MenuItemCompat.collapseActionView(searchItem);
        
        // Every resume reloads the checked tab, so contacts changed on other screens show up.
        if (favorites.isChecked()) {
            Bundle bund = new Bundle();
            bund.putString("favorites", "true");
            getSupportLoaderManager().restartLoader(1, bund, AddChatActivity.this);
        } else if (galrerel.isChecked()) {
            Bundle bund = new Bundle();
            bund.putString("favorites", "false");
            getSupportLoaderManager().restartLoader(0, bund, AddChatActivity.this);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a favorites-picker result that reports true reloads loader 1; a cancel or a missing
        // extra leaves the list as it is.
        if ((requestCode == REQUEST_CODE_FAVORITES) && (data != null)
                && (data.hasExtra(RESULT_CODE_FAVORITES))
                && (data.getBooleanExtra(RESULT_CODE_FAVORITES, false))) {
            
            Bundle bund = new Bundle();
            bund.putString("favorites", "true");
            getSupportLoaderManager().restartLoader(1, bund, AddChatActivity.this);
        }
    }
    
    /******************************************************************************
     * CURSOR
     ******************************************************************************/
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The bundle's size picks the selection arguments. One key gives [favorites], two keys
        // give [favorites, text], and a null bundle or any other size gives none. For example, the
        // search text "an" on the favorites tab gives {"true", "an"}. The selection string is
        // null, so how these arguments are applied is up to the provider's handling of each path.
        String[] termSearch = null;
        if ((bundle != null) && (bundle.size() == 1))
            termSearch = new String[] {
                bundle.getString("favorites")
            };
        else if ((bundle != null) && (bundle.size() == 2)) {
            termSearch = new String[] {
                    bundle.getString("favorites"), bundle.getString("text")
            };
            
        }
        
        // Loader 1 queries the starred path; any other id queries the full contact path.
        if (id == 1)
            return new CursorLoader(this, Uri.withAppendedPath(
                    ContactProvider.CONTENT_URI_CONTACTS, "contactsmessagestarred"), null, null,
                    termSearch, null);
        else {
            return new CursorLoader(this, Uri.withAppendedPath(
                    ContactProvider.CONTENT_URI_CONTACTS, "contactsmessage"), null, null, termSearch,
                    null);
        }
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is cleared only for a result of the checked tab. A result for the tab that
        // is not checked is ignored.
        if ((loader.getId() == 0) && (galrerel.isChecked())) {
            // The old cursor is detached first, so an empty result leaves the list empty instead
            // of showing the previous tab's rows.
            mAdapter.swapCursor(null);
            buildList(cursor);
        } else if ((loader.getId() == 1) && (favorites.isChecked())) {
            mAdapter.swapCursor(null);
            buildFavorites(cursor);
        }
        
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor stops the adapter from reading a cursor that the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }
    
    /**
     * Fills the GalreRel tab. A null or empty cursor shows the no-friends view and leaves the
     * adapter empty.
     */
    private void buildList(Cursor cursor) {
        addToFavoritesTxt.setVisibility(View.GONE);
        if ((cursor == null) || (cursor.getCount() == 0)) {
            showNoFriends();
        } else {
            hideNoFriends();
            // The favorites empty view and its add-to-favorites text are hidden, since this tab
            // shows only the list.
            hideFavorites();
            mAdapter.swapCursor(cursor);
            showGalreRelList();
        }
    }
    
    private void hideFavorites() {
        noFavoritesFriendsLayout.setVisibility(View.GONE);
        addToFavoritesTxt.setVisibility(View.GONE);
    }
    
    /**
     * Fills the favorites tab. A null or empty cursor shows the no-favorites view and hides the
     * list. Otherwise the list is shown with its cursor, along with the add-to-favorites text.
     */
    private void buildFavorites(Cursor cursor) {
        hideNoFriends();
        hideGalreRelList();
        if ((cursor == null) || (cursor.getCount() == 0)) {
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
     * Shows the list and hides the no-friends view; also used during setup in onCreate.
     */
    private void hideNoFriends() {
        mList.setVisibility(View.VISIBLE);
        noFriendsLayout.setVisibility(View.GONE);
    }
    
    /**
     * Also hides both favorites views, so only the no-friends view remains.
     */
    private void showNoFriends() {
        hideFavorites();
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
