/*
 * Shows the user's contacts as three switchable swipe lists, each filled by a CursorLoader that
 * queries a path under the contacts content URI, with a sliding banner of incoming requests above
 * them. The checked radio button is the shared state that decides which loader result is applied,
 * which list is shown and which cursor a row tap reads. Typing in the search view stores the text
 * in a bundle and restarts the checked tab's loader with it, so the provider receives the text as
 * its selection argument. The banner is driven by two flags, invitationShow and
 * isInvitationsVisible, that callers reset before calling invitationsVisible, and the requests
 * loader is restarted the first time the fragment becomes visible after its view is built. The
 * toolbar badge count is stored first and drawn when the options menu is rebuilt.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.addfriends.AddFriendsActivity;
import com.galrerel.geeveeapp.ui.addfriends.fragments.AdapterAddFriendsRequest;
import com.galrerel.geeveeapp.ui.addfriends.fragments.BaseAddFriendsFragment;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.contacts.ContactAddFavoriteListActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelNoFriendActivity;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.FriendsFragmentAllContactsAdapter;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.FriendsFragmentGalreRelContactsAdapter;
import com.galrerel.geeveeapp.utils.ImageHelper;

/**
 * Hosts the three contact tabs (all, GalreRel, favorites) and a pending-requests banner. Loader ids:
 * 0 is all contacts, 1 is GalreRel contacts, 2 is starred contacts and 3 is incoming requests.
 */
public class FriendsFragment extends BaseAddFriendsFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterAddFriendsRequest.RequestCallback {

    public static final String CONTACT_ID = "CONTACT_ID";
    /**
     * Key of the boolean extra read in onActivityResult; only a true value reloads the favorites
     * list.
     */
    public static final String RESULT_CODE_FAVORITES = "RESULT_CODE_FAVORITES";
    /**
     * Assigned in onCreate, so it holds whichever instance was created last.
     */
    public static FriendsFragment instance = null;

    /**
     * Passed when starting the favorites picker; onActivityResult ignores results that carry any
     * other request code.
     */
    private static final int REQUEST_CODE_FAVORITES = 110;
    private SwipeListView lvContacts;
    private SwipeListView galrerelListView;
    private SwipeListView favoriteListView;
    private TextView inviteYourFriends;
    private TextView addToFavoritesTxt;
    private Button inviteFriendsButton;
    private Button addFriendsToFavorites;
    private RadioButton all;
    private RadioButton galrerel;
    private RadioButton favorites;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshLayoutGalreRel;
    private SwipeRefreshLayout swipeRefreshLayoutFavorites;
    private LinearLayout noFriendsLayout;
    private LinearLayout noFavoritesFriendsLayout;
    private FriendsFragmentAllContactsAdapter adapter;
    private FriendsFragmentGalreRelContactsAdapter adapterGalrerel;
    private FriendsFragmentAllContactsAdapter adapterFavorites;
    private MenuItem searchItem;
    /**
     * Null means no filter; otherwise holds the search text under the key "text", which
     * onCreateLoader turns into the selection argument.
     */
    private Bundle bundleSearch = null;
    /**
     * True after each view creation until the fragment is next shown to the user;
     * setUserVisibleHint uses it to restart the requests loader only once per view.
     */
    private boolean creating = true;
    SearchView searchView;
    private AdapterAddFriendsRequest adapterFriendsRequest;
    private ListView listView;
    private View mLayoutPendingRequests;
    private ScrollView friends_scroll_request;
    /**
     * Count drawn on the menu badge; it is applied in onCreateOptionsMenu, not when it is stored.
     */
    private int mNotificationsCount;
    /**
     * True from the moment the banner animation starts until invitationsVisible hides the banner
     * again.
     */
    private boolean isInvitationsVisible;
    /**
     * Gate for invitationsVisible: while false, that method does nothing. Each hiding branch
     * clears it, so callers set it to true again before asking for the banner.
     */
    private boolean invitationShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        FriendsFragment.instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_friends_list_tab_fragment, null);
        v.setBackgroundColor(getResources().getColor(R.color.white_color));

        lvContacts = (SwipeListView) v.findViewById(R.id.friends_list_listview);
        galrerelListView = (SwipeListView) v.findViewById(R.id.friends_galrerel_list);
        favoriteListView = (SwipeListView) v.findViewById(R.id.friends_galrerel_favorites_list);
        inviteYourFriends = (TextView) v.findViewById(R.id.friends_invite_your_friends_text);
        addToFavoritesTxt = (TextView) v.findViewById(R.id.friends_add_to_favorites_text);
        inviteFriendsButton = (Button) v.findViewById(R.id.friends_invite_friends_btn);
        addFriendsToFavorites = (Button) v.findViewById(R.id.friends_add_friends_to_favorites_btn);
        noFriendsLayout = (LinearLayout) v.findViewById(R.id.friends_no_friends_layout);
        noFavoritesFriendsLayout = (LinearLayout) v.findViewById(R.id.friends_no_favorites_friends_layout);

        // Shared by the GalreRel and favorites lists only; the all-contacts list never gets it.
        AbsListView.OnScrollListener mListener = new AbsListView.OnScrollListener() {
            // One field serves both lists because the same listener instance is attached to both,
            // so a position from one list is compared with the last position seen in the other.
            int mLastFirstVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int currentFirstVisibleItem = view.getFirstVisiblePosition();

                // The banner comes back only when a scroll state change finds the list at its
                // first row after it was further down, and the banner is not already up. Example:
                // last first-visible row 5, now 0, so it is shown; now 3 instead, so nothing
                // happens.
                if (!isInvitationsVisible)
                    if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        if (currentFirstVisibleItem == 0) {
                            invitationShow = true;
                            invitationsVisible(true);
                        }
                    }
                mLastFirstVisibleItem = currentFirstVisibleItem;
            }
        };

        /*Contacts*/
        lvContacts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Opening a row's back view calls closeOpenedItemsLess with that row's position; tapping a
        // front view opens the profile for that row.
        lvContacts.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                lvContacts.closeOpenedItemsLess(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // openProfile picks its cursor from the checked tab rather than from this list,
                // which works because only the checked tab's list is visible to tap.
                openProfile(position);
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });
        lvContacts.setSwipeMode(3);
        lvContacts.setSwipeActionLeft(0);
        lvContacts.setSwipeActionRight(0);
        lvContacts.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
        lvContacts.setOffsetRight(ImageHelper.convertDpToPixel(40f));
        lvContacts.setAnimationTime(0);
        lvContacts.setFastScrollEnabled(true);
        // Galrerel
        galrerelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        galrerelListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                galrerelListView.closeOpenedItemsLess(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {

            }

            @Override
            public void onStartClose(int position, boolean right) {

            }

            @Override
            public void onClickFrontView(int position) {
                openProfile(position);
            }

            @Override
            public void onClickBackView(int position) {

            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Redraws the rows from the current cursor after a dismiss.
                adapterGalrerel.notifyDataSetChanged();
            }
        });
        galrerelListView.setSwipeMode(3);
        galrerelListView.setSwipeActionLeft(0);
        galrerelListView.setSwipeActionRight(0);
        galrerelListView.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
        galrerelListView.setOffsetRight(ImageHelper.convertDpToPixel(40f));
        galrerelListView.setAnimationTime(0);
        galrerelListView.setFastScrollEnabled(true);

        galrerelListView.setOnScrollListener(mListener);
        // Favorites
        favoriteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        favoriteListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                favoriteListView.closeOpenedItemsLess(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {

            }

            @Override
            public void onStartClose(int position, boolean right) {

            }

            @Override
            public void onClickFrontView(int position) {
                openProfile(position);
            }

            @Override
            public void onClickBackView(int position) {

            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                adapterFavorites.notifyDataSetChanged();
            }
        });
        favoriteListView.setSwipeMode(3);
        favoriteListView.setSwipeActionLeft(0);
        favoriteListView.setSwipeActionRight(0);
        favoriteListView.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
        favoriteListView.setOffsetRight(ImageHelper.convertDpToPixel(40f));
        favoriteListView.setAnimationTime(0);
        favoriteListView.setFastScrollEnabled(true);

        favoriteListView.setOnScrollListener(mListener);

        // All empty-state views start hidden; the load results decide which of them appear.
        noFriendsLayout.setVisibility(View.GONE);
        noFavoritesFriendsLayout.setVisibility(View.GONE);
        addToFavoritesTxt.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.friends_list_listview_swipe_refresh_layout);
        // All four refresh colours are transparent, so the pull gesture shows no visible spinner.
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent);

        swipeRefreshLayoutGalreRel = (SwipeRefreshLayout) v.findViewById(R.id.friends_galrerel_list_swipe_refresh_layout);
        swipeRefreshLayoutGalreRel.setColorSchemeResources(
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent);

        swipeRefreshLayoutFavorites = (SwipeRefreshLayout) v.findViewById(R.id.friends_galrerel_favorites_list_swipe_refresh_layout);
        swipeRefreshLayoutFavorites.setColorSchemeResources(
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent);

        all = (RadioButton) v.findViewById(R.id.btn_call_tab_all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the all-contacts list before reloading, because the other tabs may
                // have hidden it or replaced it with an empty-state layout.
                hideFavorites();
                hideNoFriends();
                hideGalreRelList();
                // Leaving a tab drops its filter, so the new tab loads unfiltered.
                bundleSearch = null;
                if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
                    searchView.setQuery(null, false);
                }
                // initLoader on a loader that already exists would reuse it and ignore the new
                // arguments, so an existing loader is restarted instead to reload it without the
                // old filter.
                if (getLoaderManager().getLoader(0) == null) {
                    getLoaderManager().initLoader(0, bundleSearch, FriendsFragment.this);
                }
                else
                    getLoaderManager().restartLoader(0, bundleSearch, FriendsFragment.this);

                // Resetting both flags lets invitationsVisible slide the banner in again when
                // there are pending requests.
                invitationShow = true;
                isInvitationsVisible = false;
                invitationsVisible(true);
            }
        });

        galrerel = (RadioButton) v.findViewById(R.id.btn_call_tab_galrerel);
        galrerel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the All tab, this click leaves the all-contacts list as it is; buildList
                // switches the views when loader 1 delivers a cursor that this tab is checked for.
                hideFavorites();
                bundleSearch = null;
                if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
                    searchView.setQuery(null, false);
                }
                if (getLoaderManager().getLoader(1) == null) {
                    getLoaderManager().initLoader(1, bundleSearch, FriendsFragment.this);
                }
                else
                    getLoaderManager().restartLoader(1, bundleSearch, FriendsFragment.this);

                invitationShow = true;
                isInvitationsVisible = false;
                invitationsVisible(true);
            }
        });

        favorites = (RadioButton) v.findViewById(R.id.btn_call_tab_favorites);
        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No view is hidden here; buildFavorites replaces the visible views once loader 2
                // returns.
                bundleSearch = null;
                if (searchView != null && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
                    searchView.setQuery(null, false);
                }
                if (getLoaderManager().getLoader(2) == null) {
                    getLoaderManager().initLoader(2, bundleSearch, FriendsFragment.this);
                }
                else
                    getLoaderManager().restartLoader(2, bundleSearch, FriendsFragment.this);

                invitationShow = true;
                isInvitationsVisible = false;
                invitationsVisible(true);
            }
        });

        // Adapters start with no cursor; onLoadFinished swaps in each loader's result and
        // onLoaderReset swaps it out.
        adapter = new FriendsFragmentAllContactsAdapter(getActivity(), null, 0);
        adapterFavorites = new FriendsFragmentAllContactsAdapter(getActivity(), null, 0);
        adapterGalrerel = new FriendsFragmentGalreRelContactsAdapter(getActivity(), null, 0);
        createRosterAdapter();
        // The fragment passes itself as the request callback, so accept and decline taps on
        // request rows arrive in onItemClicked.
        adapterFriendsRequest = new AdapterAddFriendsRequest(getActivity(), null, 0, this, true);
        lvContacts.setAdapter(adapter);
        galrerelListView.setAdapter(adapterGalrerel);
        favoriteListView.setAdapter(adapterFavorites);
        // Only the all-contacts loader starts here. The GalreRel and favorites loaders start on
        // their first tab click, and the requests loader when the fragment becomes visible.
        getLoaderManager().initLoader(0, null, this);
        // Checking All here matters because onLoadFinished applies loader 0 results only while
        // this button is checked.
        all.setChecked(true);
        hideGalreRelList();
        listView = (ListView) v.findViewById(R.id.friends_list_request);
        mLayoutPendingRequests = v.findViewById(R.id.lay_pending_requests);
        friends_scroll_request = (ScrollView) v.findViewById(R.id.scrollView1);
        listView.setAdapter(adapterFriendsRequest);
        // On a first creation invitationShow is still false at this point, so this call changes
        // nothing; the flag is set right after so that later calls take effect.
        invitationsVisible(false);
        invitationShow = true;
        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
                startActivity(intent);
            }
        });

        inviteYourFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
                startActivity(intent);
            }
        });

        addFriendsToFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactAddFavoriteListActivity.class);
                // Started for a result so that onActivityResult can reload the favorites after the
                // picker closes.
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

        SwipeRefreshLayout.OnRefreshListener slistener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refreshing is stopped at once on all three layouts; the pull gesture reloads no
                // data and only brings the banner back.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayoutGalreRel.setRefreshing(false);
                swipeRefreshLayoutFavorites.setRefreshing(false);
                invitationShow = true;
                invitationsVisible(true);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(slistener);
        swipeRefreshLayoutGalreRel.setOnRefreshListener(slistener);
        swipeRefreshLayoutFavorites.setOnRefreshListener(slistener);

        creating = true;
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends_tab_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Starts each new menu with an empty query.
        searchView.setQuery(null, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty or null text gives a null bundle, so the loader is created with no
                // selection arguments.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                if (newFilter != null) {
                    bundleSearch = new Bundle();
                    bundleSearch.putString("text", newFilter);
                } else {
                    bundleSearch = null;
                }
                // Opened rows are closed before the reload so no row stays swiped open over data
                // that is about to change.
                if (galrerel.isChecked()) {
                    if (galrerelListView != null)
                        galrerelListView.closeOpenedItems();
                    // restartLoader is used because the search arguments differ on each keystroke,
                    // and only a restart passes them to a new loader.
                    getLoaderManager().restartLoader(1, bundleSearch, FriendsFragment.this);
                } else if (favorites.isChecked()) {
                    if (favoriteListView != null)
                        favoriteListView.closeOpenedItems();
                    getLoaderManager().restartLoader(2, bundleSearch, FriendsFragment.this);
                } else {
                    if (lvContacts != null)
                        lvContacts.closeOpenedItems();
                    getLoaderManager().restartLoader(0, bundleSearch, FriendsFragment.this);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard and clears the stored bundle; the list keeps
                // its filter until the text changes. Returning false lets the search view apply
                // its default submit handling.
                hideSoftKeyboard(getActivity());
                bundleSearch = null;
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem collapse) {
                        if (searchView != null) {
                            searchView.setQuery(null, false);
                        }
                        // Returning true lets the search item collapse; returning false would keep
                        // it expanded.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem expand) {
                        return true;
                    }
                });

        MenuItem addfriends = menu.findItem(R.id.action_invite);
        addfriends.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String shareBody = "Here is the share content body";
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent,
                        getResources().getString(R.string.share_my_location)));
                // Returning false leaves the click unconsumed, so normal menu dispatch continues
                // after the chooser is started.
                return false;
            }
        });
        // The item icon must be a layer-list drawable, because the cast fails for any other
        // drawable type.
        LayerDrawable icon;
        if (addfriends.getIcon() == null) {
            icon = (LayerDrawable) getResources().getDrawable(R.drawable.ic_menu_notifications);
        } else {
            icon = (LayerDrawable) addfriends.getIcon();
        }
        // Draws the stored count; updateNotificationsBadge invalidates the menu so that this runs
        // again with a new count.
        ImageHelper.setBadgeCount(getActivity(), icon, mNotificationsCount);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Stores the count and rebuilds the menu only when the fragment is attached, its menu has been
     * created and it is visible to the user; otherwise the count waits for the next
     * onCreateOptionsMenu.
     */
    public void updateNotificationsBadge(int count) {
        mNotificationsCount = count;
        if (getActivity() != null && searchItem != null) {
            if (getUserVisibleHint())
                getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Hides every favorites view, both the list and the empty-state text and layout.
     */
    private void hideFavorites() {
        noFavoritesFriendsLayout.setVisibility(View.GONE);
        addToFavoritesTxt.setVisibility(View.GONE);
        favoriteListView.setVisibility(View.GONE);
        swipeRefreshLayoutFavorites.setVisibility(View.GONE);
    }

    /**
     * Makes the all-contacts list visible again and removes the no-friends layout.
     */
    private void hideNoFriends() {
        lvContacts.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        inviteYourFriends.setVisibility(View.VISIBLE);
        noFriendsLayout.setVisibility(View.GONE);
    }

    /**
     * Hides all three lists and their refresh layouts so that only the no-friends layout shows.
     */
    private void showNoFriends() {
        lvContacts.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        galrerelListView.setVisibility(View.GONE);
        swipeRefreshLayoutGalreRel.setVisibility(View.GONE);
        favoriteListView.setVisibility(View.GONE);
        swipeRefreshLayoutFavorites.setVisibility(View.GONE);
        noFriendsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the GalreRel list with its refresh layout and hides the other two lists along
     * with the invite text.
     */
    private void showGalreRelList() {
        galrerelListView.setVisibility(View.VISIBLE);
        swipeRefreshLayoutGalreRel.setVisibility(View.VISIBLE);
        lvContacts.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        favoriteListView.setVisibility(View.GONE);
        swipeRefreshLayoutFavorites.setVisibility(View.GONE);
        inviteYourFriends.setVisibility(View.GONE);
    }

    /**
     * Returns to the all-contacts view with the GalreRel and favorites lists hidden.
     */
    private void hideGalreRelList() {
        lvContacts.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        inviteYourFriends.setVisibility(View.VISIBLE);
        galrerelListView.setVisibility(View.GONE);
        swipeRefreshLayoutGalreRel.setVisibility(View.GONE);
        favoriteListView.setVisibility(View.GONE);
        swipeRefreshLayoutFavorites.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
                    R.string.generic_text_friends);
            if (searchItem != null) {
                MenuItemCompat.collapseActionView(searchItem);
            }

            // A non-null listView means onCreateView has run, so the banner views exist and can be
            // shown.
            if (listView != null) {
                invitationShow = true;
                isInvitationsVisible = false;
                invitationsVisible(true);
            }
            if (creating) {
                invitationShow = true;
                isInvitationsVisible = false;
                // Restarted rather than initialised so that pending requests are queried again
                // after each view creation.
                getLoaderManager().restartLoader(3, null, this);
                creating = false;
            }
        }
        // Runs whether the fragment is being shown or hidden, so a query never carries over
        // between visits.
        if (searchView != null && searchView.getQuery() != null) {
            searchView.setQuery(null, false);
        }
    }

    /**
     * GalreRel tab result. A non-empty cursor shows the GalreRel list; null or empty shows the
     * no-friends layout. On the empty path the old cursor stays in the adapter.
     */
    private void buildList(Cursor cursor) {
        inviteYourFriends.setVisibility(View.GONE);
        addToFavoritesTxt.setVisibility(View.GONE);
        if (cursor != null && cursor.getCount() != 0) {
            hideNoFriends();
            adapterGalrerel.swapCursor(cursor);
            showGalreRelList();
        } else {
            showNoFriends();
        }
    }

    /**
     * The helper calls make the all-contacts views visible, and the lines after them hide those
     * views again. What survives from the helpers is the hidden no-friends and GalreRel views.
     */
    private void buildFavorites(Cursor cursor) {
        hideNoFriends();
        hideGalreRelList();
        lvContacts.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        galrerelListView.setVisibility(View.GONE);
        swipeRefreshLayoutGalreRel.setVisibility(View.GONE);
        inviteYourFriends.setVisibility(View.GONE);
        // A null or empty cursor leaves the old favorites cursor in the adapter and only switches
        // to the no-favorites layout.
        if (cursor != null && cursor.getCount() != 0) {
            adapterFavorites.swapCursor(cursor);
            noFavoritesFriendsLayout.setVisibility(View.GONE);
            addToFavoritesTxt.setVisibility(View.VISIBLE);
            favoriteListView.setVisibility(View.VISIBLE);
            swipeRefreshLayoutFavorites.setVisibility(View.VISIBLE);
        } else {
            noFavoritesFriendsLayout.setVisibility(View.VISIBLE);
            favoriteListView.setVisibility(View.GONE);
            swipeRefreshLayoutFavorites.setVisibility(View.GONE);
            addToFavoritesTxt.setVisibility(View.GONE);
        }
    }

    private void openProfile(int position) {
        // Uses the cursor of whichever tab is checked; the position must be a row index in that
        // cursor.
        Cursor c = null;
        if (favorites.isChecked()) {
            c = adapterFavorites.getCursor();
        } else if (galrerel.isChecked()) {
            c = adapterGalrerel.getCursor();
        } else {
            c = adapter.getCursor();
        }
        if (c != null && !c.isClosed()) {
            c.moveToPosition(position);
            // A positive grouping_id marks a GalreRel contact. Only a BOTH subscription status opens
            // the friend profile; any other status opens the non-friend one.
            boolean galrerel = c.getLong(c.getColumnIndex("grouping_id")) > 0;
            // Read before the branch because every profile screen receives the same long extra,
            // "id".
            long id = c.getLong(c.getColumnIndex("_id"));
            Intent intent;
            if (galrerel) {
                boolean friend = c.getInt(c.getColumnIndex("subscription_status")) == ContactsTable.SubscriptionStatus.BOTH;
                if (friend)
                    intent = new Intent(getActivity(), ContactProfileGalreRelFriendActivity.class);
                else
                    intent = new Intent(getActivity(), ContactProfileGalreRelNoFriendActivity.class);
            } else {
                intent = new Intent(getActivity(), ContactProfileActivity.class);
            }
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FAVORITES) {
            if (data != null && data.hasExtra(RESULT_CODE_FAVORITES)) {
                boolean isUpdate = data.getBooleanExtra(RESULT_CODE_FAVORITES, false);
                if (isUpdate) {
                    // Restarting with null arguments also drops any search filter on the favorites
                    // list.
                    getLoaderManager().restartLoader(2, null, this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Collapses the search and clears its text before pausing, so the lists come back
        // unfiltered.
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
            if (searchView != null && searchView.getQuery() != null) {
                searchView.setQuery(null, false);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Collapses the search before resuming; the query text itself is cleared by onPause and
        // setUserVisibleHint.
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
        super.onResume();
        // The badge shows the number of incoming friend requests
        int countincoming = ContactsHelper.getHelper(getActivity()).countGalreRelContactsIncoming();
        // Rebuilding the menu through this call is how the new count reaches the badge.
        updateNotificationsBadge(countincoming);
    }

    @Override
    public void hideSoftKeyboard(Activity activity) {
        // Hides the soft keyboard through the window token of the view that currently has focus.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] termSearch = null;
        if (bundle != null) {
            if (bundle.containsKey("text")) {
                termSearch = new String[]{bundle.getString("text")};
            }
        }
        if (id == 1) {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS,
                            "contactsgeevee"),
                    null,
                    null,
                    termSearch,
                    null);
        } else if (id == 2) {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS,
                            "contactsstarred"),
                    null,
                    null,
                    termSearch,
                    null);
        } else if (id == 3) {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS,
                            "contactsincominglist"),
                    null,
                    null,
                    null,
                    null);
        } else {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS,
                            "contactsall"),
                    null,
                    null,
                    termSearch,
                    null);
        }
    }

    /**
     * A tab's result is applied only while that tab is still checked; a late result for another
     * tab is not swapped in. Results for loader 3 are always applied because the banner is shared
     * by every tab.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && !data.isClosed()) {
            if (loader.getId() == 1 && galrerel.isChecked()) {
                buildList(data);
            } else if (loader.getId() == 2 && favorites.isChecked()) {
                buildFavorites(data);
            } else if (loader.getId() == 0 && all.isChecked()) {
                adapter.swapCursor(data);
            } else if (loader.getId() == 3) {
                adapterFriendsRequest.swapCursor(data);
                // moveToFirst returns true only when at least one request row exists.
                if (data.moveToFirst()) {
                    // Sizes the request list to its rows so that it shows every row inside the
                    // surrounding scroll view.
                    setListViewHeightBasedOnChildren(listView);
                    // With more than three requests, for example five, the scroll view gets zero
                    // height and weight 1, so it fills the remaining space instead of growing with
                    // the list.
                    if (data.getCount() > 3) {
                        friends_scroll_request.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        0,
                                        1));
                    }
                    invitationsVisible(true);
                } else {
                    // With no requests, the flag is set so that the hiding branch of
                    // invitationsVisible actually runs.
                    invitationShow = true;
                    invitationsVisible(false);
                }
            }
        }
    }

    /**
     * Does nothing while invitationShow is false. With add true, a non-empty request list and the
     * banner not yet up, it starts the slide animation and marks the banner visible. Any other
     * case hides the banner and clears both flags, which includes add true while the banner is
     * already up.
     */
    private void invitationsVisible(boolean add) {
        if (invitationShow) {
            if (add && listView.getCount() > 0 && !isInvitationsVisible) {

                Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_translate_top_to_center_parent_5seconds);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // When the animation ends the banner is hidden again and invitationShow is
                        // cleared, so each trigger shows it only once.
                        invitationsVisible(false);
                    }
                });
                mLayoutPendingRequests.startAnimation(bottomDown);
                mLayoutPendingRequests.setVisibility(View.VISIBLE);
                isInvitationsVisible = true;
            } else {
                mLayoutPendingRequests.setVisibility(View.GONE);
                isInvitationsVisible = false;
                invitationShow = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            adapterGalrerel.swapCursor(null);
        } else if (loader.getId() == 2) {
            adapterFavorites.swapCursor(null);
        } else if (loader.getId() == 3) {
            adapterFriendsRequest.swapCursor(null);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClicked(long userId, String name, boolean accept) {
        // Forwards the request decision to acceptOrRemoveSubscription, reordering the arguments to
        // accept flag, user id, then name.
        acceptOrRemoveSubscription(accept, userId, name);
    }

    /**
     * Sets the list's height to the first row's height times the row count, plus the dividers
     * between rows. Example: rows 60px high, 3 rows and a 2px divider give 180 + 2 × 2 = 184px.
     * Nothing changes when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView mListView) {
        ListAdapter mListAdapter = mListView.getAdapter();
        if (mListAdapter == null) {

            return;
        }
        int totalHeight = 0;
        // Uses the list's current width, but with UNSPECIFIED mode, so the row measures at its own
        // preferred width.
        int desiredWidth = View.MeasureSpec
                .makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        // Only the first row is measured; all rows are assumed to share its height
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            // Passing a null convertView makes the adapter create a fresh row just for this
            // measurement.
            View listItem = mListAdapter.getView(i, null, mListView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
            break;
        }
        int size = mListAdapter.getCount();
        totalHeight *= size;
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // The divider term uses size − 1 because dividers sit only between rows.
        params.height = totalHeight + (mListView.getDividerHeight() * (size - 1));
        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }
}
