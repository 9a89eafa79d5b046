/*
 * Shows a searchable contact list in which the user ticks people to add to a call, and returns
 * them to the caller. The contact query is narrowed by the "voips" extra. Ticks reach
 * onItemChecked through the adapter's Callback, which keeps mMap keyed by user id and moves a
 * running count seeded from the "count" extra. Tapping the start layout packs the map's JSON
 * objects into a "users" extra and returns RESULT_OK, or RESULT_CANCELED when nothing is picked.
 * Search text goes through the adapter's filter to the FilterQueryProvider, which runs the helper
 * query again.
 */
package com.galrerel.geeveeapp.ui.voip;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.voip.adapters.AddToCallCursorAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddContactToCallActivity extends BaseActivity implements AddToCallCursorAdapter.Callback {

	private StickyListHeadersListView mList;
	private AddToCallCursorAdapter mAdapter;
	private String voips;
	private int count;
	private Cursor mCursor;
	SearchView searchView;
	private LinearLayout start;

	/**
	 * Maps a user id, as a string, to a JSON object holding "userid" and "name", so each contact
	 * appears at most once in the result.
	 */
	private HashMap<String, JSONObject> mMap;
	JSONArray array = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(R.string.generic_text_add_a_friend);
		actionBar.setIcon(R.drawable.header_galrerel_logo);

		this.setContentView(R.layout.layout_videocall_add_to_call_activity);

		// count defaults to 0 without the extra; onItemChecked raises it by one for each tick and
		// lowers it by one for each untick.
		count = getIntent().getIntExtra("count", 0);
		voips = getIntent().getStringExtra("voips");

		start = (LinearLayout) findViewById(R.id.videocall_LinearLayout);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each selected contact's object is appended to the array, which is sent as its
				// JSON text under "users".
				if(mMap.size()>0){

					for(String s : mMap.keySet()){
						array.put(mMap.get(s));
					}
					Intent returnIntent = new Intent();
					returnIntent.putExtra("users", array.toString());
					setResult(RESULT_OK,returnIntent);
				}
				else
					setResult(RESULT_CANCELED);
				finish();
			}
		});

		mList = (StickyListHeadersListView) findViewById(R.id.video_listview);
		mList.setDivider(null);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A row tap is honoured only while count is below 10: with count 9, a tap that
				// ticks a row brings it to 10, and every later row tap only shows the limit toast.
				if(count<10)
					mAdapter.setItemChecked(view, id);
				else 
					Toast.makeText(AddContactToCallActivity.this, R.string.voip_max_conference_participants, Toast.LENGTH_LONG).show();
			}
		});

		// The adapter constructor walks this cursor to register every row id as unchecked, so the
		// cursor must exist first.
		mCursor = ContactsHelper.getHelper(this).getGalreRelContactList(null, false, voips);
		mAdapter = new AddToCallCursorAdapter(this, mCursor, 0, this);
		FilterQueryProvider filter = new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {

				// A null or empty constraint gives the same unfiltered query as the initial list.
				if(constraint != null && constraint.toString() != null && constraint.toString().length() > 0) {
					mCursor = ContactsHelper.getHelper(AddContactToCallActivity.this).getGalreRelContactList(constraint.toString(), false, voips);
				} else {
					mCursor = ContactsHelper.getHelper(AddContactToCallActivity.this).getGalreRelContactList(null, false, voips);
				}
				// The adapter's filter passes this cursor to changeCursor, which keeps the checks
				// of rows already known and adds new rows unchecked.
				return mCursor;
			}
		};
		mAdapter.setFilterQueryProvider(filter);
		mList.setAdapter(mAdapter);

		mMap = new HashMap<String, JSONObject>();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchable_contacts_menu, menu);

		// Get the SearchView and filter the list as the query changes
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);    
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				// Each change to the text filters the list again; returning false leaves the
				// SearchView's default handling in place.
				mAdapter.getFilter().filter(newText);

				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if(searchView!=null){
					// Resets the search text when the search view collapses.
					searchView.setQuery(null, false);					
				}
				return true;  // Return true to collapse action view
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;  // Return true to expand action view
			}
		});

		return true;
	}


	@Override
	public void onItemChecked(long rowid, boolean selected) {
		JSONObject object;
		// The adapter reports the row id, which is looked up to a full contact to get its user id
		// and display name.
		Contact c = ContactsHelper.getHelper(this).getFullContactById(rowid);
		String uid = String.valueOf(c.getUserId());

		if(selected)
		{
			// The start layout stays visible while at least one contact is selected.
			count ++;
			object = new JSONObject();
			try {
				object.put("userid", uid);
				object.put("name", c.getProfile().getDisplayName());
				mMap.put(uid, object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			start.setVisibility(View.VISIBLE);		

		}
		else
		{
			// Removing an id that is not in the map leaves the map unchanged, but count still
			// drops.
			count --;
			mMap.remove(uid);
			if(mMap.size() == 0){
				start.setVisibility(View.GONE);
			}
		}

	}
}
