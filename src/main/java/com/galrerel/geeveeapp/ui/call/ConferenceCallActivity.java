/*
 * Lets the user pick contacts for an audio conference call and starts the VoIP activity with them.
 * A single loader, id 0, queries the "contactsmessage" provider path, passing a "favorites" flag
 * of "false" and the optional search text as selection arguments. The adapter reports each check
 * or uncheck through onItemChecked, which looks up the contact's profile and keeps the names and
 * voips lists and mSelectedCounter in step. The start bar appears while at least one contact is
 * selected and sends the user ids as one comma-separated string.
 */
package com.galrerel.geeveeapp.ui.call;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.call.adapter.ConferenceCallCursorAdapter;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConferenceCallActivity extends BaseActivity implements ConferenceCallCursorAdapter.Callback,
		LoaderManager.LoaderCallbacks<Cursor> {

	private ConferenceCallCursorAdapter mAdapter;

	private StickyListHeadersListView mList;

	private LinearLayout start;

	/**
	 * Counts the current selections: onItemChecked adds one on select and subtracts one on
	 * deselect, and the click handler compares it with 10.
	 */
	private int mSelectedCounter = 0;

	private TextView whoTo;

	SearchView searchView;

	/**
	 * names feeds the whoTo label and voips feeds the call intent; both are changed together in
	 * onItemChecked. List.remove drops the first equal string, so if two selected contacts share a
	 * first name, the first one listed is removed.
	 */
	private List<String> names;
	private List<String> voips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.call_new_conference_call);
		actionBar.setIcon(R.drawable.header_galrerel_logo);

		setContentView(R.layout.layout_call_conferencecall_main);

		start = (LinearLayout) findViewById(R.id.call_LinearLayout);
		whoTo = (TextView) findViewById(R.id.textView1);

		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With voips holding "12" and "34", toString gives "[12, 34]", and the
				// replacements produce "12,34".
				Intent i = new Intent(ConferenceCallActivity.this,
						VoipActivity_v2.class);

				// selected user ids as a comma-separated list without spaces
				i.putExtra(
						"voip_number",
						voips.toString().replace("[", "").replace("]", "")
								.replace(" ", ""));
				i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
				i.putExtra("call_type", VoipActivity_v2.CallType.audio);
				startActivity(i);

			}
		});

		mList = (StickyListHeadersListView) findViewById(R.id.call_listview);
		mList.setDivider(null);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// The toast appears when ten contacts are already selected; the click is still
				// passed on to the adapter.
				if (mSelectedCounter == 10) {
					Toast.makeText(ConferenceCallActivity.this,
							R.string.voip_max_conference_participants,
							Toast.LENGTH_LONG).show();
				}

				mAdapter.setItemChecked(view, id);

			}
		});

		// The adapter gets this activity as its Callback and 10, the same limit the click handler
		// checks.
		mAdapter = new ConferenceCallCursorAdapter(this, null, 0, this, 10);

		// A bundle with one key makes onCreateLoader build a single argument, {"false"}.
		Bundle bundle = new Bundle();
		bundle.putString("favorites", "false");
		getSupportLoaderManager().initLoader(0, bundle, this);

		names = new ArrayList<String>();
		voips = new ArrayList<String>();

		mList.setAdapter(mAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {

				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

				// This bundle always has two keys, even when the text is empty (the second value
				// is then null). Typing "an" gives the arguments {"false", "an"}, and clearing the
				// box gives {"false", null}.
				Bundle bundle = new Bundle();
				bundle.putString("favorites", "false");
				bundle.putString("text", newFilter);

				getSupportLoaderManager().restartLoader(0, bundle,
						ConferenceCallActivity.this);

				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				hideSoftKeyboard(ConferenceCallActivity.this);

				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						if (searchView != null) {
							searchView.setQuery(null, false);
						}

						return true; // Return true to collapse the action view
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true; // Return true to expand the action view
					}
				});

		return true;
	}

	@Override
	public void onItemChecked(long rowid, boolean selected) {

		// The row id is resolved to a contact, and that contact's user id to its profile; the name
		// and the id come from the profile.
		Contact contact = ContactsHelper.getHelper(this)
				.getContactById(rowid);
		ContactProfile profile = ContactsProfileHelper
				.getHelper(this).getProfile(
						String.valueOf(contact.getUserId()));

		if (selected) {
			names.add(profile.getFirsName());
			voips.add(profile.getUserId() + "");
			// Stripping the brackets from the list's toString turns ["Ann", "Bo"] into "Ann, Bo".
			whoTo.setText(names.toString()
					.substring(1, names.toString().length() - 1)
					.replace(", ", ", "));

			mSelectedCounter++;

			if (mSelectedCounter > 0) {
				start.setVisibility(View.VISIBLE);
			}
		} else {
			names.remove(profile.getFirsName());
			voips.remove(profile.getUserId() + "");
			whoTo.setText(names.toString()
					.substring(1, names.toString().length() - 1)
					.replace(", ", ", "));
			mSelectedCounter--;

			// Once nothing is selected, the start bar is hidden and the label goes back to its
			// prompt text.
			if (mSelectedCounter < 1) {
				start.setVisibility(View.GONE);
				whoTo.setText(R.string.who_to_video);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes this activity instead of building a parent intent; the item is still passed
		// to super.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String[] termSearch = null;

		// The argument order is fixed: "favorites" first, then "text". A null bundle, or one of
		// any other size, gives no arguments.
		if (bundle != null && bundle.size() == 1) {
			termSearch = new String[] { bundle.getString("favorites") };
		} else if (bundle != null && bundle.size() == 2) {
			termSearch = new String[] { bundle.getString("favorites"),
					bundle.getString("text") };
		}

		return new CursorLoader(this, Uri.withAppendedPath(
				ContactProvider.CONTENT_URI_CONTACTS,
				"contactsmessage"), null, null, termSearch,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// There is only one loader, so each cursor goes straight to the adapter.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		mAdapter.swapCursor(null);
	}
}
