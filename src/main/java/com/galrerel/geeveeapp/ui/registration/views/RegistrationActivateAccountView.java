/*
 * Handles the account activation screen, where a user signs in with a password for a phone number
 * supplied earlier through setPhone. Pressing login validates the password, shows a progress
 * dialog, calls loginUser and, only if that succeeds, calls me to fetch the user record. That
 * record's "data" object is parsed into a stored Account and ContactProfile, after which the main
 * GalreRel activity starts and this activity finishes. Every error path closes the progress dialog
 * and shows an information dialog instead.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.AsyncPrivacySettingsDownloader;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//@formatter:off
/**
 * This class represents the Registration " Activate Account " view
 * 
 */
// @formatter:on
public class RegistrationActivateAccountView extends LinearLayout {
	
	private String messageValidation = "";
	private RegistrationActivity viewParent;
	
	private View linearLayoutHeader;
	private TextView textViewHeader;
	private EditText ePassword;
	private ImageButton iBtnBack;
	private Button btnLogin;
	private TextView btnForgotPassword;
	private String phone;
	/**
	 * Filled by validate on each login press, then read by the request callbacks and by
	 * parseExistentAccount, which stores it in the Account.
	 */
	String password;
	
	public RegistrationActivateAccountView(RegistrationActivity parent) {
		super(parent);
		this.viewParent = parent;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_registration_activate_account, this, true);
		
		// The footer fragment is found through the activity's fragment manager in the layout just
		// inflated, and is handed the activity.
		RegistrationTermsAndConditionsFooterFragment fragmentFooter = (RegistrationTermsAndConditionsFooterFragment) viewParent
				.getSupportFragmentManager().findFragmentById(
						R.id.fragmentFooterActivate_account);
		fragmentFooter.setParent(viewParent);

		linearLayoutHeader = findViewById(R.id.linearLayout_header_general);
		textViewHeader = (TextView) linearLayoutHeader.findViewById(R.id.tv_header_general);
		
		textViewHeader.setText(viewParent.getString(R.string.registration_activate_account_title));
		
		ePassword = (EditText) findViewById(R.id.eActivate_account_password);
		
		iBtnBack = (ImageButton) linearLayoutHeader.findViewById(R.id.ibtn_header_general);
		iBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				viewParent.goBack();
			}
		});
		
		btnLogin = (Button) findViewById(R.id.btnActivate_account_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (validate()) {
					// The same dialog d is cancelled on every success and error branch below.
					final Dialog d = DialogFactory.getInstance().showProgressDialog(viewParent, viewParent.getString(R.string.progress_login));
					RegistrationRestConsumer rrc = new RegistrationRestConsumer(viewParent, new RestConsumerListener() {
						
						@Override
						public void responseSuccess(Object result) {
							// The second request is built only inside the login success callback,
							// so me runs after the login completes.
							RegistrationRestConsumer rrc = new RegistrationRestConsumer(viewParent, new RestConsumerListener() {
								
								@Override
								public void responseSuccess(Object result) {
									try {
										JSONObject json = (JSONObject) result;
										JSONObject user = json.getJSONObject("data");
										parseExistentAccount(user);
										viewParent.startActivity(new Intent(viewParent, GalreRel.class));
										 viewParent.finish();
										 
									} catch (Exception ex) {
										// Any failure while reading the JSON or storing the data
										// lands here: the account helper's delete is called with
										// no selection, the dialog is closed and a generic error
										// is shown; return skips the later cancel.
										AccountHelper.getHelper(viewParent).delete(null, null);
										d.cancel();
										DialogFactory.getInstance().showInformationDialog(viewParent,
												viewParent.getString(R.string.registration_activate_account_title),
												viewParent.getString(R.string.error_processing_request));
										return;
									}
									d.cancel();
								}
								
								@Override
								public void responseError(RestUtils.RestError error) {
									d.cancel();
									DialogFactory.getInstance().showInformationDialog(viewParent,
											viewParent.getString(R.string.registration_activate_account_title),
											error.getDisplayMessage());
								}
							});
							
							rrc.me(password);
						}
						
						@Override
						public void responseError(RestUtils.RestError error) {
							d.cancel();
							DialogFactory.getInstance().showInformationDialog(viewParent,
									viewParent.getString(R.string.registration_activate_account_title),
									error.getDisplayMessage());
						}
					});
					
					// phone is whatever setPhone last stored, and password was just set by
					// validate.
					rrc.loginUser(phone, password);
				}
			}
		});
		
		btnForgotPassword = (TextView) findViewById(R.id.btnActivate_account_forgot_password);
		// OR-ing in the underline flag keeps the text's existing paint flags.
		btnForgotPassword.setPaintFlags(btnForgotPassword.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				viewParent.goToRecoveryPassword();
			}
		});
	}

	/**
	 * Trims the field into password as a side effect; an empty result shows the mandatory-password
	 * dialog and returns false, so no request is sent.
	 */
	private boolean validate() {

		boolean isValid = true;

		password = ePassword.getText().toString().trim();
		if (password.isEmpty()) {
			isValid = false;
			DialogFactory.getInstance().showInformationDialog(viewParent,
					viewParent.getString(R.string.mandatory_password_dialog_title), viewParent.getString(R.string.mandatory_password_dialog_message));
		}
	
		return isValid;

	}
	
	public void clearFields() {
		ePassword.getText().clear();
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	/**
	 * Fields read with get throw JSONException when missing and abort the whole parse; fields read
	 * with opt fall back to defaults, such as 0 for privacy_flags. Country is upper-cased before
	 * it is stored.
	 */
	private void parseExistentAccount(JSONObject user) throws JSONException {
		Account a = new Account(user.getLong("pin"), user.getString("ani"),
				user.getString("galrerel_id"), user.getLong("user_id"),
				user.getString("user_hash_id"), password, user.getString("country").toUpperCase(),
				user.getString("email"),
				user.optInt("privacy_flags"));

		String last_location = user.optString("last_location");
		a.setGeo_location(last_location);

		JSONObject mobile_device = user.optJSONObject("mobile_device");
		JSONArray socialnetworks = user.optJSONArray("social_networks");
		// An entry named googleplus sets the Google Plus id, and any other name sets the Facebook
		// id, so a later entry of either kind overwrites an earlier one.
		if (socialnetworks != null && socialnetworks.length() > 0) {
			for (int ii = 0; ii < socialnetworks.length(); ii++) {
				JSONObject network = socialnetworks.optJSONObject(ii);

				String name = network.optString("social_network");
				String id = network.optString("social_network_user_id");
				if (name.equals("googleplus")) {
					a.setGplus_account_id(id);
				} else {
					a.setFb_account_id(id);// every network other than google plus is stored as fb
				}
			}
		}
		AccountHelper ah = AccountHelper.getHelper(viewParent);
		// The row id returned by the helper is copied into the Account.
		long acc_id = ah.addAccount(a);
		a.set_id(acc_id);

		// The default access number is chosen from the stored country and ani, then saved in the
		// dialpad preferences.
		String number = AccessNumberHelper.getHelper(viewParent).getDefaultAccessNumber(a.getCountry(), a.getAni());
		Settings.getDialpadPrefs().setDefaultAccessNumber(number);

		String firstName = user.getString("first_name");
		String lastName = user.getString("last_name");
		String birthday = user.getString("dob");
		String gender = user.getString("gender");
		String nickname = user.optString("nickname");
		
		String education = null;
		String job= null;
		String hobbies = null;
		String apps = null;
		String games = null;


		// The abbreviation is derived from the joined name, e.g. "Ana Ruiz" from first_name Ana
		// and last_name Ruiz.
		String display_name = firstName + " " + lastName;
		ContactProfile my_profile = new ContactProfile(user.getLong("user_id"), firstName, lastName, nickname, display_name, TheRipperUtils.getAbbreviatedNameFromString(display_name),
				gender, birthday, null);
		
		my_profile.setBasePhotoUri(parseImagePath(user));

		if (user.optBoolean("has_picture")) {
			try {
				String small_pic = user.optJSONObject("pictures").optString("small");
				String big_pic = user.optJSONObject("pictures").optString("large");
			} catch (Exception ignore) {
			}
		}

		JSONObject personal_info = user.optJSONObject("personal_info");
		if (personal_info != null) {
			education = personal_info.optString("education");
			job = personal_info.optString("job");
			hobbies = personal_info.optString("hobbies");
			apps = personal_info.optString("apps");
			games = personal_info.optString("games");
		}

		// optString yields an empty string for a missing key, so each field is set only when
		// personal_info exists; otherwise the profile keeps its defaults.
		if (personal_info != null) {
			my_profile.setEducation(education != null ? education : "");
			my_profile.setJobs(job != null ? job : "");
			my_profile.setHobbies(hobbies != null ? hobbies : "");
			my_profile.setApps(apps != null ? apps : "");
			my_profile.setGames(games != null ? games : "");
		}

		ContactsProfileHelper cph = ContactsProfileHelper.getHelper(viewParent);

		long id = cph.insertProfile(my_profile);
		my_profile.setId(id);
		
		// Privacy settings download asynchronously after the profile is stored; this method does
		// not wait for them.
		AsyncPrivacySettingsDownloader privacyDownloader = new AsyncPrivacySettingsDownloader(viewParent);
		privacyDownloader.execute(new Object());
		
		// Announces the finished login with a broadcast before the user id is saved in app
		// preferences.
		Intent broadcastIntent = new Intent("com.galrerel.geeveeapp.action.LOGIN_FINISHED");
		viewParent.sendBroadcast(broadcastIntent);

		Settings.getAppPrefs().setUid("" + a.getUser_id());
	}
	
	/**
	 * Returns the small picture URL with "_90x90.jpg" removed, e.g. ".../p_90x90.jpg" becomes
	 * ".../p". Returns null when has_picture is false, when the value is the text "null", or when
	 * the pictures object is missing, because the resulting exception is swallowed.
	 */
	private String parseImagePath(JSONObject user) {
		boolean has_picture = user.optBoolean("has_picture");
		String small_pic = null;

		if (has_picture) {
			try {
				small_pic = user.optJSONObject("pictures").optString("small");

				if (small_pic.equals("null"))
					small_pic = null;
				else
					small_pic = small_pic.replace("_90x90.jpg", "");
			} catch (Exception ignore) {
			}
		}
		return small_pic;
	}
}
