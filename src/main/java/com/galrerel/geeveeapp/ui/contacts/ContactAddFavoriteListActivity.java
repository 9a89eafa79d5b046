/*
 * Lists the contacts that are not starred under sticky headers, lets the user check several, and
 * stars them all when the add button is tapped. Row clicks go to the adapter, which reports each
 * toggle back through onItemChecked. That callback keeps a counter and a list of checked contacts,
 * and shows the add button only while the counter is above zero. Search text feeds the adapter's
 * filter, whose query provider reloads the not-starred list with that text. The add button ends
 * the activity with a result telling whether any contact was starred.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.groupchat.adapter.GroupChatCursorAdapter;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactAddFavoriteListActivity extends BaseActivity implements
		GroupChatCursorAdapter.Callback {

	/**
	 * Result code sent by returnParams, so a caller reading this activity's result must test for
	 * 1.
	 */
	private static final int OK_RESULT_CODE = 1;
	private StickyListHeadersListView mList;
	private TextView addFriends;
	private GroupChatCursorAdapter mAdapter;
	private Cursor mCursor = null;
	/**
	 * Count of rows currently checked; it decides whether the add button is visible.
	 */
	private int mSelectedCounter = 0;
	/**
	 * Checked contacts in check order; unchecking uses ArrayList.remove(Object), which drops the
	 * first element equal to the freshly loaded contact.
	 */
	private ArrayList<Contact> contactsFavorites = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_contact_add_favorite_list_activity);

		getSupportActionBar().setTitle(R.string.profile_contact_add_to_favorite);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mList = (StickyListHeadersListView) findViewById(R.id.contacts_list_listview);

		addFriends = (TextView) findViewById(R.id.add_to_favorite_add_friends);
		// Stays hidden until onItemChecked counts at least one checked row.
		addFriends.setVisibility(View.GONE);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The adapter keeps the check state and calls onItemChecked with the row id and
				// the new state.
				mAdapter.setItemChecked(v, id);
			}
		});

		mCursor = ContactsHelper.getHelper(this).getContactListNotStarred(null);

		mAdapter = new GroupChatCursorAdapter(this, mCursor, 0, this);

		FilterQueryProvider filter = new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Reassigns mCursor so the field follows the cursor of the latest filter.
				mCursor = ContactsHelper.getHelper(
						ContactAddFavoriteListActivity.this)
						.getContactListNotStarred((String) constraint);

				return mCursor;
			}
		};

		mAdapter.setFilterQueryProvider(filter);

		mList.setAdapter(mAdapter);

		addFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				addFavorites();
			}
		});
	}

	private void addFavorites() {

		boolean added = false;

		// With nothing checked, no contact is updated and the result reports false.
		if (contactsFavorites != null && contactsFavorites.size() > 0) {

			for (Contact contact : contactsFavorites) {
				ContactsHelper.getHelper(this).updateStarredContact(contact,
						true);
			}

			added = true;

		}

		// Finishes the activity whether or not any contact was starred.
		returnParams(added);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.searchable_country_list_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {

				// Each text change runs the filter, which calls the query provider set in
				// onCreate.
				mAdapter.getFilter().filter(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				hideSoftKeyboard(ContactAddFavoriteListActivity.this);
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:

			// Up navigation finishes without setting a result.
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	protected void returnParams(boolean added) {

		Intent intent = new Intent();
		intent.putExtra("RESULT_CODE_FAVORITES", added);
		setResult(OK_RESULT_CODE, intent);

		finish();
	}

	@Override
	public void onItemChecked(long rowid, boolean selected) {

		// Loads the contact again for each toggle, so removal below depends on Contact equality
		// rather than on identity.
		Contact contact = ContactsHelper.getHelper(this).getContactById(rowid);

		if (selected) {

			mSelectedCounter++;

			// Example: first check raises the counter from 0 to 1 and the button appears;
			// unchecking it drops it back to 0 and hides it.
			if(mSelectedCounter>0){
				addFriends.setVisibility(View.VISIBLE);
			}

			contactsFavorites.add(contact);

		} else {

			mSelectedCounter--;

			if(mSelectedCounter<1){
				addFriends.setVisibility(View.GONE);
			}

			contactsFavorites.remove(contact);
		}

	}

}
