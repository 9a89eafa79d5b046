/*
 * Shows every contact in a swipeable list fed by a CursorLoader on the provider's
 * contactsallandsearchv2 path, and lets the user search, open profiles, invite people and answer
 * friend requests. The search view stores the query in bundleSearch and restarts the loader with
 * it. onCreateLoader passes that text as selection arguments, and onLoadFinished swaps the new
 * cursor into the adapter. A query longer than three characters also starts a remote search, and
 * its success or error callback hides the progress bar and restarts the loader with the current
 * query. Adapter callbacks for GalreRel, address book and subscription rows lead to the base
 * fragment's friend request, invite and accept-or-remove methods.
 */
package com.galrerel.geeveeapp.ui.main.fragments.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsSearchHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.addfriends.fragments.BaseAddFriendsFragment;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelNoFriendActivity;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.AllContactsAdapter;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.BaseAllContactsAdapter;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.RestUtils;

public class FriendsAllFragment extends BaseAddFriendsFragment 
		implements LoaderManager.LoaderCallbacks<Cursor>, BaseAllContactsAdapter.RequestCallbackAll, RestConsumerListener {

	/**
	 * The same loader id is used for the initial load and for every restart, so each restart
	 * replaces the previous query on the activity's loader manager.
	 */
	private int LOADER_ID = 10;
	
	private MenuItem searchItem;
	private SwipeListView lvContacts;
	private AllContactsAdapter adapter; 
	private ProgressBar progress;
	private View notFoundText;
	private LinearLayout noFriendsLayout;
	private Account account;
	/**
	 * A null bundleSearch means no filter; otherwise it holds the query under "text".
	 * onLoadFinished also checks it to decide whether an empty result counts as "not found".
	 */
	private Bundle bundleSearch = null;
	
	SearchView searchView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null arguments make the first load unfiltered.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.layout_friends_all_fragment, null);
		v.setBackgroundColor(getResources().getColor(R.color.white_color));
		lvContacts = (SwipeListView) v.findViewById(R.id.friends_list_listview);
		noFriendsLayout = (LinearLayout) v.findViewById(R.id.friends_no_friends_layout);
		progress = (ProgressBar) v.findViewById(R.id.search_contact_list_progress);
		progress.setVisibility(View.GONE);
		notFoundText = v.findViewById(R.id.text_contacts_not_found);
		notFoundText.setVisibility(View.GONE);

		lvContacts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvContacts.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				lvContacts.closeOpenedItemsLess(position);
			}
			@Override
			public void onClosed(int position, boolean fromRight) {}
			@Override
			public void onListChanged() {}
			@Override
			public void onMove(int position, float x) {}
			@Override
			public void onStartOpen(int position, int action, boolean right) {}
			@Override
			public void onStartClose(int position, boolean right) {}
			@Override
			public void onClickFrontView(int position) {
				// Tapping a row's front view opens a profile; taps on the back view do nothing.
				openProfile(position);
			}
			@Override
			public void onClickBackView(int position) {}
			@Override
			public void onDismiss(int[] reverseSortedPositions) {}
		});
		lvContacts.setSwipeMode(3);
		lvContacts.setSwipeActionLeft(0);
		lvContacts.setSwipeActionRight(0);
		// When a row is swiped open, 40dp of its front view stays visible on either side.
		lvContacts.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
		lvContacts.setOffsetRight(ImageHelper.convertDpToPixel(40f));
		lvContacts.setAnimationTime(0);

		noFriendsLayout.setVisibility(View.GONE);

		// The adapter starts with no cursor; onLoadFinished supplies one once the loader delivers.
		adapter = new AllContactsAdapter(getActivity(), null, 0, this);
		createRosterAdapter();

		lvContacts.setAdapter(adapter);
		account = AccountHelper.getHelper(getActivity()).getAccount();
		return v;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Without a "text" entry the provider gets no selection arguments. For example, the query
		// "ann" becomes the arguments {"ann"}. Projection, selection and sort order are left null,
		// so the provider path decides them.
		String[] termSearch = null;
		if (bundle != null && bundle.containsKey("text")) {
			termSearch = new String[]{
					bundle.getString("text")	
			};
		} 
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(), Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, 
						"contactsallandsearchv2"), 
				null, null, 
				termSearch
				, null);
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// "Not found" is shown only during a search, when the cursor is empty and the progress bar
		// is not showing. While a remote search is running, an empty local result stays silent.
		notFoundText.setVisibility(View.GONE);
		if (bundleSearch != null) {
			if (!cursor.moveToFirst() && progress != null && !progress.isShown()) {
				notFoundText.setVisibility(View.VISIBLE);
			}
		}
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it never reads a cursor the loader has released.
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClickedGalreRel(long userId, String name, boolean accept) {
		Contact c = ContactsHelper.getHelper(getActivity()).getContactByIdorUserId(userId);
		// For a contact that already has an OUTGOING request, the stored row id and user id are
		// passed with the flag true; otherwise the id from the click is used.
		if (c != null && c.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.OUTGOING) {
			friendRequestSent(c.getId(), c.getUserId(), name, true);
		} else {
			friendRequestSent(userId, name);
		}
	}

	@Override
	public void onItemClickedAddressbook(final long id, String name) {

		String desc = getString(R.string.how_would_you_like_invite_to);

		DialogInterface.OnClickListener bysms = null, bymail = null;

		// Each invite option gets a listener only if the contact has at least one phone or mail
		// row; otherwise null is passed to the dialog for that channel. The cursors are closed
		// right after the check because the listeners capture only the id.
		Cursor c = getContactPhones(id);
		if (c != null) {
			if (c.moveToFirst()) {
				bysms = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inviteBySms(id);
					} 
				};
			}
			if (!c.isClosed()) {
				c.close();
			}
		}

		Cursor c2 = getContactMail(id);
		if (c2 != null) {
			if (c2.moveToFirst()) {
				bymail = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inviteByEmail(id);
					} 
				};
			}
			if (!c2.isClosed()) {
				c2.close();
			}
		}
		
		DialogFactory.getInstance().showInviteFriendSmsORMailDialog(getActivity(), desc, bysms, bymail);

	}

	@Override
	public void onItemClicked(long userId, String name, boolean accept) {
		acceptOrRemoveSubscription(accept, userId, name);
	}


	private void openProfile(int position) {
		Cursor c = adapter.getCursor();
		if (c != null && !c.isClosed()) {
			// Rows whose resource is "search_ws", in any letter case, open nothing.
			c.moveToPosition(position);
			String resource = c.getString(c.getColumnIndex("resource"));
			if (resource != null && resource.equalsIgnoreCase("search_ws")){
				return;
			}
			// GalreRel contacts open the friend profile only with a BOTH subscription. Any other
			// GalreRel contact opens the non-friend profile, and everything else opens the plain
			// profile.
			boolean galrerel = c.getLong(c.getColumnIndex("grouping_id")) > 0;
			long id = c.getLong(c.getColumnIndex("_id"));
			Intent intent;
			if (galrerel) {
				int substatus = c.getInt(c.getColumnIndex("subscription_status"));
				boolean isFriend = (substatus == ContactsTable.SubscriptionStatus.BOTH);
				if (isFriend) {
					intent = new Intent(getActivity(), ContactProfileGalreRelFriendActivity.class);
				} else {
					intent = new Intent(getActivity(), ContactProfileGalreRelNoFriendActivity.class);
				}
			} else {
				intent = new Intent(getActivity(), ContactProfileActivity.class);
			}
			// The extra "id" is the row's _id, which the profile activities receive in every
			// branch.
			intent.putExtra("id", id);
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.friends_tab_menu, menu);
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Building the menu clears any earlier query and reloads the full list.
		searchView.setQuery(null, false);
		bundleSearch = null;
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundleSearch, this);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(getActivity());
				// Returning false leaves the submit to SearchView's default handling after the
				// keyboard is hidden.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Empty text clears the filter. Every change restarts the loader and closes any
				// opened rows, whose positions may change with the new cursor.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
				if (newFilter != null) {
					bundleSearch = new Bundle();
					bundleSearch.putString("text", newFilter);
				} else {
					bundleSearch = null;
				}
				if (lvContacts != null) {
					lvContacts.closeOpenedItems();
				}
				getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundleSearch, FriendsAllFragment.this);
				// Only queries longer than three characters go to the remote search: "abcd" does
				// and "abc" does not. The account read in onCreateView supplies the user id.
				if (!TextUtils.isEmpty(newFilter) && newFilter.length() > 3) {
					showProgress();
					ContactsSearchHelper.getHelper(getActivity()).search(newFilter,
							String.valueOf(account.getUser_id()), null, getActivity(), FriendsAllFragment.this);
				}
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Returning true lets the search view expand; collapsing clears the query and
				// reloads the unfiltered list.
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (searchView != null) {
					searchView.setQuery(null, false);
				}
				bundleSearch = null;
				getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundleSearch, FriendsAllFragment.this);
				return true;
			}
		});

		MenuItem addfriends = menu.findItem(R.id.action_invite);
		addfriends.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// The shared text combines the account's galrerel id, formatted into the invite
				// string, with the promotion text, and is sent through a chooser.
				String shareBody = getString(R.string.registration_invitefriends_smstext,
						AccountHelper.getHelper(getActivity()).getAccount().getGalrerel_id())
						+ " " + getString(R.string.promote_galrerel_text_for_share_link);

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.invite)));
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		ContactsHelper.getHelper(getActivity()).updateNewGalreRelContacts();
	}

	private void showProgress() {
		// runOnUiThread lets REST callbacks call this from any thread. Nothing is posted while the
		// activity is missing or finishing.
		if (progress != null && getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	private void hideProgress() {
		if (progress != null && getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reloads with the current query before hiding the progress bar, so an empty
					// result can then show "not found".
					getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundleSearch, FriendsAllFragment.this);
					progress.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void responseSuccess(Object response) {
		// Success and error end the same way: the progress bar is hidden and the list reloads.
		hideProgress();
	}

	@Override
	public void responseError(RestUtils.RestError obj) {
		hideProgress();
	}

}
