/*
 * Lets the user pick users or groups to add to a broadcast room, with loaders querying the
 * broadcast content provider. Loader id 0 queries the users selection URI, and its "fav" argument
 * limits it to favourites; id 1 queries the groups URI. The radio buttons, the search box and
 * onStart each restart the loader that matches the checked tab with a fresh argument bundle. A
 * loaded cursor reaches the adapter only when its loader id matches the checked tab. The adapter
 * reports check changes through onItemChecked, which keeps a running count that shows or hides the
 * start bar; a click on that bar notifies the registered UsersFragmentEvents listener.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.ui.golive.adapters.AddUsersToBroadcastCursorAdapter;
import com.galrerel.geeveeapp.utils.Logger;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddUsersToBroadcastFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AddUsersToBroadcastCursorAdapter.Callback {

	/**
	 * These radio buttons act as tabs: their checked state decides which loader is restarted and
	 * which loader results are accepted in onLoadFinished.
	 */
	private RadioButton galrerel, groups, favorites;
	private AddUsersToBroadcastCursorAdapter mAdapter;
	private LinearLayout start;
	private StickyListHeadersListView mList;
	/**
	 * Number of selected users, seeded from the database in onStart and then moved by one on each
	 * onItemChecked call.
	 */
	private int mSelectedCounter = 0;
	/**
	 * Must be set through setFragmentEventListener before the start bar is clicked, since its
	 * click handler calls this listener directly.
	 */
	private UsersFragmentEvents mCallback;
	private SearchView searchView;

	// this is passed at launch to know if we are just starting the broadcast or adding users
	private String roomid = "-1";

	public void setFragmentEventListener(UsersFragmentEvents listener) {
		mCallback = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		// onStart runs after onCreateView, so the radio buttons and start bar are already bound
		// here; the null search makes the first load unfiltered.
		super.onStart();
		Bundle args = new Bundle();
		args.putString("search", null);

		//get most adequate loader
		int loader = 0;// galrerel
		// If no button is checked, loader stays 0 and no "fav" key is put, so onCreateLoader reads
		// the boolean default false.
		if (galrerel.isChecked()) {
			loader = 0;
			args.putBoolean("fav", false);
		} else if (groups.isChecked()) {
			loader = 1;
			args.putBoolean("fav", false);
		} else if (favorites.isChecked()) {
			// favourites are loaded by the users loader with the "fav" flag
			loader = 0;
			args.putBoolean("fav", true);
		}

		//restart loader to load a Query to the Content Provider
		getActivity().getSupportLoaderManager().restartLoader(loader, args, this);

		// get number of current users selected
		mSelectedCounter = BroadcastUsersHelper.getHelper(getActivity()).countUsersInBroadcast(roomid);
		// The count is reloaded on every start so it matches the rows stored for roomid; start is
		// only shown here, never hidden.
		if (mSelectedCounter > 0) {
			start.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.layout_broadcast_add_users_fragment, container, false);


		// Read before the adapter is built and before any loader runs, because onCreateLoader uses
		// it as the first selection argument and to decide whether users are being added to a
		// running room.
		roomid = getArguments().getString("room");// "-1" if the broadcast is not started yet

		searchView = (SearchView) v.findViewById(R.id.search);
		configureSearchView();

		start = (LinearLayout) v.findViewById(R.id.lay_select);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onUsersAdded();
			}
		});

		mList = (StickyListHeadersListView) v.findViewById(R.id.lv_broadcast);
		mList.setDivider(null);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				//show toast in case the user is exceeding the limit of Conference
				if (!groups.isChecked() && mSelectedCounter == 700) {
					Toast.makeText(getActivity(), R.string.voip_max_conference_participants, Toast.LENGTH_LONG).show();
				}
				// The adapter was given this fragment as its Callback, and onItemChecked adjusts
				// the counter from that side.
				mAdapter.setItemChecked(position);
			}
		});

		galrerel = (RadioButton) v.findViewById(R.id.radio_galrerel);
		galrerel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//load existing galrerel users
				Bundle args = new Bundle();
				args.putBoolean("fav", false);
				args.putString("search", null);

				getActivity().getSupportLoaderManager().restartLoader(0, args, AddUsersToBroadcastFragment.this);
				searchView.setQuery(null, false);
			}
		});


		groups = (RadioButton) v.findViewById(R.id.radio_groups);
		groups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// load groups
				Bundle args = new Bundle();
				args.putBoolean("fav", false);
				args.putString("search", null);

				getActivity().getSupportLoaderManager().restartLoader(1, args, AddUsersToBroadcastFragment.this);
				searchView.setQuery(null, false);
			}
		});

		favorites = (RadioButton) v.findViewById(R.id.radio_favourites);
		favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//get only favourites
				Bundle args = new Bundle();
				args.putBoolean("fav", true);
				args.putString("search", null);

				getActivity().getSupportLoaderManager().restartLoader(0, args, AddUsersToBroadcastFragment.this);
				searchView.setQuery(null, false);
			}
		});

		// The limit of 700 is the same value the item click listener checks; the cursor starts
		// null and is supplied later by onLoadFinished.
		mAdapter = new AddUsersToBroadcastCursorAdapter(getActivity(), null, 0, this, 700, roomid);
		mList.setAdapter(mAdapter);

		return v;
	}

	private void configureSearchView() {


		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// filter names
			@Override
			public boolean onQueryTextChange(String newText) {

				// An empty query becomes null, so it is sent the same way as the unfiltered loads
				// from onStart and the radio buttons; the tab then picks loader 1 for groups or
				// loader 0 for users and favourites.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

				Bundle args = new Bundle();
				args.putBoolean("fav", favorites.isChecked());
				args.putString("search", newFilter);

				if (groups.isChecked()) {
					getActivity().getSupportLoaderManager().restartLoader(1, args, AddUsersToBroadcastFragment.this);
				} else {
					getActivity().getSupportLoaderManager().restartLoader(0, args, AddUsersToBroadcastFragment.this);
				}

				return false;
			}

			// hide keyboard when user submits a query
			@Override
			public boolean onQueryTextSubmit(String query) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return false;
			}
		});


		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				if (searchView != null) {
					// Returning false below lets the SearchView run its default close handling
					// after the query is cleared.
					searchView.setQuery(null, false);
				}// clear text and close search
				return false;
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logger.d(getClass().getSimpleName(), "Create loader: " + id);

		String selection = null;
		String[] selectionArgs;
		//selection args carry the room id, the search text and the favourites/adding flags
		String search = args.getString("search");
		boolean fav = args.getBoolean("fav");
		boolean isadd = !roomid.equals("-1");

		// There are always four arguments, in this order: room id, search text (may be null), fav
		// and isadd. For example, roomid "-1", search "an" and fav true give {"-1", "an", "true",
		// "false"}. Selection stays null, so only these values reach the provider.
		selectionArgs = new String[]{roomid, search, String.valueOf(fav), String.valueOf(isadd)};

		// Any id other than 0 goes to the groups URI.
		if (id == 0) {
			return new CursorLoader(getActivity(), BroadcastProvider.CONTENT_URI_BROADCASTS_SELECTION_USERS, null, selection, selectionArgs, null);
		} else {
			return new CursorLoader(getActivity(), BroadcastProvider.CONTENT_URI_BROADCASTS_SELECTION_GROUPS, null, selection, selectionArgs, null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Logger.d(getClass().getSimpleName(), "Load Finished... ");
		// With groups checked, a finishing loader 0 is ignored, and the reverse holds for the
		// other tabs. swapCursor leaves the old cursor for the loader to close.
		if ((galrerel.isChecked() || favorites.isChecked()) && loader.getId() == 0) {
			mAdapter.swapCursor(c);
		}
		if (groups.isChecked() && loader.getId() == 1) {
			mAdapter.swapCursor(c);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.d(getClass().getSimpleName(), "Load Reset...");
		// On reset, the same tab-matching rule clears only the cursor of the loader whose tab is
		// shown.
		if ((galrerel.isChecked() || favorites.isChecked()) && loader.getId() == 0) {
			mAdapter.swapCursor(null);
		}
		if (groups.isChecked() && loader.getId() == 1) {
			mAdapter.swapCursor(null);
		}
	}

	@Override
	public void onItemChecked(String user, boolean isChecked) {

		// For example, with 2 users selected, unchecking one gives 1 and keeps start visible, and
		// unchecking another gives 0 and hides it.
		if (isChecked) {
			mSelectedCounter++;
		} else {
			mSelectedCounter--;
		}
		if (mSelectedCounter > 0) {
			start.setVisibility(View.VISIBLE);// Start Broadcast Possible
		} else {
			start.setVisibility(View.GONE);// Start Broadcast not possible
		}

	}

	@Override
	public void onCountOverflow() {

	}

	/**
	 * Implemented by the host to react when the start bar is clicked.
	 */
	public interface UsersFragmentEvents {
		public void onUsersAdded();
	}

}
