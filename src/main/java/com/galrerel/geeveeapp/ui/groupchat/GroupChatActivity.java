/*
 * Lets the user pick contacts from a searchable list with sticky headers, enter a subject, and
 * create a group chat room. Clicking a row toggles that row's checkbox in the adapter. The adapter
 * then reports the change through onItemChecked, which keeps the names map, the comma-separated
 * ids string and the selection counter in step, and shows the start panel once anything is
 * selected. Loader 0 fills the list and is restarted with a text filter whenever the search query
 * changes. Pressing start creates the room on a background thread and, on success, opens the chat
 * room screen.
 */
package com.galrerel.geeveeapp.ui.groupchat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.ui.groupchat.adapter.GroupChatCursorAdapter;
import com.galrerel.geeveeapp.utils.DialogFactory;

import java.util.HashMap;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupChatActivity extends BaseContactActivity implements GroupChatCursorAdapter.Callback, LoaderManager.LoaderCallbacks<Cursor> {

	private StickyListHeadersListView mList;
	private GroupChatCursorAdapter mAdapter;
	private LinearLayout start;
	private TextView whoTo;
	private EditText etSubject;
	/**
	 * Count of currently checked contacts; the start panel is shown while it is above zero and
	 * hidden when it drops below one.
	 */
	private int mSelectedCounter = 0;
	/**
	 * Comma-separated user ids of the selected contacts, rebuilt by buildNames on every change and
	 * passed to createGroupChat.
	 */
	private String ids;
	/**
	 * Selected contacts keyed by user id, holding each contact's first name; its size plus one is
	 * the last argument to createGroupChat.
	 */
	private HashMap<Long, String> names;

	SearchView searchView;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.chat_new_group_chat);
		actionBar.setIcon(R.drawable.header_galrerel_logo);
		setContentView(R.layout.layout_chat_groupchat_main);
		start = (LinearLayout)findViewById(R.id.chat_LinearLayout);
		whoTo = (TextView)findViewById(R.id.tv_names);
		etSubject = (EditText)findViewById(R.id.et_subject);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed check also rejects a subject made only of whitespace, which the
				// first check lets through.
				if(!TextUtils.isEmpty(etSubject.getText().toString())
						&&
					!etSubject.getText().toString().trim().isEmpty())
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etSubject.getWindowToken(), 0);
					final Dialog d = DialogFactory.getInstance().showProgressDialog(GroupChatActivity.this, null);
					// A random UUID with the MUC address suffix appended gives a fresh room id for
					// every start press.
					final String groupid = UUID.randomUUID().toString() + XMPPAdapter.MUC_BARE_ADDRESS;
					
					
						// createGroupChat blocks, so it runs on its own thread, and its result
						// goes back through runOnUiThread, where the dialog can be dismissed and
						// views changed.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								final boolean created = mRosterAdapter.createGroupChat(groupid, ids, etSubject.getText().toString(), names.size()+1);
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										d.dismiss();
										if(created){
											// On success the room screen gets the room id as
											// "user" and "isroom" set to true, and this picker
											// finishes so Back does not return to it.
											Intent i = new Intent(GroupChatActivity.this, ChatRoomActivity.class);
											i.putExtra("user",groupid);
											i.putExtra("isroom",true);
											startActivity(i);
											finish();
										}
										else{
											String title = getString(R.string.chat_new_group_chat);
											String message = getString(R.string.generic_text_error_group_created);
											DialogFactory.getInstance().showInformationDialog(GroupChatActivity.this, title, message);
										}
									}
								});
								
							}
						}).start();
						
						
					
				}
				else
				{
					// Without a usable subject nothing is created; focus moves to the subject
					// field and the keyboard is requested.
					etSubject.requestFocusFromTouch();
					InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        lManager.showSoftInputFromInputMethod(etSubject.getWindowToken(), 0);
				}	
			}
		});
		mList = (StickyListHeadersListView)findViewById(R.id.chat_listview);
		mList.setDivider(null);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Only flips the row's checkbox; the adapter's checkbox listener stores the new
				// state and then calls onItemChecked.
				mAdapter.setItemChecked(v,id);
			}
		});


		mAdapter = new GroupChatCursorAdapter(this, null, 0,this);
		Bundle bundle = new Bundle();
		// A one-key bundle makes onCreateLoader pass only the favorites argument.
		bundle.putString("favorites", "false");
		getSupportLoaderManager().initLoader(0, bundle, this);
	    names = new HashMap<Long, String>();
		mList.setAdapter(mAdapter);
		createRosterAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// An empty query becomes null, but the bundle still holds two keys, so
				// onCreateLoader builds two selection arguments, the second being the filter or
				// null.
				String nFilter = !TextUtils.isEmpty(newText) ? newText : null;
				Bundle bundle = new Bundle();
				bundle.putString("favorites", "false");
				bundle.putString("text", nFilter);
				// Restarting loader 0 drops the previous query, and the new cursor arrives in
				// onLoadFinished.
				getSupportLoaderManager().restartLoader(0, bundle, GroupChatActivity.this);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(GroupChatActivity.this);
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
				// Collapsing the search item clears the query text.
				if (searchView != null) {
					searchView.setQuery(null, false);
				}
				return true;
			}

		});

		return true;
	}
	@Override
	public void onItemChecked(long rowid, boolean selected) {
		// rowid is the list row id, while the names map is keyed by the contact's user id, whose
		// first name comes from the profile lookup.
		Contact contact = ContactsHelper.getHelper(this).getContactById(rowid);
		ContactProfile profile = ContactsProfileHelper.getHelper(this).getProfile(String.valueOf(contact.getUserId()));
		if (selected) {
			names.put(contact.getUserId(), profile.getFirsName());
			buildNames();
			mSelectedCounter++;
			if (mSelectedCounter > 0) {
				start.setVisibility(View.VISIBLE);
			}
		} else {
			names.remove(contact.getUserId());
			buildNames();
			mSelectedCounter--;
			// When the last selection is removed, the start panel is hidden and the prompt text
			// replaces the names.
			if (mSelectedCounter < 1) {
				start.setVisibility(View.GONE);
				whoTo.setText(R.string.who_to_chat);
			}
		}
	}


	
	/**
	 * Joins the selected names in the map's iteration order. For three entries, i=1 appends ", ",
	 * i=2 (size-1) appends " & ", and i=3 appends nothing, giving "A, B & C" and ids "a,b,c". Two
	 * entries give "A & B", and one gives "A".
	 */
	private void buildNames() {
		String names1 = "";
		 ids = "";
		int i = 0;
		for(Long it : names.keySet()){
			i++;
			
				names1 +=names.get(it);
				ids +=String.valueOf(it);
			
			if(names.size()-1 == i){
				names1 +=" & ";
				ids +=",";
			}
			else if(i < names.size()){
				names1 +=", ";
				ids +=",";
				
			}
		}
		whoTo.setText(names1);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String[] selectionArgs = null;

		// The number of keys in the bundle decides whether only the favorites flag, or the flag
		// and the filter text, are passed as selection arguments.
		if (bundle != null && bundle.size() == 1) {
			selectionArgs = new String[]{bundle.getString("favorites")};
		} else if (bundle != null && bundle.size() == 2) {
			selectionArgs = new String[]{bundle.getString("favorites"), bundle.getString("text")};
		}

		// Queries the contactsmessage path under the contacts URI, leaving projection, selection
		// and sort order to the provider.
		CursorLoader cl = new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsmessage"), null, null, selectionArgs, null);
		return cl;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves closing the old cursor to the loader and does not run the adapter's
		// changeCursor override that resets checked states.
		mAdapter.swapCursor(cursor);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
}
