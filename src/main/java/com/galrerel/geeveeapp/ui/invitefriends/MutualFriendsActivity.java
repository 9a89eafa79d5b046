/*
 * Shows the friends a given user has in common with the current user. The user id from the intent
 * extra is sent to the server, the returned people are matched against local contacts by their
 * user ids, and the resulting cursor backs the list. Tapping a row opens the mini profile for that
 * contact's local row id. mCursor is set only after a successful response and is read both by the
 * adapter and by the click handler.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.call.adapter.CallCursorAdapter;
import com.galrerel.geeveeapp.ui.dialog.MiniProfileActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MutualFriendsActivity extends BaseActivity {

	public static final String KEY_MUTUAL_FRIENDS_USER_ID = "KEY_MUTUAL_FRIENDS_USER_ID";

	private ProgressBar mutual_friends_layout_loading;

	private ListView list;

	private ArrayList<FriendInfo> mutualFriends;

	private CallCursorAdapter mAdapter;

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mutual_friends_activity);

		// A missing extra yields 0, which is still sent to the server as "0".
		long user_id = getIntent().getLongExtra(KEY_MUTUAL_FRIENDS_USER_ID, 0);

		getSupportActionBar().setTitle(
				getString(R.string.profile_contact_mutual_friends));
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(R.id.mutual_friends_list);
		mutual_friends_layout_loading = (ProgressBar) findViewById(R.id.mutual_friends_layout_loading);

		getMutualFriends(user_id);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long rowId) {

				// No header views are added to this list, so the click position is the cursor row.
				mCursor.moveToPosition(position);
				long id = mCursor.getLong(mCursor
						.getColumnIndex("_id"));
				Intent intent = new Intent(MutualFriendsActivity.this,
						MiniProfileActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
			}

		});
	}

	/**
	 * The up arrow finishes this screen; other items go to the base class.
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

	private void getMutualFriends(long user_id) {

		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {

				hideLoadingMutualFriends();

				// The cast is unchecked, and the elements are first read as FriendInfo in
				// updateMutualFriends; on error a dialog is shown and the list stays empty.
				if (response != null && response instanceof ArrayList) {
					mutualFriends = (ArrayList<FriendInfo>) response;

					updateMutualFriends();
				}

			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingMutualFriends();
				DialogFactory.getInstance()
						.showInformationDialog(
								MutualFriendsActivity.this,
								R.string.profile_contact_mutual_friends,
								R.string.error_processing_request);

			}

		};
		MeRestConsumer rest = new MeRestConsumer(MutualFriendsActivity.this, null);
		rest.getFriendsInCommon(listener, String.valueOf(user_id));
	}

	private void hideLoadingMutualFriends() {
		mutual_friends_layout_loading.setVisibility(View.GONE);
	}

	private void updateMutualFriends() {

		if (mutualFriends != null) {

			String[] s = new String[mutualFriends.size()];
			int i = 0;
			for (FriendInfo f : mutualFriends) {
				s[i] = f.getUser_id();
				i++;
			}

			// For ids 12 and 34 this gives "[12, 34]", and the character class turns each '[', '|'
			// or ']' into a space, giving " 12, 34 " for the contacts query; an empty response
			// gives two spaces.
			String ids = Arrays.toString(s);
			ids = ids.replaceAll("[\\[|\\]]", " ");

			// The cursor is kept in mCursor so the click handler can read the "_id" of the tapped
			// row.
			mCursor = ContactsHelper.getHelper(MutualFriendsActivity.this)
					.getGalreRelContactsFromIds(ids);
			mAdapter = new CallCursorAdapter(MutualFriendsActivity.this, mCursor, 0);

			list.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			hideLoadingMutualFriends();
		}

	}

}
