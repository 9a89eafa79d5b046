/*
 * Shows the chat list tab. A CursorLoader over the chat provider's "list" path fills a swipeable
 * list, and a second loader carrying the search text fills a separate sticky-header list. Loader 0
 * is the full list and loader 1 is the search; the isSearching flag, set by the search view's text
 * listener, decides which result is applied and which list is visible. Tapping a row opens
 * ChatRoomActivity for an existing chat, or for a contact row with no chat it either creates the
 * first chat or goes to friendRequestSent. A roster service connection built in onCreate hands its
 * roster adapter to the chat list adapter.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.ui.addfriends.AddFriendsActivity;
import com.galrerel.geeveeapp.ui.addfriends.fragments.BaseAddFriendsFragment;
import com.galrerel.geeveeapp.ui.chat.AddChatActivity;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.ChatFragmentCursorAdapter;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.ChatFragmentSearchCursorAdapter;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Uses fields and helpers inherited from BaseAddFriendsFragment: mServiceIntent,
 * mServiceConnection, isService, mRosterAdapter, friendRequestSent and hideSoftKeyboard.
 */
public class ChatFragment extends BaseAddFriendsFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "ChaFragment";
	private SwipeListView mList;
	private StickyListHeadersListView mListSearch;
	private ProgressBar progress;
	private View lay_add_chat;
	private View lay_add_contacts;
	private View layout_update_app; 
	
	private Button btnAddContacts;
	private ImageButton btnAddChat;
	
	private ChatFragmentCursorAdapter mAdapter;
	private ChatFragmentSearchCursorAdapter mAdapterSearch;
	/**
	 * True while a non-empty query is typed; onLoadFinished uses it to drop a result from the
	 * loader that no longer matches the current mode.
	 */
	private boolean isSearching;
	private SearchView searchChatView;
	private MenuItem searchChatItem;
	/**
	 * Holds the current query under the key "text" for loader 1, or null when no search is active.
	 */
	private Bundle bundleSearch = null;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The activity is already attached when onCreate runs, so getActivity() is usable here;
		// this call only builds the service intent and connection.
		createRosterAdapter();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new ChatFragmentCursorAdapter(getActivity());
		mList.setAdapter(mAdapter);
	
		mAdapterSearch = new ChatFragmentSearchCursorAdapter(getActivity());
		mListSearch.setAdapter(mAdapterSearch);
		isSearching = false;
		// Loader 0 with no bundle loads the unfiltered chat list. onActivityCreated runs after
		// onCreateView, so both lists exist when their adapters are attached above.
		getLoaderManager().initLoader(0, null, this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.layout_chats_list_tab_fragment, null);

		mList = (SwipeListView) v.findViewById(R.id.chat_list_listview);
		mList.setSwipeMode(3);
		mList.setSwipeActionLeft(0);
		mList.setSwipeActionRight(0);
		mList.setOffsetLeft(40f);
		mList.setOffsetRight(40f);
		mList.setAnimationTime(0);
		mList.setSwipeOpenOnLongPress(true);
		mList.setFastScrollEnabled(true);
		lay_add_chat = v.findViewById(R.id.lay_chatlist_create_first_chat);
		lay_add_contacts = v.findViewById(R.id.lay_chatlist_add_contacts);
		btnAddChat = (ImageButton) v.findViewById(R.id.btn_chat_list_addchat);
		btnAddContacts = (Button) v.findViewById(R.id.btn_chat_list_addcontact);
		
		btnAddChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), AddChatActivity.class));
			}
		});
		btnAddContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), AddFriendsActivity.class));
				
			}
		});

		mList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			@Override
			public void onStartOpen(int position, int action, boolean right) {}
			
			@Override
			public void onStartClose(int position, boolean right) {}
			
			@Override
			public void onOpened(int position, boolean toRight) {
				// Passes the newly opened position to closeOpenedItemsLess before checking the
				// row's chat.
				mList.closeOpenedItemsLess(position);
				long id = mAdapter.getItemId(position);
				Chat c = ChatsHelper.getHelper(getActivity()).getChat(id);
				// Rows without an existing chat cannot stay swiped open
				if(c.getId() <= 0) {
					mList.closeAnimate(position);
				}
			}
			
			@Override
			public void onMove(int position, float x) {}
			
			@Override
			public void onListChanged() {}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {}
			
			@Override
			public void onClosed(int position, boolean fromRight) {}
			
			@Override
			public void onClickFrontView(int position) {
				// A front-view tap takes the same path as a search-list tap, with search set to
				// false so that the main adapter supplies the ids.
				onActionClick(position, false);
			}
			
			@Override
			public void onClickBackView(int position) {}
		});

		progress = (ProgressBar) v.findViewById(R.id.chat_list_progress);
		
		// Both empty-state prompts start hidden; onLoadFinished reveals one of them only when the
		// full list comes back empty.
		lay_add_chat.setVisibility(View.GONE);
		lay_add_contacts.setVisibility(View.GONE);

		mListSearch = (StickyListHeadersListView) v.findViewById(R.id.chat_list_search_listview);
		mListSearch.setDivider(null);
		mListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				onActionClick(position, true);
			}
		});
		
		
		layout_update_app = v.findViewById(R.id.layout_update_app);
		layout_update_app.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFactory.getInstance().showUpdateApplicationDialog(ChatFragment.this.getActivity());
				
			}
		});
		
		if(AppUtils.isUpdateNeeded(getActivity())){
			layout_update_app.setVisibility(View.VISIBLE);
		} else {
			layout_update_app.setVisibility(View.GONE);
		}
		return v;
	}
	
	/**
	 * Takes the tapped row's id from whichever adapter owns the list, then looks up a stored Chat
	 * for it. A chat id above 0 opens ChatRoomActivity directly; otherwise the row stands for a
	 * contact.
	 */
	private void onActionClick(int position, boolean search) {
		
		long id;
		
		if(search)
			id = mAdapterSearch.getItemId(position);
		else 
			id = mAdapter.getItemId(position);
		
		Chat c = ChatsHelper.getHelper(getActivity()).getChat(id);
		Intent i = new Intent(getActivity(), ChatRoomActivity.class);
		i.putExtra("user", c.getUser());
		i.putExtra("isroom", c.isRoom());
		
		if(c.getId() > 0) {
			i.putExtra("user", c.getUser());
			i.putExtra("isroom", c.isRoom());
			startActivity(i);
		} else {
			// With no stored chat, the adapter's user id column is used instead of the row id to
			// find the contact; a missing contact leaves the tap with no effect.
			if(search)
				id = mAdapterSearch.getUserId(position);
			else 
				id = mAdapter.getUserId(position);
			
			Contact contact = ContactsHelper.getHelper(getActivity()).getContactByIdorUserId(id);
			if(contact != null) {
				// Subscription status 0 calls friendRequestSent with the full contact's user id
				// and display name; nothing happens if the full contact or its profile is missing.
				if(contact.getSubscriptionStatus() == 0) {
					contact = ContactsHelper.getHelper(getActivity()).getFullContactByUserId(String.valueOf(contact.getUserId()));
					if(contact != null && contact.getProfile() != null) {
						friendRequestSent(contact.getUserId(), contact.getProfile().getDisplayName());
					}
				} else {
					
					// Any other status opens a room. The user is derived from the contact id, a
					// first chat is created only if none exists for that user, and the "user"
					// extra set earlier is replaced.
					String user = ChatUtils.getUser(getActivity(), contact.getId());
					if(!ChatsHelper.getHelper(getActivity()).existsChatForUser(user)){
						ChatUtils.createFirstChat(getActivity(), user);
					}
					i.putExtra("user", user);
					startActivity(i);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the tab becomes visible, the action bar title switches to chats and the stored
		// search bundle is dropped.
		if(isVisibleToUser && getActivity() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.generic_text_chats);
			bundleSearch = null;
		}
		// Runs on every visibility change, whether the tab is shown or hidden: any non-empty query
		// is cleared without submitting it.
		if(searchChatView != null && searchChatView.getQuery() != null && searchChatView.getQuery().length() > 0) {
			searchChatView.setQuery(null, false);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (searchChatItem != null){
			MenuItemCompat.collapseActionView(searchChatItem);
		}
		// Reloads the full chat list on each resume, so the list reflects the provider's current
		// data.
		getLoaderManager().restartLoader(0, null, this);
		if(mList != null) {
			mList.invalidate();
			mList.requestLayout();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated on every prepare, so searchChatItem and
		// searchChatView point at fresh objects and their listeners are attached again each time.
		menu.clear();

		getActivity().getMenuInflater().inflate(
				R.menu.searchable_chat_list_menu, menu);
		
		searchChatItem = menu.findItem(R.id.action_search_chat);
		searchChatView = (SearchView) MenuItemCompat.getActionView(searchChatItem);
		searchChatView.setQuery(null, false);
		searchChatView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(getActivity());
				// Returning false leaves the submit to SearchView's default handling after the
				// keyboard is hidden.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{					
				// Empty text counts as no filter. Example: typing "an" stores {"text": "an"}, sets
				// isSearching and restarts loader 1; deleting back to "" clears the bundle, unsets
				// isSearching and restarts loader 0.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

				if (newFilter != null) {
			    	bundleSearch = new Bundle();
			    	bundleSearch.putString("text", newFilter);
			    	isSearching = true;
					getLoaderManager().restartLoader(1, bundleSearch, ChatFragment.this);
				} else {
					bundleSearch = null;
					isSearching = false;
					getLoaderManager().restartLoader(0, bundleSearch, ChatFragment.this);
				}
			    return true;
			}
		});
		
		MenuItemCompat.setOnActionExpandListener(searchChatItem, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{				
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				if(searchChatView != null){
					searchChatView.setQuery(null, false);
				}
				
				return true;
			}
		});
	
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Both progress helpers post through runOnUiThread and do nothing when there is no progress
	 * bar or the activity is gone or finishing.
	 */
	private void showProgress() {
		if(progress != null && getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progress.setVisibility(View.VISIBLE);
				}
			});
			
		}
	}
	
	private void hideProgress() {
		if(progress != null && getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Logger.d(TAG, "Create loader...");
		// Only a bundle with "text" produces selection args and shows the spinner, so the spinner
		// appears for search loads alone. For example, {"text": "an"} gives selectionArgs ["an"]
		// with a null selection.
		String[] termSearch = null;
		if(bundle != null && bundle.containsKey("text")) {
			termSearch = new String[] { bundle.getString("text") };
			showProgress();
		}
		// Both loaders query the same "list" path under ChatProvider.CONTENT_URI_CHATS and differ
		// only in their selection args.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(
				ChatProvider.CONTENT_URI_CHATS, "list"), null, null, termSearch,
				null);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The spinner hides for every finished load, including one that is then ignored.
		hideProgress();
		// A result applies only if its loader id matches the current mode. A late search result
		// that arrives after the query was cleared, or the reverse, is dropped.
		if(loader.getId() == 1 && isSearching) {
			mAdapterSearch.swapCursor(data);
			mList.setVisibility(View.GONE);
			mListSearch.setVisibility(View.VISIBLE);
		} else if(loader.getId() == 0 && !isSearching) {
			mListSearch.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mAdapter.swapCursor(data);
			// When rows are present, both prompts are hidden and any swiped-open row is closed.
			// With no rows, the add-contacts prompt shows when the contact count is 0, and the
			// create-chat prompt shows otherwise.
			if(data.moveToFirst()) {
				lay_add_chat.setVisibility(View.GONE);
				lay_add_contacts.setVisibility(View.GONE);
				mList.closeOpenedItems();
			} else {
				if(ContactsHelper.getHelper(getActivity()).countMyGalreRelContacts() == 0) {
					lay_add_contacts.setVisibility(View.VISIBLE);
					lay_add_chat.setVisibility(View.GONE);
				} else {
					lay_add_contacts.setVisibility(View.GONE);
					lay_add_chat.setVisibility(View.VISIBLE);
				}
			}
		}
		Logger.d(TAG, "Loader finished...");
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the main list's cursor, so the adapter no longer holds the reset loader's data.
		hideProgress();
		mAdapter.swapCursor(null);
	}
	
	@Override
	protected void createRosterAdapter() {
		// The intent and connection are built once; later calls find mServiceIntent set and
		// return. Nothing here binds the service.
		if (mServiceIntent == null) {
			mServiceIntent = new Intent(getActivity(), XMPPService.class);
			mServiceIntent
					.setAction("com.galrerel.geeveeapp.XMPPSERVICE.ROSTER");
			mServiceConnection = new ServiceConnection() {
	
				@Override
				public void onServiceDisconnected(ComponentName name) {
					isService = false;
				}
	
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Wraps the binder in the roster interface, marks the service as connected and
					// hands the roster adapter to the chat list adapter.
					mRosterAdapter = new XMPPRosterAdapter(IXMPPRoster.Stub
							.asInterface(service));
					isService = true;
					mAdapter.setRosterAdapter(mRosterAdapter);
				}
			};
		}
	}
}
