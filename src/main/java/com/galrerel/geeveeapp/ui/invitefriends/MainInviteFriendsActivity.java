/*
 * Runs the add-friends screen: four menu entries open other invite screens, and one list shows
 * incoming friend requests read from the local contact provider, followed by pages of friend
 * suggestions fetched over REST. The cursor loader delivers the requests, which refill the adapter
 * and start the first suggestions request; later pages are requested by the scroll listener. The
 * fields mPagenumber, loading and mIsLastPage are shared by the loader callback, the scroll
 * listener and the REST callback. A data set observer removes the requests header once no request
 * row remains in the adapter.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.FriendsSuggestions;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.utils.AsyncContactAutomation;
import com.galrerel.geeveeapp.utils.AsyncContactsMatcher;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.ArrayList;

public class MainInviteFriendsActivity extends BaseInviteFriendActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private View promote_galrerel;
	private View search_galrerel;
	private View find_friends;
	private View invite_friends;

	private ListView listView;

	public float startY;
	public float lastY;

	private FriendsAddSuscriptionAdapter adapter;

	private View titlelist;
	private View footerView;
	private ProgressBar loadingList;

	/**
	 * Number of the next suggestions page to request, starting at 1; it goes up after each
	 * successful page and goes back to 1 when incoming requests refill the adapter.
	 */
	private int mPagenumber = 1;
	private boolean mIsLastPage;
	/**
	 * Starts true, so the scroll listener stays idle until the first suggestions page has been
	 * added; it is set again while a scroll-triggered request is pending and cleared only by a
	 * successful update.
	 */
	private boolean loading = true;
	/**
	 * Used both as the page size sent to the server and as how many rows before the end the scroll
	 * listener asks for the next page.
	 */
	private int visibleThreshold = 5;

	private ObserverList observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_invite_friends_activity);

		getSupportActionBar().setTitle(
				getString(R.string.invite_friend_add_friends));
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		LayoutInflater mInflater = LayoutInflater.from(this);

		promote_galrerel = findViewById(R.id.main_invite_friend_menu_promote_galrerel);
		search_galrerel = findViewById(R.id.main_invite_friend_menu_search_galrerel);
		find_friends = findViewById(R.id.main_invite_friend_menu_find_friends);
		invite_friends = findViewById(R.id.main_invite_friend_menu_invite_friends);

		setOnClickMenu();

		// This header holds both the requests title and the progress bar that the first
		// suggestions response, success or error, hides.
		titlelist = mInflater.inflate(R.layout.title_list_invite_friend, null);
		loadingList = (ProgressBar) titlelist
				.findViewById(R.id.invite_friends_progress_title);

		listView = (ListView) findViewById(R.id.invite_friends_list_suggestions);

		// The footer reuses the header layout with a loading text and is visible only while a
		// scroll-triggered page request is pending.
		footerView = mInflater.inflate(R.layout.title_list_invite_friend, null);
		((TextView) footerView.findViewById(R.id.invite_friends_list_title))
				.setText(R.string.progress_loading);
		footerView.setVisibility(View.GONE);

		listView.addHeaderView(titlelist);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(new EndlessScrollListener(visibleThreshold));

		adapter = new FriendsAddSuscriptionAdapter(MainInviteFriendsActivity.this
				, R.layout.layout_invite_friends_item_request);

		// Registered right after the adapter is created, so every later add or clear re-checks
		// whether the requests header is still needed.
		observer = new ObserverList();
		adapter.registerDataSetObserver(observer);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		createRosterAdapter();

		// Loader 0 reads the incoming requests, and its result in onLoadFinished is what sends the
		// first suggestions request.
		getSupportLoaderManager().initLoader(0, null, this);
		SerialExecutor.getInstance().execute(
				new AsyncContactAutomation(this));
		SerialExecutor.getInstance().execute(
				new AsyncContactsMatcher(this));
		
	}

	/**
	 * Turns each cursor row into a FriendInfo with inviteme set, which is how ObserverList tells
	 * request rows from suggestion rows; a null or empty cursor yields no rows and only removes
	 * the header.
	 */
	private void getGalreRelContactsIncoming(Cursor cursor) {

		ArrayList<FriendInfo> listIncoming = new ArrayList<FriendInfo>();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				FriendInfo f = new FriendInfo();

				f.setFirst_name(cursor.getString(cursor
						.getColumnIndex("first_name")));
				f.setLast_name(cursor.getString(cursor
						.getColumnIndex("last_name")));
				f.setGalrerel_id(cursor.getString(cursor
						.getColumnIndex("galrerel_id")));
				f.setUser_id(cursor.getString(cursor
						.getColumnIndex("user_id")));
				f.setSubscription_status(cursor.getInt(cursor
						.getColumnIndex("subscription_status")));
				f.setInviteme(true);
				listIncoming.add(f);

			} while (cursor.moveToNext());
		}

		// Any request replaces all adapter contents, suggestions included, and resets the page
		// counter, so suggestions are fetched again from page 1 below the requests.
		if (listIncoming.size() > 0) {
			((TextView) titlelist
					.findViewById(R.id.invite_friends_list_title))
					.setText(R.string.invite_friend_friends_requests);
			adapter.clear();
			mPagenumber = 1;

			for (FriendInfo p : listIncoming) {
				adapter.add(p);
			}
		
			// Removing before adding keeps a reload from registering the same header view twice.
			listView.removeHeaderView(titlelist);
			listView.addHeaderView(titlelist);

		} else {
			listView.removeHeaderView(titlelist);
		}

		// With no requests and a counter already past 1, nothing is requested here and paging
		// stays with the scroll listener.
		if (mPagenumber == 1) {
			getFriendsSuggestions(mPagenumber, visibleThreshold);
		}
	}

	private void setOnClickMenu() {

		search_galrerel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainInviteFriendsActivity.this,
						SearchGalreRelActivity.class);
				startActivity(intent);
			}
		});

		find_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainInviteFriendsActivity.this,
						FindFriendsActivity.class);
				startActivity(intent);
			}
		});

		invite_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainInviteFriendsActivity.this,
						InviteFriendsActivity.class);
				startActivity(intent);
			}
		});

		promote_galrerel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainInviteFriendsActivity.this,
						PromoteFriendsActivity.class);
				startActivity(intent);
			}
		});

	}

	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 5;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// With the threshold 5: 20 items, 8 visible and first visible 7 give 20 - 8 = 12 <= 5
			// + 7, so the next page is requested; with first visible 6 the test is 12 <= 11,
			// false.
			if (!loading && !(mIsLastPage)
					&& (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
				// Near the end of the list: request the next page of suggestions
				loading = true;
				footerView.setVisibility(View.VISIBLE);
				getFriendsSuggestions(mPagenumber, visibleThreshold);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	/**
	 * Appends one server page after the rows already in the adapter, then advances the page
	 * counter and stores whether the server reported the last page, which stops further scroll
	 * requests.
	 */
	private void updateFriendsSuggestionsList(FriendsSuggestions f) {

		// On page 1 a row with user id "-1" goes ahead of the suggestions; an empty first page
		// adds no such row.
		if (mPagenumber == 1 && f.getPeople().size() > 0) {
			FriendInfo title = new FriendInfo();
			title.setUser_id("-1");

			adapter.add(title);
		}
		for (FriendInfo p : f.getPeople()) {
			adapter.add(p);
		}

		adapter.notifyDataSetChanged();
		// Clearing loading here is what lets the scroll listener ask for the next page.
		loading = false;
		mPagenumber++;
		mIsLastPage = f.isLast_page();

	}

	/**
	 * Each call builds its own MeRestConsumer and listener; both outcomes hide the header spinner
	 * and the footer, but only a FriendsSuggestions success changes the list or the paging fields,
	 * so after an error loading stays true.
	 */
	private void getFriendsSuggestions(int page, int page_size) {

		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				hideLoadingList();
				footerView.setVisibility(View.GONE);
				if (response instanceof FriendsSuggestions) {
					FriendsSuggestions f = (FriendsSuggestions) response;
					updateFriendsSuggestionsList(f);
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingList();
				footerView.setVisibility(View.GONE);
			}

		};

		MeRestConsumer rest = new MeRestConsumer(MainInviteFriendsActivity.this, null);
		rest.getFriendsSuggestions(page, page_size, listener);

	}

	private void hideLoadingList() {
		if (loadingList != null)
			loadingList.setVisibility(View.GONE);
	}

	/**
	 * The up arrow finishes this screen; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		// Handle icon presses
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,
			Cursor cursor) {
		// Only loader 0 is handled; other ids are ignored.
		switch (loader.getId()) {
		case 0:
			getGalreRelContactsIncoming(cursor);
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		CursorLoader cr = null;
		switch (id) {
		case 0:
			// Queries the contact provider's "contactsincominglist" path with no projection,
			// selection or sort order; any other id returns null.
			cr = new CursorLoader(this, Uri.withAppendedPath(
					ContactProvider.CONTENT_URI_CONTACTS,
					"contactsincominglist"), null, null, null,
					null);

			break;

		default:
			break;
		}

		return cr;
	}

	@Override
	protected void onDestroy() {
		// The observer is detached before the base teardown, so later adapter changes no longer
		// reach this screen's views.
		adapter.unregisterDataSetObserver(observer);
		super.onDestroy();
	}

	/**
	 * On each adapter change, an empty adapter or one holding only suggestions removes the
	 * requests header, while any row with inviteme set keeps it.
	 */
	private class ObserverList extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();

			if (adapter != null) {
				boolean headerexists = false;
				for (int i = 0; i < adapter.getCount(); i++) {
					headerexists = adapter.getItem(i)
							.isInviteme();

					if (headerexists) {
						break;
					}
				}

				if (!headerexists && listView != null) {
					listView.removeHeaderView(titlelist);
				}
			}
		}

	}

}
