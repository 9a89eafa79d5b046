/*
 * Offers three invite methods, by SMS, email or Gmail contacts as the view names say, and each tap
 * opens InviteFriendsListActivity with a number telling it which one was chosen.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;

public class InviteFriendsActivity extends BaseActivity {

	private TextView invite_friends_by_sms, invite_friends_by_email, invite_friends_gmail_contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_invite_friends_activity);
		getSupportActionBar().setTitle(getString(R.string.invite_friend_invite_friends));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		invite_friends_by_sms = (TextView) findViewById(R.id.invite_friends_by_sms);
		invite_friends_by_email = (TextView) findViewById(R.id.invite_friends_by_email);
		invite_friends_gmail_contacts = (TextView) findViewById(R.id.invite_friends_gmail_contacts);

		invite_friends_by_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numbers 1, 2 and 3 are the only values this screen sends, under the extra
				// key "KEY".
				openScreenContacts(1);
			}
		});

		invite_friends_by_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScreenContacts(2);
			}
		});

		invite_friends_gmail_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScreenContacts(3);
			}
		});
	}

	private void openScreenContacts(int type) {
		Intent i = new Intent(this, InviteFriendsListActivity.class);
		i.putExtra("KEY", type);
		// This activity is not finished, so Back from the list returns to the method choice.
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		// The up arrow closes the screen rather than navigating to a parent.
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
