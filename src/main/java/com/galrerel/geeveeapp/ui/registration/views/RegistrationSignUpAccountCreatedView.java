/*
 * Shows the final sign-up step: the new user's name and photo, and a continue button that leaves
 * registration. setValues must be called once the activity holds the current name and photo,
 * because the constructor only looks up the views. Continue opens the invitations screen with the
 * pending invitation data when the activity has any, and the main screen otherwise. It finishes
 * the registration activity in both cases.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.registration.RegistrationAcceptInvitationsActivity;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.Settings;

public class RegistrationSignUpAccountCreatedView extends LinearLayout {
	private RegistrationActivity viewParent;

	// GalreRel UI

	private TextView displayNameText;
	private ImageView profilePictureImageView;

	private Button btnContinue;

	public RegistrationSignUpAccountCreatedView(RegistrationActivity _parent) {
		super(_parent);
		viewParent = _parent;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_registration_sign_up_account_created, this,
				true);

		displayNameText = (TextView) findViewById(R.id.textViewDisplayName);
		profilePictureImageView = (ImageView) findViewById(R.id.ivSignUp_profile);

		btnContinue = (Button) findViewById(R.id.btnSignUp_continue);
		btnContinue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// When invitation data exists, the insiders code is set to "-1" before the
				// invitations activity starts. The data is passed under the "jsondata" extra.
				if(viewParent.getInvitedByFriends() != null){
					Settings.getAppPrefs().setInsidersCode("-1");
					Intent activityInvitations = new Intent(viewParent, RegistrationAcceptInvitationsActivity.class);
					activityInvitations.putExtra("jsondata", viewParent.getInvitedByFriends());
					viewParent.startActivity(activityInvitations);
				}
				else{
					Intent intent = new Intent(viewParent, GalreRel.class);
					viewParent.startActivity(intent);
				}
				// Finishing after either startActivity call removes registration from the back
				// stack.
				viewParent.finish();

			}
		});
	}

	/**
	 * The display name joins first and last name with one space, and a null part appears as the
	 * text "null". The photo is decoded from the small photo path only when that path is non-null.
	 * Otherwise the image set by the layout stays.
	 */
	public void setValues() {

		displayNameText.setText(viewParent.getCurrentFirstName() + " "
				+ viewParent.getCurrentLastName());
		if (viewParent.getCurrentSmallPhotoUri() != null) {
			profilePictureImageView.setImageDrawable(Drawable
					.createFromPath(viewParent.getCurrentSmallPhotoUri()));
		}
	}
}
