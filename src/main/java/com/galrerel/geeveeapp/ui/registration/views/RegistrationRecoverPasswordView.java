/*
 * Builds the password-recovery screen: a header with back navigation and one user name field whose
 * button sends a recovery request. After a non-blank check, plus signs are stripped and the
 * request goes through the REST consumer while a progress dialog shows. Success shows a
 * confirmation message. Failure shows the server's display message, or its error details when that
 * message is empty.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

public class RegistrationRecoverPasswordView extends LinearLayout {
	private RegistrationActivity viewParent;
	// Header view
	private View linearLayoutHeader;
	private TextView textViewHeader;
	private ImageButton iBtnBack;

	private EditText eUsername;
	private Button btnRecover;

	/**
	 * Requires the footer fragment with id fragmentFooterRecoverPassword to be attached to the
	 * activity, since the lookup result is used directly. The header title and back button come
	 * from the shared general header layout.
	 */
	public RegistrationRecoverPasswordView(RegistrationActivity _parent) {
		super(_parent);
		viewParent = _parent;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_registration_recover_password, this, true);

		// footer
		RegistrationTermsAndConditionsFooterFragment _fragment = (RegistrationTermsAndConditionsFooterFragment) viewParent
				.getSupportFragmentManager().findFragmentById(
						R.id.fragmentFooterRecoverPassword);
		_fragment.setParent(viewParent);

		linearLayoutHeader = findViewById(R.id.linearLayout_header_general);
		textViewHeader = (TextView) linearLayoutHeader
				.findViewById(R.id.tv_header_general);
		textViewHeader.setText(viewParent
				.getString(R.string.registration_forgot_password_title)); 

		iBtnBack = (ImageButton) linearLayoutHeader
				.findViewById(R.id.ibtn_header_general);
		iBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewParent.goBack();

			}
		});

		eUsername = (EditText) findViewById(R.id.eRecoverPassword_username);
		btnRecover = (Button) findViewById(R.id.btnRecoverPassword_recover);
		btnRecover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The value is trimmed before validation and before sending, so surrounding spaces
				// never reach the request.
				if (validate()) {
					recoverPassword(eUsername.getText().toString().trim());
				}

			}
		});

	}

	/**
	 * A user name of only spaces counts as empty. It shows the required-user dialog and stops the
	 * request.
	 */
	private boolean validate() {
		if (eUsername.getText().toString().trim().length() == 0) {
			showErrorDialog();
			return false;
		}

		return true;

	}

	private void recoverPassword(String username) {
		// Every plus sign is removed, e.g. "+4470" becomes "4470", the same handling the login
		// screen applies.
		if (username != null && username.startsWith("+")) {
			username = username.replace("+", "");
		}
		if (username.length() == 0) {
			showErrorDialog();
		}
		// The progress dialog is shown before the request so both callbacks can cancel it.
		final Dialog dialog = DialogFactory.getInstance()
				.showProgressDialog(
						viewParent,
						viewParent
								.getString(R.string.registration_recover_password));
		RegistrationRestConsumer restConsumer = new RegistrationRestConsumer(
				viewParent, new RestConsumerListener() {

					@Override
					public void responseSuccess(Object result) {
						// The confirmation string is passed as the message with an empty title,
						// and the user stays on this screen.
						dialog.cancel();
						DialogFactory
								.getInstance()
								.showInformationDialog(
										viewParent,
										"",
										viewParent
												.getString(R.string.dialog_registration_password_recovered_title));
					}

					@Override
					public void responseError(RestUtils.RestError errorDetails) {
						dialog.cancel();
						// Falls back to the raw error details when the display message is null or
						// empty.
						String message = TextUtils
								.isEmpty(errorDetails
										.getDisplayMessage()) ? errorDetails
								.getErrorDetails() : errorDetails
								.getDisplayMessage();
						DialogFactory
								.getInstance()
								.showInformationDialog(
										viewParent,
										viewParent
												.getString(R.string.registration_forgot_password_title),
										message);

					}
				});
		restConsumer.recoverPassword(username);

	}

	private void showErrorDialog() {

		DialogFactory.getInstance().showInformationDialog(
				viewParent,
				viewParent
						.getString(R.string.mandatory_user_dialog_title),
				viewParent
						.getString(R.string.recover_password_dialog_message));

	}
}
