/*
 * Lists contacts from the content provider in one sticky-header list and switches among three
 * cursor loaders, chosen by radio-button tabs and an action-bar search box. A tab click clears the
 * shared search bundle and the query text, then starts or restarts that tab's loader. Typing in
 * the search box restarts the checked tab's loader with the text as its selection argument.
 * onLoadFinished applies a cursor only when its loader id matches the checked tab, and the build
 * helpers switch the empty-state layouts. onResume collapses the search box and reloads the
 * checked tab without a filter, and a positive result from the favorites picker reloads favorites.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.call.adapter.CallCursorAdapter;
import com.galrerel.geeveeapp.ui.contacts.ContactAddFavoriteListActivity;
import com.galrerel.geeveeapp.ui.dialog.MiniProfileActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.videocall.VideoCallActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows contacts in three tabs that share one list and adapter. Loader id 0 is all, 1 is galrerel
 * and 2 is favorites. Keep these ids the same in the click handlers, the search listener,
 * onResume, onCreateLoader and onLoadFinished.
 */
public class CallActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String CONTACT_ID = "CONTACT_ID";

	private LinearLayout linearLayout;
	private StickyListHeadersListView mList;
	private CallCursorAdapter mAdapter;
	private Button addFriendsToFavorites;
	private TextView addToFavoritesTxt;
	private LinearLayout noFriendsLayout;
	private LinearLayout noFavoritesFriendsLayout;

	/**
	 * searchItem and searchView stay null until onCreateOptionsMenu runs, which is why the tab
	 * handlers and onResume check them before use.
	 */
	MenuItem searchItem;
	SearchView searchView;
	/**
	 * Holds the current filter under the key "text", or null for no filter; it is passed as loader
	 * args and read back in onCreateLoader.
	 */
	private Bundle bundleSearch = null;

	private RadioButton all;
	private RadioButton galrerel;
	private RadioButton favorites;

	/**
	 * Request code for the favorites picker; onActivityResult reloads favorites only for this
	 * code.
	 */
	private static final int REQUEST_CODE_FAVORITES = 110;

	/**
	 * Extra key read from the picker's result intent; favorites reload only when it is present and
	 * true.
	 */
	public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.call_new_call);
		actionBar.setIcon(R.drawable.header_galrerel_logo);

		// The layout must be set before the findViewById calls below, otherwise they return null.
		setContentView(R.layout.layout_call_main);

		addToFavoritesTxt = (TextView) findViewById(R.id.friends_add_to_favorites_text);
		addFriendsToFavorites = (Button) findViewById(R.id.friends_add_friends_to_favorites_btn);

		noFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_friends_layout);
		noFavoritesFriendsLayout = (LinearLayout) findViewById(R.id.friends_no_favorites_friends_layout);

		linearLayout = (LinearLayout) findViewById(R.id.linearlayout01);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(CallActivity.this,
						ConferenceCallActivity.class));
			}
		});

		mList = (StickyListHeadersListView) findViewById(R.id.call_listview);

		mList.setDivider(null);

		// The id passed here is the row id the list reports for the tapped row, and it is
		// forwarded to the mini profile under "id".
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				Intent i = new Intent(CallActivity.this,
						MiniProfileActivity.class);
				i.putExtra("id", id);
				startActivity(i);
			}
		});
		// The adapter starts without a cursor; each loader later hands its cursor over through
		// swapCursor.
		mAdapter = new CallCursorAdapter(this, null, 0);

		all = (RadioButton) findViewById(R.id.btn_call_tab_all);
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Resetting the favorites and no-friends layouts leaves only the list visible for
				// the all tab.
				hideFavorites();
				hideNoFriends();
				hideGalreRelList();

				// Clearing the filter and the query text makes a tab switch show unfiltered rows.
				bundleSearch = null;

				if (searchView != null) {
					if (searchView.getQuery() != null) {
						if (searchView.getQuery().length() > 0) {
							searchView.setQuery(null, false);
						}
					}
				}

				// initLoader is used only the first time; after that restartLoader is needed,
				// because initLoader on an existing loader would keep its old args and its
				// filtered data.
				if (getSupportLoaderManager().getLoader(0) == null) {
					getSupportLoaderManager().initLoader(0, bundleSearch,
							CallActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(0, bundleSearch,
							CallActivity.this);
				}
			}
		});

		galrerel = (RadioButton) findViewById(R.id.btn_call_tab_galrerel);
		galrerel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the favorites views are hidden here; buildList sets the no-friends layout
				// once loader 1 delivers.
				hideFavorites();

				bundleSearch = null;

				if (searchView != null) {
					if (searchView.getQuery() != null) {
						if (searchView.getQuery().length() > 0) {
							searchView.setQuery(null, false);
						}
					}
				}

				if (getSupportLoaderManager().getLoader(1) == null) {
					getSupportLoaderManager().initLoader(1, bundleSearch,
							CallActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(1, bundleSearch,
							CallActivity.this);
				}
			}
		});

		favorites = (RadioButton) findViewById(R.id.btn_call_tab_favorites);

		favorites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The layouts are left as they are; buildFavorites sets them when loader 2
				// delivers its cursor.
				bundleSearch = null;

				if (searchView != null) {
					if (searchView.getQuery() != null) {
						if (searchView.getQuery().length() > 0) {
							searchView.setQuery(null, false);
						}
					}
				}

				if (getSupportLoaderManager().getLoader(2) == null) {
					getSupportLoaderManager().initLoader(2, bundleSearch,
							CallActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(2, bundleSearch,
							CallActivity.this);
				}
			}
		});

		mList.setAdapter(mAdapter);
		// The first load uses the all loader with no filter, and onLoadFinished shows it only
		// while the all button is checked.
		getSupportLoaderManager().initLoader(0, null, this);

		hideFavorites();
		hideNoFriends();
		hideGalreRelList();

		// The button and the text link below both open the favorites picker for a result.
		addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallActivity.this,
						ContactAddFavoriteListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FAVORITES);
			}
		});

		addToFavoritesTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallActivity.this,
						ContactAddFavoriteListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FAVORITES);
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.searchable_contacts_menu_call,
				menu);

		searchItem = menu.findItem(R.id.action_search);
		// The search view is kept in a field so that the tab handlers can clear its query.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQuery(null, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {

				// Empty text maps to a null bundle, so onCreateLoader passes no selection
				// arguments and the tab shows every row.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

				if (newFilter != null) {

					bundleSearch = new Bundle();
					bundleSearch.putString("text", newFilter);
				} else {
					bundleSearch = null;
				}

				// The current tab's loader is restarted. When neither galrerel nor favorites is
				// checked, the all loader is used.
				if (galrerel.isChecked()) {
					getSupportLoaderManager().restartLoader(1, bundleSearch,
							CallActivity.this);
				} else if (favorites.isChecked()) {
					getSupportLoaderManager().restartLoader(2, bundleSearch,
							CallActivity.this);
				} else {
					getSupportLoaderManager().restartLoader(0, bundleSearch,
							CallActivity.this);
				}

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Submitting only hides the keyboard, because filtering already happens on each
				// text change; the loader is not restarted, so the filtered rows stay on screen.
				hideSoftKeyboard(CallActivity.this);

				bundleSearch = null;

				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						// Clearing the query makes the SearchView report a text change, so the
						// checked tab reloads without a filter.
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

		MenuItem dialpad = menu.findItem(R.id.action_dialpad);
		// The dialpad item stays hidden, yet its handler is still set; when it runs, it finishes
		// this activity after starting the dialpad.
		dialpad.setVisible(false);
		dialpad.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				Intent i = new Intent(CallActivity.this, DialPadActivity.class);
				startActivity(i);

				CallActivity.this.finish();

				return true;
			}
		});

		MenuItem videocall = menu.findItem(R.id.action_videocall);
		// The same holds for the video call item: it is hidden, and its handler finishes this
		// activity after the launch.
		videocall.setVisible(false);
		videocall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				Intent i = new Intent(CallActivity.this,
						VideoCallActivity.class);
				startActivity(i);
				CallActivity.this.finish();

				return true;
			}
		});

		return true;
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		// Up navigation always returns to GalreRel.
		return new Intent(this, GalreRel.class);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Collapsing goes through the collapse listener, which clears the query.
		if (searchItem != null) {
			MenuItemCompat.collapseActionView(searchItem);
		}

		// The checked tab is reloaded with null args, so changes made in other screens appear and
		// any filter is dropped. Favorites is tested first, then galrerel, and all is the
		// fallback.
		if (favorites.isChecked()) {
			getSupportLoaderManager().restartLoader(2, null, this);
		} else if (galrerel.isChecked()) {
			getSupportLoaderManager().restartLoader(1, null, this);
		} else {
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_FAVORITES) {
			// Favorites reload only when the picker returns an intent whose extra is true; a
			// cancelled or false result leaves the list as it is.
			if (data != null && data.hasExtra(RESULT_CODE_FAVORITES)
					&& data.getBooleanExtra(RESULT_CODE_FAVORITES, false)) {
				getSupportLoaderManager().restartLoader(2, null, this);
			}
		}
	}

	/**
	 * The "text" value becomes the only selection argument, and the selection itself is null. Id 1
	 * maps to the "contactsgeeveealphabetic" path, id 2 to "contactsstarred", and any other id,
	 * including 0, to "contactsall".
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		String[] termSearch = null;

		if (bundle != null) {
			if (bundle.containsKey("text")) {
				termSearch = new String[] { bundle.getString("text") };
			}
		}

		if (id == 1) {
			return new CursorLoader(this, Uri.withAppendedPath(
					ContactProvider.CONTENT_URI_CONTACTS,
					"contactsgeeveealphabetic"), null, null,
					termSearch, null);
		} else if (id == 2) {
			return new CursorLoader(this, Uri.withAppendedPath(
					ContactProvider.CONTENT_URI_CONTACTS,
					"contactsstarred"), null, null,
					termSearch, null);
		}

		return new CursorLoader(this, Uri.withAppendedPath(
				ContactProvider.CONTENT_URI_CONTACTS,
				"contactsall"), null, null, termSearch, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A cursor is used only if its loader id matches the checked tab. For example, if the user
		// switches from galrerel to all before loader 1 finishes, that late cursor is ignored and
		// does not overwrite the shared adapter.
		if (loader.getId() == 1 && galrerel.isChecked()) {
			buildList(cursor);
		} else if (loader.getId() == 2 && favorites.isChecked()) {
			buildFavorites(cursor);
		} else if (loader.getId() == 0 && all.isChecked()) {
			mAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// All three loaders feed the same adapter, so a reset of any of them empties it.
		mAdapter.swapCursor(null);
	}

	/**
	 * For an empty or null cursor the list is hidden, but the adapter keeps its earlier cursor.
	 */
	private void buildList(Cursor cursor) {
		addToFavoritesTxt.setVisibility(View.GONE);
		if (cursor == null || cursor.getCount() == 0) {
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
	 * An empty result shows the no-favorites layout and hides the list. A non-empty result swaps
	 * the cursor in and shows the add-to-favorites link above the list.
	 */
	private void buildFavorites(Cursor cursor) {
		hideNoFriends();
		hideGalreRelList();

		if (cursor == null || cursor.getCount() == 0) {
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
