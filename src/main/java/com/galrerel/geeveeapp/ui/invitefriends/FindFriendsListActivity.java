/*
 * Shows the address-book contacts that ContactsHelper reports and lets the user send a
 * subscription to all of them at once. onCreate wires the views and installs an empty adapter,
 * then buildView reads the cursor into the friends list and copies that list into the adapter.
 * inviteAll later reads the same friends list and makes one subscribe call per entry through
 * mRosterAdapter on a worker thread. The invite button leaves for InviteFriendsActivity instead.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.utils.DialogFactory;

import java.util.ArrayList;

/**
 * Lists address-book contacts returned by ContactsHelper.getFindGalreRelContact(). Each row becomes
 * a FriendInfo with display_name as first name and grouping_id as user id.
 */
public class FindFriendsListActivity extends BaseInviteFriendActivity {
	private TextView nofriends_text, find_friends_invite_top_text;

	private Button inviteBtn;
	private ListView list;
	private ArrayList<FriendInfo> friends;
	private FriendsAddSuscriptionAdapter adapter;
	private View findFriend, noFindFriend;

	private Button inviteAll;

	private int viewType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_find_friends_list_activity);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		nofriends_text = (TextView) findViewById(R.id.find_friends_no_friends_text);
		inviteBtn = (Button) findViewById(R.id.find_friends_invite_btn);
		inviteAll = (Button) findViewById(R.id.find_friends_invite_all_btn);
		list = (ListView) findViewById(R.id.find_friends_invite_list);
		findFriend = findViewById(R.id.find_friends_invite_layout);
		noFindFriend = findViewById(R.id.find_friends_no_invite_layout);
		find_friends_invite_top_text = (TextView) findViewById(R.id.find_friends_invite_top_text);

		// Starts on the empty-state layout. findAddressBookGalrerel() swaps to the list only when at
		// least one contact was read.
		findFriend.setVisibility(View.GONE);
		noFindFriend.setVisibility(View.VISIBLE);

		friends = new ArrayList<FriendInfo>();

		adapter = new FriendsAddSuscriptionAdapter(this, R.layout.layout_invite_friends_item_request);
		list.setAdapter(adapter);
		// Row taps go to this activity, so the item-click listener type comes from the base class.
		list.setOnItemClickListener(this);

		buildView(viewType);

		createRosterAdapter();

		inviteAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteAll();
			}
		});

		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FindFriendsListActivity.this, InviteFriendsActivity.class);
				startActivity(intent);
				// Finishing here means Back from the invite screen does not return to this list.
				finish();
			}
		});

	}

	private void buildView(int viewType) {
		findAddressBookGalrerel();
	}

	private void findAddressBookGalrerel() {
		Cursor friendsCursor = ContactsHelper.getHelper(this).getFindGalreRelContact();

		getSupportActionBar().setTitle(getString(R.string.find_friends_list_title_addressbook));

		// The list is emptied first so each call holds only the cursor's current rows.
		friends.clear();
		// A null or empty cursor skips the loop and leaves friends empty, which leads to the
		// empty-state branch below.
		if (friendsCursor != null && friendsCursor.getCount() > 0) {
			// The cursor starts before its first row, so it is moved there before the do-while
			// reads a row and advances until moveToNext returns false.
			friendsCursor.moveToFirst();

			do {
				FriendInfo f = new FriendInfo();
				f.setFirst_name(friendsCursor.getString(friendsCursor
						.getColumnIndex("display_name")));
				// The numeric grouping_id is kept as text, e.g. 42 becomes "42", and inviteAll
				// later passes it to subscribe.
				String id = String.valueOf(friendsCursor.getLong(friendsCursor
						.getColumnIndex("grouping_id")));
				f.setUser_id(id);
				friends.add(f);
			} while (friendsCursor.moveToNext());
		}

		if (friends.size() > 0) {
			// The count fills the header string, e.g. three contacts format the resource with 3.
			find_friends_invite_top_text.setText(getString(R.string.find_friends_top_text_addressbook, friends.size()));

			for (FriendInfo p : friends) {
				adapter.add(p);
			}
			adapter.notifyDataSetChanged();

			findFriend.setVisibility(View.VISIBLE);
			noFindFriend.setVisibility(View.GONE);
		} else {
			nofriends_text.setText(R.string.find_friends_list_no_friends_addessbook);
			inviteBtn.setText(R.string.find_friends_list_invite_btn_addressbook);
			findFriend.setVisibility(View.GONE);
			noFindFriend.setVisibility(View.VISIBLE);
		}
	}

	private void inviteAll() {
		// When there are no contacts or no roster adapter, nothing happens and no dialog appears.
		if (friends != null && friends.size() > 0 && mRosterAdapter != null) {
			final Dialog dd = DialogFactory.getInstance().showProgressDialog(this, null);
			// The subscribe calls run on their own thread so the UI thread is not held while each
			// contact is sent; the display name is looked up again for every contact.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (FriendInfo f : friends) {
						mRosterAdapter.subscribe(f.getUser_id(), AccountHelper.getHelper(FindFriendsListActivity.this)
								.getMyDisplayName());
					}
					// The dialog belongs to the UI thread, so it is dismissed there once every
					// subscribe call has returned.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dd.dismiss();
						}
					});
				}
			}).start();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		// The action-bar up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
