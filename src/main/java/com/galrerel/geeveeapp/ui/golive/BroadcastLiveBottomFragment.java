/*
 * Shows the bottom panel of a live broadcast: a list of the room's users, invited and connected
 * counts, a live or not-live status light and, once the broadcast ends, a summary of viewers and
 * duration. A CursorLoader on the activity's loader manager queries the broadcast users provider
 * for mRoomId and feeds the cursor into BroadcastUsersCursorAdapter, and each finished load
 * re-reads the Broadcast record for the counts. Button presses, and kicks raised by the adapter,
 * go out through BottomFragmentEvents. setRoomId must be called before the loader is created,
 * because onCreateLoader reads mRoomId only at that moment.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.BroadcastUsersTable;
import com.galrerel.geeveeapp.ui.golive.adapters.BroadcastUsersCursorAdapter;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.TimeUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BroadcastLiveBottomFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,BroadcastUsersCursorAdapter.AdapterEventListener{
	
	private static final String LOG_TAG = BroadcastLiveBottomFragment.class.getSimpleName();
	
	/**
	 * Default until setRoomId runs; a loader created while it holds this value lists the users of
	 * room "-1".
	 */
	private String mRoomId = "-1";
	
	private BottomFragmentEvents mCallback;
	
	/**
	 * Tracks only this fragment's own toggles: each press of the open button flips it and reports
	 * the new value, so the first press requests open.
	 */
	private boolean isOpen = false;
	
	private TextView mTvDuration;
	private TextView mTvViewers;
	private TextView mTvStatus;
	private ImageButton mBtnOpen;
	private Button mBtnAdd;
	private TextView mTvConnectedUsers;
	private TextView mTvInvitedUsers;
	
	private View mLayoutBroadcastResume;
	private View mLayoutInvitedFriends;
	private BroadcastUsersCursorAdapter mAdapter;
	/**
	 * Loader ids are shared across the activity's loader manager, so an existing loader there with
	 * id 10 would be reused instead of creating this one.
	 */
	private int LOADER_ID = 10;
	
	public static interface BottomFragmentEvents{
		public void onOpenCloseRequest(boolean open);
		public void onAddUsersRequest();
		public void onUserKicked(String userId);
	}
	
	public BroadcastLiveBottomFragment(){}
	
	public void setBottomFragmentEventsListener(BottomFragmentEvents listener)
	{
		this.mCallback = listener;
	}
	
	public void setRoomId(String room)
	{
		mRoomId = room;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists and with no cursor, so the list stays empty until
		// onLoadFinished swaps one in.
		mAdapter = new BroadcastUsersCursorAdapter(getActivity(),null,0,false);
		mAdapter.setAdapterEventListener(this);
		Logger.d(LOG_TAG, "on create");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id and delivers its last data to
		// onLoadFinished instead of querying again.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		Logger.d(LOG_TAG, "on activity created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.layout_broadcast_live_bottom_fragment, container,false);
		StickyListHeadersListView mList = (StickyListHeadersListView)v.findViewById(R.id.broadcast_users_list);
		mList.setAdapter(mAdapter);
		
		mLayoutBroadcastResume = v.findViewById(R.id.lay_resume_broadcast);
		// The summary stays hidden until broadcastFinished swaps it in for the invited-friends
		// section.
		mLayoutBroadcastResume.setVisibility(View.GONE);
		mLayoutInvitedFriends = v.findViewById(R.id.lay_invited_friends);
		
		mBtnOpen = (ImageButton)v.findViewById(R.id.btn_show_broadcast_info);
		mBtnAdd = (Button)v.findViewById(R.id.btn_add);
		
		mBtnOpen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOpen  = !isOpen;
				mCallback.onOpenCloseRequest(isOpen);
			}
		});
		
		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onAddUsersRequest();
			}
		});
		
		mTvStatus = (TextView)v.findViewById(R.id.tv_status);
		mTvConnectedUsers = (TextView)v.findViewById(R.id.tv_connected_users);
		mTvInvitedUsers = (TextView)v.findViewById(R.id.tv_counter);
		mTvDuration = (TextView)v.findViewById(R.id.tv_duration);
		mTvViewers = (TextView)v.findViewById(R.id.tv_viewers);
		
		Logger.d(LOG_TAG, "on create view");
		return v;
	}
	
	public void broadcastFinished()
	{
		mLayoutBroadcastResume.setVisibility(View.VISIBLE);
		mLayoutInvitedFriends.setVisibility(View.GONE);
		
		mTvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_golive_led_no_live, 0, 0, 0);
		mTvStatus.setText(R.string.broadcast_ended_upper);
		
		// Expects a stored broadcast for mRoomId; its connected-user count is shown as the viewer
		// total and its duration is formatted by TimeUtils.
		Broadcast broadcast = BroadcastHelper.getHelper(getActivity()).getBroadcast(mRoomId);
		
		mTvViewers.setText(broadcast.getConnectedUsers()+"");
		mTvDuration.setText(TimeUtils.getTimeString(broadcast.getDuration()));
	}
	
	public void onBroadCastConnected()
	{
		mTvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_golive_led_live, 0, 0, 0);
	}
	public void onBroadcastDisconnected()
	{
		mTvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_golive_led_no_live, 0, 0, 0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Only user rows (isroom "0") of this room are listed, highest status first; both values
		// are bound as selection arguments rather than joined into the SQL.
		String selection = "broadcast_room_id=? AND isroom=?";
		String[] args = {mRoomId,"0"};
		return new CursorLoader(getActivity(), 
				BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, 
				BroadcastUsersTable.getAllColumnsNames(), 
				selection, 
				args, 
				"status DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursor, so the adapter swaps it in without closing the previous one.
		mAdapter.swapCursor(cursor);
		
		Broadcast broadcast = BroadcastHelper.getHelper(getActivity()).getBroadcast(mRoomId);
		// The broadcast row may not exist yet, in which case both counters keep their previous
		// text.
		if(broadcast != null)
		{
			mTvInvitedUsers.setText(""+broadcast.getTotalUsers());
			mTvConnectedUsers.setText(""+broadcast.getConnectedUsers());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads from a closed cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onUserKicked(String userid) {
		mCallback.onUserKicked(userid);
	}
}
