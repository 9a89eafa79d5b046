/*
 * Shows a screen with two buttons, one starting ShareOnFaceBookDialogActivity and the other
 * ShareOnGooglePlusActivity, and finishes when the up arrow is pressed. It keeps no state beyond
 * the two button views, and each tap starts a new activity with no extras.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.invitefriends.share.ShareOnFaceBookDialogActivity;
import com.galrerel.geeveeapp.ui.invitefriends.share.ShareOnGooglePlusActivity;

public class PromoteFriendsActivity extends BaseActivity {

	private View promote_galrerel_on_facebook;
	private View promote_galrerel_on_gplas;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_promote_friends_activity);

		getSupportActionBar().setTitle(
				getString(R.string.invite_friend_promote_galrerel));
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		promote_galrerel_on_facebook = findViewById(R.id.promote_galrerel_on_facebook_btn);
		promote_galrerel_on_gplas = findViewById(R.id.promote_galrerel_on_gplas);

		promote_galrerel_on_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromoteFriendsActivity.this,
						ShareOnFaceBookDialogActivity.class);
				startActivity(intent);
			}
		});

		promote_galrerel_on_gplas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromoteFriendsActivity.this,
						ShareOnGooglePlusActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Adds nothing to the base onStart.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Only the up arrow is handled here, by finishing; other items go to the base class.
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

}
