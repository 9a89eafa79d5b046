/*
 * Lists starred contacts in a swipeable list fed by one CursorLoader over ContactProvider's
 * "contactsstarred" path, which is reloaded on every resume. Each load either fills the adapter
 * and shows the list with an add-to-favorites link, or, when empty, shows a placeholder layout
 * instead. Tapping a row opens one of three profile activities, chosen from the row's columns.
 * Both add controls launch ContactAddFavoriteListActivity for a result, and a true
 * RESULT_CODE_FAVORITES extra in the reply triggers a reload.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.addfriends.fragments.BaseAddFriendsFragment;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.contacts.ContactAddFavoriteListActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelNoFriendActivity;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.FriendsFragmentAllContactsAdapter;
import com.galrerel.geeveeapp.utils.ImageHelper;

public class FavoritesFriendsFragment extends BaseAddFriendsFragment 
										implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Id of the single loader; onLoadFinished ignores results from any other id.
	 */
	private int LOADER_ID = 10;
	
	private SwipeListView favoriteListView;
	private FriendsFragmentAllContactsAdapter adapterFavorites;
	private TextView addToFavoritesTxt;
	/**
	 * Boolean extra read from the reply of ContactAddFavoriteListActivity; a value of true makes
	 * the list reload.
	 */
	public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";
	public static final String CONTACT_ID = "CONTACT_ID";
	/**
	 * Request code matched in onActivityResult to recognise the reply from the add-favorites
	 * screen.
	 */
	private static final int REQUEST_CODE_FAVORITES = 110;
	private LinearLayout noFavoritesFriendsLayout;
	private Button addFriendsToFavorites;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.layout_friends_favorites_tab_fragment, null);
		v.setBackgroundColor(getResources().getColor(R.color.white_color));
		favoriteListView = (SwipeListView) v.findViewById(R.id.friends_galrerel_favorites_list);
		addToFavoritesTxt = (TextView) v.findViewById(R.id.friends_add_to_favorites_text);
		addFriendsToFavorites = (Button) v.findViewById(R.id.friends_add_friends_to_favorites_btn);
		noFavoritesFriendsLayout = (LinearLayout) v.findViewById(R.id.friends_no_favorites_friends_layout);
		
		
		favoriteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		favoriteListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}
			
			@Override
			public void onStartClose(int position, boolean right) {}
			
			@Override
			public void onOpened(int position, boolean toRight) {
				
				favoriteListView.closeOpenedItemsLess(position);
				
			}
			
			@Override
			public void onMove(int position, float x) {}
			
			@Override
			public void onListChanged() {}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Refreshes the rows after a dismiss, so the list redraws from the current cursor.
				adapterFavorites.notifyDataSetChanged();
			}
			
			@Override
			public void onClosed(int position, boolean fromRight) {
			}
			
			@Override
			public void onClickFrontView(int position) {
				openProfile(position);
			}
			
			@Override
			public void onClickBackView(int position) {}
		});

		favoriteListView.setSwipeMode(3);
		favoriteListView.setSwipeActionLeft(0);
		favoriteListView.setSwipeActionRight(0);
		// The side offsets are converted from 40dp to pixels, so they scale with screen density.
		favoriteListView.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
		favoriteListView.setOffsetRight(ImageHelper.convertDpToPixel(40f));
		favoriteListView.setAnimationTime(0);
		favoriteListView.setFastScrollEnabled(true);
		
		// The placeholder and the add link both stay hidden until the first load decides which one
		// to show.
		noFavoritesFriendsLayout.setVisibility(View.GONE);
		addToFavoritesTxt.setVisibility(View.GONE);
		
		// The adapter is created with no cursor; the loader's result is swapped in later by
		// buildFavorites.
		adapterFavorites = new FriendsFragmentAllContactsAdapter(getActivity(), null, 0);
		
		createRosterAdapter();
		favoriteListView.setAdapter(adapterFavorites);
		// Loader LOADER_ID with a null bundle loads every starred contact.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		
		addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContactAddFavoriteListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FAVORITES);
				
			}
		});
		
		addToFavoritesTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContactAddFavoriteListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FAVORITES);
			}
		});

		return v;
	}
	@Override
	public void onResume() {
		// Restarting on each resume means the list reflects the provider's current data after
		// returning from another screen.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
		super.onResume();
	}
	private void  buildFavorites(Cursor cursor) {
		// An empty result leaves the adapter's cursor as it was and swaps the list for the
		// placeholder. Otherwise the new cursor goes in, and the list and the add link are shown.
		if(cursor == null || cursor.getCount() == 0){
			noFavoritesFriendsLayout.setVisibility(View.VISIBLE);
			favoriteListView.setVisibility(View.GONE);
			addToFavoritesTxt.setVisibility(View.GONE);
		}else{
			adapterFavorites.swapCursor(cursor);
			adapterFavorites.notifyDataSetChanged();
			noFavoritesFriendsLayout.setVisibility(View.GONE);
			addToFavoritesTxt.setVisibility(View.VISIBLE);
			favoriteListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * grouping_id > 0 marks a GalreRel contact. Among those, SubscriptionStatus.BOTH opens the
	 * friend profile and anything else the non-friend profile. Other contacts open the plain
	 * profile. Each receives the row's _id as "id".
	 */
	private void openProfile(int position) {
		Cursor c = adapterFavorites.getCursor();
		if(c == null || c.isClosed())
			return;
		
		// The click position from the front view is used as a cursor row, so the shared adapter
		// cursor is moved there before any column is read.
		c.moveToPosition(position);
		boolean galrerel = c.getLong(c.getColumnIndex("grouping_id")) > 0;
		long id = c.getLong(c.getColumnIndex("_id"));
		Intent intent;
		if (galrerel) {
			boolean friend = c.getInt(c.getColumnIndex("subscription_status")) == ContactsTable.SubscriptionStatus.BOTH;
			if(friend)
				intent = new Intent(getActivity(), ContactProfileGalreRelFriendActivity.class);
			else
				intent = new Intent(getActivity(), ContactProfileGalreRelNoFriendActivity.class);
		} else {
			intent = new Intent(getActivity(), ContactProfileActivity.class);
		}
		intent.putExtra("id", id);
		startActivity(intent);
	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a reply to REQUEST_CODE_FAVORITES that carries RESULT_CODE_FAVORITES as true
		// reloads the list; the decision rests on that extra, not on resultCode.
		if(requestCode == REQUEST_CODE_FAVORITES && data != null){
			if(data.hasExtra(RESULT_CODE_FAVORITES) && data.getBooleanExtra(RESULT_CODE_FAVORITES, false)){
				getLoaderManager().restartLoader(LOADER_ID, null, this);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String[] termSearch = null;
		
		// Every call in this class passes a null bundle, so termSearch stays null and the query
		// carries no selection args.
		if(bundle != null && bundle.containsKey("text")) {
			termSearch = new String[] { bundle.getString("text") };
		}
		return new CursorLoader(getActivity(), Uri.withAppendedPath(
				ContactProvider.CONTENT_URI_CONTACTS, "contactsstarred"), null, null, termSearch, null);

	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Null, closed or foreign-loader cursors are skipped, so buildFavorites only receives open
		// cursors from LOADER_ID.
		if(cursor != null && !cursor.isClosed() && loader.getId() == LOADER_ID) {
			buildFavorites(cursor);
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the list no longer reads it.
		adapterFavorites.swapCursor(null);
		
	}

}
