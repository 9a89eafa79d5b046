/*
 * Shows either the user's own broadcasts or friends' broadcasts from the broadcasts content
 * provider in a swipeable list, and starts BroadcastMainFragmentActivity to create, resume or
 * relaunch a broadcast. The two radio buttons restart a CursorLoader whose id chooses the row
 * type. onLoadFinished gives the cursor to the adapter only when the loader id matches the checked
 * button, and shows an empty-state layout when there are no rows. An XMPP service binding is
 * prepared in onCreate, bound in onStart and released in onStop; the adapter's delete callback
 * uses it to message other users before removing a room's rows.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.BroadcastsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPBroadcastAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcast;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.golive.BroadcastMainFragmentActivity;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.BroadcastFragmentAdapter;
import com.galrerel.geeveeapp.utils.BroadcastUtils;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.Date;

public class GoLiveFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BroadcastFragmentAdapter.AdapterEventListener {

    private static final String LOG_TAG = GoLiveFragment.class.getSimpleName();
    //Loaders
    private static final int LOADER_MY_BROADCASTS = 0;
    /**
     * Loader ids also choose the query in onCreateLoader: id 0 loads rows with type=1, which are
     * treated as owned by the user, and id 1 loads type=0 rows.
     */
    private static final int LOADER_FRIENDS_BROADCASTS = 1;
    private Button btnStartBroadcast, btnnStartOwnBroadcast;
    private SwipeListView mList;
    private BroadcastFragmentAdapter mAdapter;
    private RadioButton btnMyBroadcasts, btnFriendsBroadcasts;
    private XMPPBroadcastAdapter mServiceAdapter;
    /**
     * Built once, together with mServiceIntent, in registerXMPPService; bindService and
     * unbindService must receive this same object for the pair to match.
     */
    private ServiceConnection mServiceConnection;
    private Intent mServiceIntent;

    // ------------------------------------
    // Fragment life cycle
    // ------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(LOG_TAG, "Activity Created");

        // Create cursor adapter and configure loader
        mAdapter = new BroadcastFragmentAdapter(getActivity(), null, 0);
        mList.setAdapter(mAdapter);
        // Registers this fragment for the adapter's row delete and relaunch events. The friends
        // loader is then started with initLoader, which reuses an existing loader with that id and
        // its data if one is already present.
        mAdapter.setAdapterEventListener(this);

        // Category list loader - friends broadcasts
        getLoaderManager().initLoader(LOADER_FRIENDS_BROADCASTS, null, this);
    }

    /**
     * Builds the service intent and connection before the first onStart, because bindXMPPService
     * uses them without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add this flag to Make a separate options menu for fragment
        setHasOptionsMenu(true);

        Logger.d(LOG_TAG, "Fragment Created");

        // XMPP Service
        registerXMPPService();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate view
        View v = inflater.inflate(R.layout.layout_broadcast_list_tab_fragment, null);

        // Buttons
        btnStartBroadcast = ((Button) v.findViewById(R.id.btn_start_first_broadcast));
        btnnStartOwnBroadcast = ((Button) v.findViewById(R.id.btn_start_own_broadcast_now));

        btnStartBroadcast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createNewBroadcast();
            }
        });
        btnnStartOwnBroadcast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createNewBroadcast();

            }
        });

        // Swipe list view
        mList = (SwipeListView) v.findViewById(R.id.broadcasts_listview);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Comment to Remove Swipe Options
        setListViewListener();

        // Radio Buttons to perform action depending on list type selected
        btnMyBroadcasts = ((RadioButton) v.findViewById(R.id.broadcast_list_radio_button_mybroadcasts));
        btnFriendsBroadcasts = ((RadioButton) v.findViewById(R.id.broadcast_list_radio_button_friendsbroadcasts));
        btnMyBroadcasts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener fires both for the button being checked and for the one being
                // unchecked. Only the newly checked button restarts its loader, so each tab switch
                // runs one query.
                if (isChecked) {
                    // restartLoader discards any earlier loader with this id and queries again, so
                    // picking a tab always reloads its rows.
                    getLoaderManager().restartLoader(LOADER_MY_BROADCASTS, null, GoLiveFragment.this);
                }
            }
        });
        btnFriendsBroadcasts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getLoaderManager().restartLoader(LOADER_FRIENDS_BROADCASTS, null, GoLiveFragment.this);
                }
            }
        });

        Logger.d(LOG_TAG, "View Created");
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive while the fragment has no activity, so the action bar title is set
        // only when one exists.
        if (isVisibleToUser && getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.broadcast_title);
        }
        Logger.d(LOG_TAG, "User Visible Hint");
    }

    /**
     * Binding here and unbinding in onStop keeps the service bound only while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // XMPP Service
        bindXMPPService();

    }

    @Override
    public void onStop() {
        super.onStop();

        // XMPP Service
        unbindXMPPService();

    }

    /**
     * Invalidating the options menu makes the activity call onCreateOptionsMenu again, which
     * rebuilds this fragment's go-live item.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh menu items
        getActivity().supportInvalidateOptionsMenu();

        Logger.d(LOG_TAG, "On Resume");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or by other fragments, so only this
        // fragment's inflated menu is shown.
        menu.clear();

        // Inflate custom menu
        inflater.inflate(R.menu.actionbar_action_golive_menu, menu);

        // Setup go live button in action bar
        final MenuItem goLiveItem = menu.findItem(R.id.action_golive);

        goLiveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                createNewBroadcast();
                return true;
            }
        });
        goLiveItem.setVisible(true);

        // Calling super after populating the menu is necessary
        // here to ensure that the action bar helpers have a
        // chance to handle this event.
        super.onCreateOptionsMenu(menu, inflater);
    }

    // ------------------------------------
    // Loaders life cycle
    // ------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Logger.d(LOG_TAG, "On Create Loader");
        String selection;
        // Any id other than LOADER_MY_BROADCASTS falls through to type=0; for example, restarting
        // id 1 loads the rows whose type is 0.
        if (id == LOADER_MY_BROADCASTS) {
            selection = "type=1";
        } else {
            selection = "type=0";
        }
        // Sorts newest first by the date column. onBroadcastRelaunch sets that column to the
        // current time, which moves a relaunched broadcast to the top.
        String sort = "date DESC";
        return new CursorLoader(getActivity(), BroadcastProvider.CONTENT_URI_BROADCASTS,
                BroadcastsTable.getAllColumnsNames(), selection, null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Logger.d(LOG_TAG, "On Loader Finished");

        // A finished load is applied only if its id matches the radio button checked now, so a
        // late result for the tab just left does not replace the visible list.
        if (loader.getId() == LOADER_MY_BROADCASTS && btnMyBroadcasts.isChecked()) {
            mAdapter.swapCursor(c);

            // A count of zero shows the empty layout for this tab. Otherwise both empty layouts
            // are hidden and any swiped-open row is closed.
            if (c.getCount() <= 0) {
                showMyBroadcastEmptyView();
            } else {
                hideEmptyViews();
                mList.closeOpenedItems();
            }

        } else if (loader.getId() == LOADER_FRIENDS_BROADCASTS && btnFriendsBroadcasts.isChecked()) {
            mAdapter.swapCursor(c);

            if (c.getCount() <= 0) {
                showFriendsBroadcastEmptyView();
            } else {
                hideEmptyViews();
                mList.closeOpenedItems();
            }
        }
    }

    /**
     * Drops the adapter's reference to the cursor, because the loader is about to close it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    // ------------------------------------
    // MY Class methods
    // ------------------------------------
    private void hideEmptyViews() {
        // These three helpers call getView, so they need the view built in onCreateView; each one
        // leaves at most one of the two empty layouts visible.
        getView().findViewById(R.id.friends_no_broadcast_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.first_broadcast_layout).setVisibility(View.GONE);
    }

    private void showMyBroadcastEmptyView() {
        getView().findViewById(R.id.friends_no_broadcast_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.first_broadcast_layout).setVisibility(View.VISIBLE);
    }

    private void showFriendsBroadcastEmptyView() {
        getView().findViewById(R.id.first_broadcast_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.friends_no_broadcast_layout).setVisibility(View.VISIBLE);
    }

    private void setListViewListener() {
        mList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                mList.closeOpenedItemsLess(position);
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
                // Moves the adapter's own cursor to the clicked row so the three columns below are
                // read from that row.
                Cursor c = mAdapter.getCursor();
                c.moveToPosition(position);

                // Verify if broadcast is not ended
                boolean activeBroadcast;
                boolean isOwner;

                int status = c.getInt(c.getColumnIndex("status"));
                String room = c.getString(c.getColumnIndex("broadcast_room_id"));
                int type = c.getInt(c.getColumnIndex("type"));

                // type 1 marks rows from the my-broadcasts query, so the user opening such a row
                // is its owner.
                if (type == 1) {
                    isOwner = true;
                } else {
                    isOwner = false;
                }

                // Owners may resume a broadcast with status 2 or 3, other users only one with
                // status 2. For example, an owner's row with status 3 opens the broadcast, while a
                // friend's row with status 3 does nothing.
                if (isOwner) {
                    if (status == 2 || status == 3) {
                        activeBroadcast = true;
                    } else {
                        activeBroadcast = false;
                    }
                } else {
                    if (status == 2) {
                        activeBroadcast = true;
                    } else {
                        activeBroadcast = false;
                    }
                }


                // Reopens the existing room with resume set to true, unlike createNewBroadcast,
                // which passes an empty room and resume false.
                if (activeBroadcast) {
                    // Start Broadcast
                    Intent i = new Intent(getActivity(),
                            BroadcastMainFragmentActivity.class);
                    i.putExtra("owner",
                            isOwner);
                    i.putExtra("room", room);
                    i.putExtra("resume", true);
                    getActivity().startActivity(i);
                }
            }

            @Override
            public void onClickBackView(int position) {
                mList.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });

        // Swipe settings for SwipeListView: the 140 dp left offset is converted to pixels for the
        // screen density, and a long press also opens a row.
        mList.setSwipeMode(3);
        mList.setSwipeActionLeft(0);
        mList.setSwipeActionRight(0);

        mList.setOffsetLeft(ImageHelper.convertDpToPixel(140.0F));
        mList.setAnimationTime(0L);
        mList.setSwipeOpenOnLongPress(true);
    }

    // Create a new broadcast
    private void createNewBroadcast() {
        // Used by both empty-state buttons and by the action bar go-live item. Owner true, resume
        // false and an empty room set this launch apart from the resume and relaunch launches
        // elsewhere in this class.
        Intent i = new Intent(getActivity(), BroadcastMainFragmentActivity.class);
        i.putExtra("owner", true);
        i.putExtra("resume", false);
        i.putExtra("room", "");
        getActivity().startActivity(i);
    }

    // Service
    private void registerXMPPService() {
        // The null check keeps the first intent and connection built for this fragment instance,
        // so later calls reuse the same objects.
        if (mServiceIntent == null) {
            mServiceIntent = new Intent(GalreRelApplication.appContext, XMPPService.class);
            mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.BROADCAST");

            // Service Connection
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Wraps the binder through the AIDL stub; until this runs, mServiceAdapter
                    // stays null.
                    mServiceAdapter = new XMPPBroadcastAdapter(IXMPPBroadcast.Stub.asInterface(service));
                }
            };
        }

    }

    private void unbindXMPPService() {
        // unbindService throws IllegalArgumentException when the connection is not bound, for
        // example when the bind in onStart did not succeed; that case is only logged.
        try {
            // Unbind from the service
            getActivity().unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Logger.e(LOG_TAG, "Service wasn't bound!");
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running, so binding does not depend
     * on it having been started elsewhere.
     */
    private void bindXMPPService() {
        // Bind to the service
        getActivity().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // ------------------------------------
    // Interface implementation
    // ------------------------------------

    @Override
    public void onBroadcastDeleted(String roomid, int type) {

        // Nothing is sent or deleted unless the service adapter exists and reports an XMPP
        // connection; otherwise the room's rows stay in place.
        if (mServiceAdapter != null && mServiceAdapter.isXmppConnected()) {
            // For a type 0 row only the owner is told that this user is leaving; for an owned
            // room, every user in the built list gets a delete message. Both lookups read by
            // roomid before the rows for that room are deleted below.
            if (type == 0) {
                // send notification to owner
                Broadcast broadcast = BroadcastHelper.getHelper(getActivity()).getBroadcast(roomid);
                mServiceAdapter.sendBroadcastMessageSequentially(broadcast.getOwnerJid(),
                        BroadcastUtils.getJsonStringToLeave(roomid));

            } else {
                String users = BroadcastUsersHelper.getHelper(getActivity())
                        .buildUserListForXmppMessage(roomid);
                // Send a "broadcast" to all users
                mServiceAdapter.sendBroadcastMessageSequentially(users,
                        BroadcastUtils.getJsonStringToDelete(roomid));
            }

            // Remove broadcast data
            getActivity().getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS,
                    "broadcast_room_id=?", new String[] {
                        roomid
                    });
            getActivity().getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS,
                    "broadcast_room_id=?", new String[] {
                        roomid
                    });
        }
    }

    /**
     * Resets the row so it counts as active and newest, then reopens it with this user as owner.
     */
    @Override
    public void onBroadcastRelaunch(String roomid) {
        ContentValues cv = new ContentValues();
        // Status 2 is the value onClickFrontView accepts as active for both owners and other
        // users.
        cv.put("status", 2);
        // Milliseconds since the epoch; with the date DESC sort, this moves the row to the top of
        // the list.
        cv.put("date", new Date().getTime());
        cv.put("connected_users", 0);

        getActivity().getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS,
                cv, "broadcast_room_id=?", new String[] {
                    roomid
                });

        // Close any opened list item
        mList.closeOpenedItems();

        // Start
        Intent i = new Intent(getActivity(),
                BroadcastMainFragmentActivity.class);
        // Unlike a plain resume, this launch passes resume false with relaunch true and the
        // existing room id.
        i.putExtra("owner",
                true);
        i.putExtra("resume",
                false);
        i.putExtra("relaunch",
                true);
        i.putExtra("room", roomid);
        getActivity().startActivity(i);
    }
}
