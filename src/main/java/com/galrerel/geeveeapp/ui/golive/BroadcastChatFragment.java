/*
 * Shows the chat messages of one broadcast room in a bottom-anchored list, fed by a loader on the
 * broadcast messages URI filtered by room id. setRoomId must be called before onActivityCreated
 * starts the loader, because onCreateLoader reads mRoomId as its only selection argument.
 * switchChatVisibility shows or hides the list. A fade animation is also built that shows the list
 * when it starts and hides it when it ends.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.BroadcastMessagesTable;
import com.galrerel.geeveeapp.ui.golive.adapters.BroadcastMessagesCursorAdapter;

public class BroadcastChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private BroadcastMessagesCursorAdapter mAdapter;
	private String mRoomId;
	private ListView mList;
	private Animation mAnim;

	/**
	 * The id is used on the activity's shared loader manager, where the add-users fragment uses
	 * ids 0 and 1, so it must stay distinct from those.
	 */
	private int LOADER_ID = 11;
	private boolean canViewItems = true;

	public void setRoomId(String room) {
		mRoomId = room;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader the activity already holds with this id instead of starting a
		// new query.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		createAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_broadcast_chat_fragment, container, false);
		mList = (ListView) v.findViewById(R.id.broadcast_chat_list);
		mAdapter = new BroadcastMessagesCursorAdapter(getActivity(), null, 0);
		mList.setAdapter(mAdapter);

		mList.setDivider(null);
		// Stacking from the bottom keeps the newest rows next to the lower edge, and the 200 pixel
		// fading edge softens the older rows at the top.
		mList.setStackFromBottom(true);
		mList.setVerticalFadingEdgeEnabled(true);
		mList.setFadingEdgeLength(200);
		mList.setVisibility(View.VISIBLE);

		return v;
	}

	public void onUserJoined(String user) {

	}

	public void switchChatVisibility() {
		// Each call flips the flag: starting visible, the first call hides the list and the second
		// shows it again.
		canViewItems = !canViewItems;

		if (canViewItems) {
			mList.setVisibility(View.VISIBLE);
		} else {
			mList.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras) {

		String selection = "broadcast_room_id=?";
		String[] selectionArgs = new String[]{mRoomId};

		return new CursorLoader(getActivity(), BroadcastProvider.CONTENT_URI_BROADCASTS_MESSAGES, BroadcastMessagesTable.getAllColumnsNames(), selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mAdapter.swapCursor(c);
		if (c != null) {
			mList.setSelection(c.getCount() - 1);// scroll list to last item
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	private void createAnimation() {// anim_alpha_in_out_3_seconds

		mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha_in_out_3_seconds);

		// The listener ties list visibility to the animation: the list is visible while it runs,
		// then gone with its animation cleared at the end.
		mAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mList.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mList.setVisibility(View.GONE);
				mList.clearAnimation();

			}
		});

	}
}
