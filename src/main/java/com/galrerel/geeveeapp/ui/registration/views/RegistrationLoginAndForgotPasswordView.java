/*
 * Builds the login screen inside the registration activity and signs a user in through two REST
 * calls in sequence. The login button first checks that both fields are non-blank and strips plus
 * signs from the user name. It then calls the consumer's login, and only when that succeeds does
 * it call me for the account data. parseExistentAccount turns that data into a stored Account and
 * ContactProfile, then the main screen is started and the activity finished. clearFields resets
 * the inputs and prefills them from the device number or from data found in an older database.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.AsyncPrivacySettingsDownloader;
import com.galrerel.geeveeapp.utils.AsyncProfileImageDownloader;
import com.galrerel.geeveeapp.utils.DeviceUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImportDataOldDB;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationLoginAndForgotPasswordView extends LinearLayout {
	/**
	 * Hosting activity, used as the Context for dialogs, strings and database helpers, and for
	 * navigation through goBack, goToRecoveryPassword, startActivity and finish.
	 */
	private RegistrationActivity viewParent;

	// GalreRel Logic
	private String messageValidation = "";

	// UI controls

	// Header view
	private View linearLayoutHeader;
	private TextView textViewHeader;
	private EditText eUserName;
	private EditText ePassword;
	private ImageButton iBtnBack;
	private Button btnLogin;
	private TextView btnForgotPassword;

	/**
	 * Inflates the layout into this view, hands the activity to the shared footer fragment, sets
	 * the header title and installs three click handlers. The footer fragment must already be
	 * attached to the activity's support fragment manager, because the lookup result is used
	 * directly.
	 */
	public RegistrationLoginAndForgotPasswordView(RegistrationActivity _parent) {
		super(_parent);
		viewParent = _parent;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_registration_login_forgot_password, this, true);

		RegistrationTermsAndConditionsFooterFragment fragment = (RegistrationTermsAndConditionsFooterFragment) viewParent
			.getSupportFragmentManager().findFragmentById(R.id.fragmentFooterLogin);
		fragment.setParent(viewParent);

		linearLayoutHeader = findViewById(R.id.linearLayout_header_general);
		textViewHeader = (TextView) linearLayoutHeader
				.findViewById(R.id.tv_header_general);
		textViewHeader.setText(viewParent
				.getString(R.string.generic_text_login));

		eUserName = (EditText) findViewById(R.id.eLogin_username);
		ePassword = (EditText) findViewById(R.id.eLogin_password);
		iBtnBack = (ImageButton) linearLayoutHeader.findViewById(R.id.ibtn_header_general);
		iBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewParent.goBack();

			}
		});
		btnLogin = (Button) findViewById(R.id.btnLogin_login);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Both values are trimmed before sending, and validateLogin has already rejected
				// any that are empty after trimming.
				if (validateLogin()) {

					loginUser(eUserName.getText().toString().trim(), ePassword
							.getText().toString().trim());

				}

			}
		});
		btnForgotPassword = (TextView) findViewById(R.id.btnLogin_forgot_password);

		// OR-ing the underline flag into the existing paint flags keeps the flags already set
		// while underlining the text.
		btnForgotPassword.setPaintFlags(btnForgotPassword.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		btnForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewParent.goToRecoveryPassword();

			}
		});

	}

	/**
	 * A field of only spaces counts as blank. Either blank field shows the same
	 * all-fields-required dialog and stops the login.
	 */
	private boolean validateLogin() {
		if (eUserName.getText().toString().trim().length() == 0
				|| ePassword.getText().toString().trim().length() == 0) {
			showErrorDialog();
			return false;
		}
		return true;
	}

	/**
	 * The progress dialog is opened before any request so that every callback that ends the
	 * exchange can cancel it. Login success only triggers me(password), and the response to that
	 * second call is what carries the account data that gets saved.
	 */
	private void loginUser(String ani, String password) {

		final Dialog dialog = DialogFactory.getInstance().showProgressDialog(
				viewParent,
				viewParent.getString(R.string.progress_login));

		// Every plus sign is removed, so "+15551234" is sent as "15551234".
		if (ani != null && ani.startsWith("+")) {
			ani = ani.replace("+", "");
		}

		if (ani.length() == 0) {
			showErrorDialog();
		}

		RegistrationRestConsumer loginConsumer = new RegistrationRestConsumer(
				viewParent, new RestConsumerListener() {

					@Override
					public void responseSuccess(Object result) {

						RegistrationRestConsumer meConsumer = new RegistrationRestConsumer(
								viewParent, new RestConsumerListener() {

									@Override
									public void responseSuccess(Object result) {
										try {

											JSONObject data = ((JSONObject) result)
													.getJSONObject("data");

											// The account and profile are saved before the main
											// activity starts. The insiders code is set to the
											// fully qualified name of
											// RegistrationActivateAccountView.
											parseExistentAccount(data,
													password);
											Settings.getAppPrefs().setInsidersCode(
													RegistrationActivateAccountView.class.getName());
											viewParent.startActivity(new Intent(
													viewParent,
													GalreRel.class));
											viewParent.finish();

										} catch (Exception e) {
											// On any failure while parsing or saving, the account
											// helper's delete is called with no selection. A
											// generic processing error is then shown and the user
											// stays on this screen.
											AccountHelper.getHelper(viewParent).delete(null, null);
											DialogFactory.getInstance().showInformationDialog(viewParent,
													viewParent.getString(R.string.generic_text_login),
													viewParent.getString(R.string.error_processing_request));
										}
										// Runs after both the success and the failure branch, so
										// the progress dialog closes either way.
										dialog.cancel();
									}

									@Override
									public void responseError(
											RestUtils.RestError errorDetails) {

										dialog.cancel();

										// Errors from either request show the server's display
										// message under the login title.
										DialogFactory
												.getInstance()
												.showInformationDialog(
														viewParent,
														viewParent
																.getString(R.string.generic_text_login),
														errorDetails
																.getDisplayMessage());

									}
								});

						meConsumer.me(password);

					}

					@Override
					public void responseError(RestUtils.RestError errorDetails) {
						dialog.cancel();
						DialogFactory.getInstance().showInformationDialog(
								viewParent,
								viewParent
										.getString(R.string.generic_text_login),
								errorDetails.getDisplayMessage());

					}
				});
		loginConsumer.loginUser(ani, password);

	}

	private void showErrorDialog() {

		DialogFactory.getInstance().showInformationDialog(
				viewParent,
				viewParent
						.getString(R.string.mandatory_all_fields_dialog_title),
				viewParent
						.getString(R.string.mandatory_all_fields_registration_login_dialog_message));

	}

	/**
	 * Empties both fields, then prefills the user name from the device number. If old-database
	 * data is present, it overwrites both fields with the stored values. Any exception from the
	 * old-database import is swallowed, so the device number remains.
	 */
	public void clearFields() {
		eUserName.getText().clear();
		ePassword.getText().clear();
		
		getNumberFromPhone();
		try{
			ImportDataOldDB imp=new ImportDataOldDB();
			if(imp.isOldDataPresent()){
				eUserName.setText(imp.getAni());
				ePassword.setText(imp.getPassword());
			}
		}catch(Exception e){}
	}

	/**
	 * Maps the me response into an Account and a ContactProfile, persists both, then starts
	 * background downloads. Keys read with get (pin, ani, galrerel_id, user_id, user_hash_id,
	 * country, email, first_name, last_name, dob, gender) throw JSONException when absent, and the
	 * caller's catch turns that into the error dialog. Keys read with opt fall back to defaults.
	 * Country is upper-cased before storing.
	 */
	private void parseExistentAccount(JSONObject data, String password)
			throws JSONException {

		Account a = new Account(data.getLong("pin"), data.getString("ani"),
				data.getString("galrerel_id"), data.getLong("user_id"),
				data.getString("user_hash_id"), password, data.getString(
						"country").toUpperCase(), data.getString("email"), data.optInt("privacy_flags"));

		String last_location = data.optString("last_location");
		a.setGeo_location(last_location);
		
		JSONObject mobileDevice = data.optJSONObject("mobile_device");

		JSONArray socialNetworks = data.optJSONArray("social_networks");
		// Each entry sets one id: the exact name googleplus fills the Google Plus id, and any
		// other name, including an empty one, fills the Facebook id. When several entries of one
		// kind appear, the last one wins.
		if (socialNetworks != null && socialNetworks.length() > 0)
			for (int i = 0; i < socialNetworks.length(); i++) {
				JSONObject socialNetwork = socialNetworks.optJSONObject(i);
				String networkName = socialNetwork
						.optString("social_network");
				String networkId = socialNetwork
						.optString("social_network_user_id");

				if (networkName.equals("googleplus"))
					a.setGplus_account_id(networkId);
				else
					a.setFb_account_id(networkId);

			}

		// The row id returned by the insert is written back onto the account object.
		long _id = AccountHelper.getHelper(viewParent).addAccount(a);
		a.set_id(_id);
		
		//Set default access number
		String cityName = AccessNumberHelper.getHelper(viewParent).getDefaultAccessNumber(a.getCountry(), a.getAni());			
		Settings.getDialpadPrefs().setDefaultAccessNumber(cityName);

		String first_name = data.getString("first_name");
		String last_name = data.getString("last_name");
		String date_of_birth = data.getString("dob");
		String gender = data.getString("gender");
		String nick_name = data.optString("nickname");

		String education = null;
		String jobs = null;
		String hobbies = null;
		String apps = null;
		String games = null;

		// First and last name are joined by one space, e.g. "A" and "B" give "A B", which also
		// feeds the abbreviated name.
		String display_name = first_name + " " + last_name;

		ContactProfile p = new ContactProfile(data.getLong("user_id"),
				first_name, last_name, nick_name, display_name,
				TheRipperUtils.getAbbreviatedNameFromString(display_name),
				gender, date_of_birth, null);
		
		String image_path = parseImagePath(data);
		p.setBasePhotoUri(image_path);
		
		// Personal info fields are set only when the object exists. optString returns an empty
		// string for missing keys, so the setters receive "" rather than null.
		JSONObject personalInfo = data.optJSONObject("personal_info");
		if (personalInfo != null) {
			education = personalInfo.optString("education");
			jobs = personalInfo.optString("job");
			hobbies = personalInfo.optString("hobbies");
			apps = personalInfo.optString("apps");
			games = personalInfo.optString("games");		

		}
		if (personalInfo != null) {
			p.setEducation(education != null ? education : "");
			p.setJobs(jobs != null ? jobs : "");
			p.setHobbies(hobbies != null ? hobbies : "");
			p.setApps(apps != null ? apps : "");
			p.setGames(games != null ? games : "");
		}

		p.setProfileStatus(2);
		long _idProfile = ContactsProfileHelper.getHelper(viewParent)
				.insertProfile(p);
		p.setId(_idProfile);

		// The image download runs on the serial executor with the application context, and the
		// privacy settings download is started separately. Neither is waited on before the
		// login-finished broadcast or the caller's navigation.
		SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(GalreRelApplication.appContext, null, false, a.getUser_id()));
		
		//Notifying that login is completed
		Intent intent = new Intent("com.galrerel.geeveeapp.action.LOGIN_FINISHED");
		viewParent.sendBroadcast(intent);
		
		new AsyncPrivacySettingsDownloader(viewParent).execute(new Object());
		
		// The user id is saved as its decimal string, e.g. 42 becomes "42".
		Settings.getAppPrefs().setUid(a.getUser_id()+"");	
		
	}
	
	/**
	 * Returns null unless has_picture is true. The literal text "null" in pictures.small is
	 * treated as absent. Otherwise every "_90x90.jpg" occurrence is removed, e.g.
	 * "x/abc_90x90.jpg" becomes "x/abc". A missing pictures object throws inside the try, which
	 * also yields null.
	 */
	private String parseImagePath(JSONObject data) {

		String nullString = "null";
		
		boolean has_image= data.optBoolean("has_picture");
		
		String imagePath = null;

		try {
			if (has_image){
				JSONObject images = data.optJSONObject("pictures");
					imagePath = images.optString("small");
					if(imagePath.equals(nullString)){
						imagePath=null;
					}else{
						imagePath = imagePath.replace("_90x90.jpg", "");
					}
			
			
			}	} catch (Exception e) {
			imagePath = null;
			
		}
		return imagePath;

	}
	
	/**
	 * Prefills the user name as "+" followed by the dialing code and the device number. The
	 * country comes from the device's ISO code, or from the "us" entry when that lookup fails.
	 * Exceptions are printed and otherwise ignored.
	 */
	private void getNumberFromPhone() {
		try {

			CountryV2 mCountry = CountryHelperV2.getHelper(viewParent)
					.getCountryForIsoCode(
							DeviceUtils.getInstance().getCountryIsoCode());

			if (mCountry == null) {
				mCountry = CountryHelperV2.getHelper(viewParent)
						.getCountryForIsoCode("us");
			}

			if (mCountry != null) {

				String initialPhoneNumber = DeviceUtils.getInstance()
						.getNumber();

				// The field is cleared whenever a country is found, so an empty device number
				// leaves it blank.
				eUserName.setText("");

				if (!TextUtils.isEmpty(initialPhoneNumber)) {

					// A leading code, with or without a plus, is removed first so it is not
					// doubled. With code 1, "15551234", "+15551234" and "5551234" all end up as
					// "+15551234".
					if (initialPhoneNumber.startsWith(mCountry.getPhoneCode())) {
						initialPhoneNumber = initialPhoneNumber.replaceFirst(
								mCountry.getPhoneCode(), "");
					} else if (initialPhoneNumber.startsWith("+"
							+ mCountry.getPhoneCode())) {
						initialPhoneNumber = initialPhoneNumber.replaceFirst(
								"\\+" + mCountry.getPhoneCode(), "");
					}

					eUserName.setText("+" + mCountry.getPhoneCode()
							+ initialPhoneNumber);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
