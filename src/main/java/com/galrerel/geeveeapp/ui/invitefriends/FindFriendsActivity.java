/*
 * Screen that lists address-book contacts matched to app users, shows how many matches each of
 * three sources has, and links to a list screen for each source. onCreate builds the list with a
 * title header and fills it from a contacts query through parseCursor. It also prepares the roster
 * service connection, which the inherited onStart binds. Row clicks go to the inherited
 * onItemClick, so inviting a friend here runs the base class's dialogs and roster calls.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.FriendInfo;

import java.util.ArrayList;

public class FindFriendsActivity extends BaseInviteFriendActivity {
	private ArrayList<FriendInfo> friends;
	private ListView list;
	private TextView addressBook;
	private TextView google;
	private TextView facebook;
	private TextView addressBook_number;
	private TextView google_number;
	private TextView facebook_number;
	/**
	 * Hides the base class's private field of the same name. This one feeds the list, and the base
	 * class fetches the adapter from the clicked list on its own.
	 */
	private FriendsAddSuscriptionAdapter adapter;
	private View titlelist;

	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.layout_find_friends_activity);
		getSupportActionBar().setTitle(
				getString(R.string.invite_friend_find_friends));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		addressBook = (TextView) findViewById(R.id.find_friends_on_address_book);
		facebook = (TextView) findViewById(R.id.find_friends_on_facebook);
		google = (TextView) findViewById(R.id.find_friends_on_gmail);
		addressBook_number = (TextView) findViewById(R.id.find_friends_on_address_book_number);
		facebook_number = (TextView) findViewById(R.id.find_friends_on_facebook_number);
		google_number = (TextView) findViewById(R.id.find_friends_on_gmail_number);
		list = (ListView) findViewById(R.id.find_friends_list_all);
		// The header is inflated without a parent and added before setAdapter. Its progress bar is
		// hidden because the list is filled on the UI thread during onCreate.
		titlelist = LayoutInflater.from(this).inflate(
				R.layout.title_list_invite_friend, null);
		((ProgressBar) titlelist
				.findViewById(R.id.invite_friends_progress_title))
				.setVisibility(View.GONE);
		((TextView) titlelist.findViewById(R.id.invite_friends_list_title))
				.setText(R.string.find_friends_title_list);

		list.addHeaderView(titlelist);
		friends = new ArrayList<FriendInfo>();
		adapter = new FriendsAddSuscriptionAdapter(this,
				R.layout.layout_invite_friends_item_request);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// The call order here does not matter for the service, because createRosterAdapter only
		// prepares the connection and binding waits for onStart.
		getContactsForInvite();
		createRosterAdapter();
		 addressBook.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
			Intent intent = new Intent(FindFriendsActivity.this,
					FindFriendsListActivity.class);
			startActivity(intent);
			 }
			 });
		
		 facebook.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		Intent intent = new Intent(FindFriendsActivity.this,
		FindFriendsFacebookListActivity.class);
		startActivity(intent);
		 }
		 });
		
		 google.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		Intent intent = new Intent(FindFriendsActivity.this,
				FindFriendsGoogleListActivity.class);
		startActivity(intent);
		 }
		 });

	}

	/**
	 * Fills the list and the three source counters from one contacts query. The icons and counts
	 * are set only when the query returns at least one row, and a badge is made visible only when
	 * its count is above zero.
	 */
	private void getContactsForInvite() {
		friends.clear();
		Cursor cursor = ContactsHelper.getHelper(this).getFindGalreRelContact();
		int count_facebook = 0;
		int count_gmail = 0;
		int count_addressbook = 0;
		if (cursor != null && cursor.getCount() > 0) {
			count_addressbook = ContactsHelper.getHelper(this)
					.getCountFindGalreRelContact();
			addressBook
					.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(
									R.drawable.ico_find_friends_on_address_book),
							null, null, null);
			if (count_addressbook > 0) {
				addressBook_number.setText(String.valueOf(count_addressbook));
				addressBook_number.setVisibility(View.VISIBLE);
			}
			// parseCursor reads every row into friends and closes the cursor, so the cursor is not
			// used after this line.
			parseCursor(cursor);
			count_facebook = ContactsHelper.getHelper(this)
					.getCountFindFacebookContact();
			facebook.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ico_find_friends_on_facebook),
					null, null, null);
			if (count_facebook > 0) {
				facebook_number.setText(String.valueOf(count_facebook));
				facebook_number.setVisibility(View.VISIBLE);
			}
			count_gmail = ContactsHelper.getHelper(this)
					.getCountFindGPlasContact();
			google.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ico_find_friends_on_gmail), null,
					null, null);

			if (count_gmail > 0) {
				google_number.setText(String.valueOf(count_gmail));
				google_number.setVisibility(View.VISIBLE);
			}
		}
		// Only friends is cleared at the top of the method; the adapter receives these rows
		// appended to whatever it already holds.
		for (FriendInfo p : friends) {
			adapter.add(p);
		}
		adapter.notifyDataSetChanged();
	}

	private void parseCursor(Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			// Each row becomes a FriendInfo holding only a first name and a user id. The
			// grouping_id long is stored as its decimal string, which the base class later parses
			// and sends to the roster.
			cursor.moveToFirst();
			do {
				FriendInfo f = new FriendInfo();
				f.setFirst_name(cursor.getString(cursor
						.getColumnIndex("display_name")));
				String id = String.valueOf(cursor.getLong(cursor
						.getColumnIndex("grouping_id")));
				f.setUser_id(id);
				friends.add(f);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes the screen rather than starting a parent activity.
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
