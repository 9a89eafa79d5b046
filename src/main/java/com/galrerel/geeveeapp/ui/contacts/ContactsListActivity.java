/*
 * Shows a contact list with three radio tabs (all, galrerel, favorites), each backed by its own
 * CursorLoader, all feeding one CallCursorAdapter on a sticky-header list. A tab click clears the
 * search and then starts or restarts that tab's loader. A search text change restarts the checked
 * tab's loader with a "text" bundle. Tapping a contact opens MiniProfileActivity for a result, and
 * a number that comes back is handed to this activity's caller through returnParams, which
 * finishes the screen. The empty-favorites button opens ContactAddFavoriteListActivity and reloads
 * the favorites loader when it reports a change.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.call.adapter.CallCursorAdapter;
import com.galrerel.geeveeapp.ui.dialog.MiniProfileActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.utils.Logger;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every tab listener null-checks it
	 * before clearing the query.
	 */
	SearchView searchView;

	private StickyListHeadersListView lvContacts;
	public static final String CONTACT_ID = "CONTACT_ID";
	private RadioButton fButton, allButton, sButton;
	
	/**
	 * Boolean extra read from the ContactAddFavoriteListActivity result; only a true value
	 * triggers a favorites reload.
	 */
	public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";
	private static final int REQUEST_CODE_FAVORITES = 110;
	
	private static final int REQUEST_CODE_NUMBER = 111;

	/**
	 * The value 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so a caller must compare
	 * its result code against 1 to see a picked number.
	 */
	private static final int OK_RESULT_CODE = 1;

	/**
	 * Shared by all three tabs: whichever tab is checked swaps its cursor in, replacing the
	 * previous tab's data.
	 */
	private CallCursorAdapter adapter;

	/**
	 * Empty-favorites placeholder; only buildFavorites makes it visible, and the all and galrerel
	 * tabs hide it again.
	 */
	private LinearLayout noFavoritesFriendsLayout;
	private Button addFriendsToFavorites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contacts_list);
		getSupportActionBar().setTitle(R.string.contact_list_title);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addFriendsToFavorites = (Button) findViewById(R.id.friends_add_friends_to_favorites_btn);
		noFavoritesFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_favorites_friends_layout);
		lvContacts = (StickyListHeadersListView) findViewById(R.id.contacts_list_listview);
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's row id is passed on as "id"; the reply comes back to onActivityResult
				// under REQUEST_CODE_NUMBER.
				Intent intent = new Intent(ContactsListActivity.this, MiniProfileActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("RETURN_RESULT_KEY", true);
				startActivityForResult(intent, REQUEST_CODE_NUMBER);
			}
			
		});
		addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactsListActivity.this, ContactAddFavoriteListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FAVORITES);
			}
		});
		// Runs after lvContacts is bound, because populateContacts attaches the adapter to it.
		populateContacts();
	}

	public void populateContacts() {

		allButton = (RadioButton) findViewById(R.id.btn_call_tab_all);
		// Checking All here matches loader 0, which is started at the end of this method.
		allButton.setChecked(true);
		allButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFavorites();
				// The query is cleared first so the reloaded tab comes back unfiltered.
				if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
					searchView.setQuery(null, false);
				}
				// initLoader is used only the first time. On a later click, initLoader would reuse
				// the old data and arguments, so restartLoader with null args forces a fresh query
				// that drops any earlier search text.
				if (getSupportLoaderManager().getLoader(0) == null) {
					getSupportLoaderManager().initLoader(0, null, ContactsListActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(0, null, ContactsListActivity.this);
				}
			}
		});
		sButton = (RadioButton) findViewById(R.id.btn_call_tab_galrerel);
		sButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFavorites();
				if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
					searchView.setQuery(null, false);
				}
				if (getSupportLoaderManager().getLoader(1) == null) {
					getSupportLoaderManager().initLoader(1, null, ContactsListActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(1, null, ContactsListActivity.this);
				}
			}
		});
		fButton = (RadioButton) findViewById(R.id.btn_call_tab_favorites);
		fButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hideFavorites is not called here because buildFavorites sets the placeholder's
				// visibility from the loaded result.
				if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
					searchView.setQuery(null, false);
				}
				if (getSupportLoaderManager().getLoader(2) == null) {
					getSupportLoaderManager().initLoader(2, null, ContactsListActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(2, null, ContactsListActivity.this);
				}
			}
		});
		// Starts with no cursor; the first onLoadFinished for loader 0 fills it.
		adapter = new CallCursorAdapter(this, null, 0);
		lvContacts.setAdapter(adapter);
		lvContacts.setFastScrollEnabled(true);
		hideFavorites();
		getSupportLoaderManager().initLoader(0, null, ContactsListActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchable_country_list_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Opens the search field empty so it agrees with the unfiltered list already loaded.
		searchView.setQuery(null, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(ContactsListActivity.this);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Called when the action bar search text has changed. Update
				// the search filter, and restart the loader to do a new query
				// with this filter.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
				// The "text" key is put in even when the filter is null. For an empty box,
				// newFilter is null, onCreateLoader still sees the key, and it passes selection
				// args {null} rather than no args.
				Bundle args = new Bundle();
				args.putString("text", newFilter);

				// Only the loader of the checked tab is restarted, so the search applies to the
				// list on screen.
				if (sButton.isChecked()) {
					getSupportLoaderManager().restartLoader(1, args, ContactsListActivity.this);
				} else {
					if (fButton.isChecked()) {
						getSupportLoaderManager().restartLoader(2, args, ContactsListActivity.this);
					} else {
						getSupportLoaderManager().restartLoader(0, args, ContactsListActivity.this);
					}
				}

				// True marks the change as handled by this listener.
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (searchView != null) {
					// Collapsing the search clears the query, which in turn can reload the current
					// tab without a filter.
					searchView.setQuery(null, false);
				}
				return true; // Return true to collapse action view
			}

		});

		return true;
	}

	@Override
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the window of the view that currently has focus in the given
		// activity.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The skip item is consumed here with no further work; every other item goes to
			// BaseActivity.
			case R.id.action_skip:
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Puts the number and the show flag in the result, sets OK_RESULT_CODE and finishes, so this
	 * screen closes once a number is picked.
	 */
	protected void returnParams(String number, final boolean show) {
		Intent intent = new Intent();
		intent.putExtra("RESULT_CONTACT_NUMBER", number);
		intent.putExtra("RESULT_CONTACT_SHOW_NUMBER", show);
		setResult(OK_RESULT_CODE, intent);
		finish();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		Intent intent = new Intent(this, DialPadActivity.class);
		// Up navigation reports RESULT_CANCELED to the caller and targets DialPadActivity as the
		// parent.
		setResult(RESULT_CANCELED, intent);
		return intent;
	}

	private void hideFavorites() {
		noFavoritesFriendsLayout.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A favorites result without the extra, or with false, leaves the list untouched.
		if(requestCode == REQUEST_CODE_FAVORITES && data != null && data.hasExtra(RESULT_CODE_FAVORITES)) {
			if(data.getBooleanExtra(RESULT_CODE_FAVORITES, false)) {
				getSupportLoaderManager().restartLoader(2, null, ContactsListActivity.this);
			}
		} else if(requestCode == REQUEST_CODE_NUMBER && data != null && data.hasExtra("NUMBER_VALUE") && resultCode == RESULT_OK) {
			boolean showNumber = data.getBooleanExtra("SHOW_NUMBER_KEY", true);
			String number = data.getStringExtra("NUMBER_VALUE");
			returnParams(number, showNumber);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The search text goes in as selection args with a null selection, so the provider path
		// decides how to match it. Without a "text" key, it stays null and nothing is filtered.
		String[] searchText = null;
		if (args != null && args.containsKey("text")) {
			searchText = new String[] { args.getString("text") };
		}
		// Pick the provider path for the tab the loader belongs to.
		if (id == 1) {
			return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsgeeveealphabetic"), null, null, searchText, null);
		} else {
			if (id == 2) {
				return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsstarred"), null, null, searchText, null);
			} else {
				if (id == 0) {
					return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsall"), null, null, searchText, null);
				} else {
					// An id outside 0 to 2 gets no loader.
					return null;
				}
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the loader for the tab that is currently checked may touch the adapter, so a result
		// from another tab's loader (for example the favorites reload after adding favorites)
		// arrives and is ignored. Ids: 0 all, 1 galrerel, 2 starred.
		if (loader.getId() == 1 && sButton.isChecked()) {
			adapter.swapCursor(cursor);
		} else {
			if (loader.getId() == 2 && fButton.isChecked()) {
				buildFavorites(cursor);
			} else {
				if (loader.getId() == 0 && allButton.isChecked()) {
					adapter.swapCursor(cursor);
				}
			}
		}
	}

	/**
	 * An empty or null favorites result shows the placeholder and is still swapped in, so the
	 * adapter does not keep another tab's cursor.
	 */
	private void buildFavorites(Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0) {
			noFavoritesFriendsLayout.setVisibility(View.GONE);
			adapter.swapCursor(cursor);
		} else {
			noFavoritesFriendsLayout.setVisibility(View.VISIBLE);
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.d(ContactsListActivity.class.getSimpleName(), "Loader Reset");
		// Like onLoadFinished, only the checked tab's loader clears the adapter, so resetting a
		// background loader does not blank the visible list.
		if (loader.getId() == 1 && sButton.isChecked()) {
			adapter.swapCursor(null);
		} else {
			if (loader.getId() == 2 && fButton.isChecked()) {
				adapter.swapCursor(null);
			} else {
				if (loader.getId() == 0 && allButton.isChecked()) {
					adapter.swapCursor(null);
				}
			}
		}
	}

}
