/*
 * Runs the sign-up and login flow as one screen: a ViewFlipper holds the step views, and a terms
 * overlay sits above it. Each goTo method shows a step and pushes its child index onto stackViews.
 * goBack and the Back key pop that stack. Values the user enters along the way are kept in the
 * activity's fields, and the goTo methods pass the phone and country on to later steps.
 * onActivityResult handles the results of other screens: country picker, Google Play error
 * resolution, image pick, camera, crop and registration code. Any other result goes to an active
 * Facebook session.
 */
package com.galrerel.geeveeapp.ui.registration;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationActivateAccountView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationEnterPhoneNumberView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationLoginAndForgotPasswordView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationRecoverPasswordView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationSignUpAccountCreatedView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationSignUpGVIdView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationSignUpView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationTermsAndConditionsView;
import com.galrerel.geeveeapp.ui.registration.views.RegistrationTutorialView;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Listens for Google Play services connection events, but the GoogleApiClient itself is not built
 * here; it comes in through setGooglePlusClient.
 */
public class RegistrationActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final int REQUEST_CODE_COUNTRY = 10;
	public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	/**
	 * Shared temp file for the profile picture: a picked image is copied here and its path is
	 * passed to the crop screen as "image-path".
	 */
	public static final String PROFILE_IMAGE_PATH = GalreRelApplication.FILES_TEMP_DIR + "picture.jpg";
	public static final int REQUEST_CODE_REGISTRATION_CODE = 6;
	public static final int REQUEST_CODE_PICK_IMAGE = 4;
	public static final int REQUEST_CODE_TAKE_PHOTO = 5;

	private ViewFlipper flipper;
	private RegistrationTutorialView mvTutorial;
	private RegistrationEnterPhoneNumberView mvEnterPhoneNumber;
	private RegistrationLoginAndForgotPasswordView mvLoginAndForgotPassword;
	private RegistrationActivateAccountView mvActivateAccount;
	private RegistrationTermsAndConditionsView mvTermsAndConditions;
	private RegistrationRecoverPasswordView mvRecoverPassword;
	private RegistrationSignUpView mvSignUp;
	private RegistrationSignUpGVIdView mvSignUp_GVId;
	private RegistrationSignUpAccountCreatedView mvSignUp_AccountCreated;

	private GoogleApiClient googlePlusClient;
	private ConnectionResult googlePlusConnectionResult;
	/**
	 * History of displayed flipper child indices; the last element is always the step being shown.
	 * onCreate seeds it with the tutorial, so goBack never empties it.
	 */
	private Vector<Integer> stackViews = new Vector<Integer>();

	/**
	 * These indices must match the order of the addView calls in onCreate, because
	 * setDisplayedChild selects children by position.
	 */
	private static final int VIEW_TUTORIAL_AND_START = 0;
	private static final int VIEW_LOGIN_AND_FORGOT_PASSWORD = 1;
	private static final int VIEW_ACTIVATE_ACCOUNT = 2;
	private static final int VIEW_RECOVERY_PASSWORD = 3;
	private static final int VIEW_ENTER_PHONE_NUMBER = 4;
	private static final int VIEW_SIGN_UP = 5;
	private static final int VIEW_SIGN_UP_GVID = 6;
	private static final int VIEW_SIGN_UP_ACCOUNT_CREATED = 7;
	/**
	 * Form state kept across steps; views set it through the setters, and the goTo methods read
	 * the phone and country from it.
	 */
	private CountryV2 currentSelectedCounty;
	private String currentEnteredPhoneNumber;
	private String currentFirstName;
	private String currentLastName;
	private String currentPassword;
	private String currentEmail;
	private String invitedByFriends;
	private String currentSmallPhotoUri;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// The action bar stays hidden except while a support action mode is active (see the two
		// callbacks below).
		View actionBar = getActionBarView();
		if (actionBar != null) {
			actionBar.setVisibility(View.GONE);
		}

		RelativeLayout relativeMain = new RelativeLayout(this);
		relativeMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		flipper = new ViewFlipper(this);
		flipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		relativeMain.addView(flipper);

		mvTutorial = new RegistrationTutorialView(this);
		mvEnterPhoneNumber = new RegistrationEnterPhoneNumberView(this);
		mvLoginAndForgotPassword = new RegistrationLoginAndForgotPasswordView(this);
		mvActivateAccount = new RegistrationActivateAccountView(this);
		mvRecoverPassword = new RegistrationRecoverPasswordView(this);
		mvSignUp = new RegistrationSignUpView(this);
		mvSignUp_GVId = new RegistrationSignUpGVIdView(this);
		mvSignUp_AccountCreated = new RegistrationSignUpAccountCreatedView(this);
		mvTermsAndConditions = new RegistrationTermsAndConditionsView(this);

		// Added in the same order as the VIEW_ constants, so child i is the view for constant i.
		flipper.addView(mvTutorial);
		flipper.addView(mvLoginAndForgotPassword);
		flipper.addView(mvActivateAccount);
		flipper.addView(mvRecoverPassword);
		flipper.addView(mvEnterPhoneNumber);
		flipper.addView(mvSignUp);
		flipper.addView(mvSignUp_GVId);
		flipper.addView(mvSignUp_AccountCreated);
		// The terms view is a sibling of the flipper, added after it so it draws on top. It is not
		// in the flipper or in stackViews, so back navigation never shows or hides it.
		mvTermsAndConditions.setVisibility(View.GONE);
		relativeMain.addView(mvTermsAndConditions);

		setContentView(relativeMain);

		flipper.setDisplayedChild(VIEW_TUTORIAL_AND_START);
		// Seeding the stack means goBack on the first screen returns false and Back falls through
		// to the superclass.
		stackViews.add(flipper.getDisplayedChild());

	}

	/**
	 * Finds the action bar container by resource name: below API 11 in the app's own package,
	 * otherwise in the framework's "android" package. Returns null when the identifier lookup
	 * gives 0; findViewById may also return null if no such view exists.
	 */
	public View getActionBarView() {
		Window window = getWindow();
		View v = window.getDecorView();
		int resId = 0;
		if (android.os.Build.VERSION.SDK_INT < 11) {
			resId = getResources().getIdentifier("action_bar_container", "id", getPackageName());
		} else {
			resId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		}
		if (resId != 0) {
			return v.findViewById(resId);
		} else {
			return null;
		}
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		View actionBar = getActionBarView();
		if (actionBar != null) {
			actionBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		View actionBar = getActionBarView();
		if (actionBar != null) {
			actionBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the phone-number step is told about the restore; the other views get no callback here.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (flipper.getDisplayedChild() == VIEW_ENTER_PHONE_NUMBER) {
			mvEnterPhoneNumber.onInstanceRestored();
		}
	}

	public void goToViewTutorialAndStart() {
		flipper.setDisplayedChild(VIEW_TUTORIAL_AND_START);
		stackViews.add(flipper.getDisplayedChild());
	}

	public void goToLoginAndForgotPassword() {
		mvLoginAndForgotPassword.clearFields();
		flipper.setDisplayedChild(VIEW_LOGIN_AND_FORGOT_PASSWORD);
		stackViews.add(flipper.getDisplayedChild());
	}

	public void goToActivateAccount() {
		mvActivateAccount.clearFields();
		mvActivateAccount.setPhone(getCurrentEnteredPhoneNumber());
		flipper.setDisplayedChild(VIEW_ACTIVATE_ACCOUNT);
		stackViews.add(flipper.getDisplayedChild());

	}

	public void goToRecoveryPassword() {
		flipper.setDisplayedChild(VIEW_RECOVERY_PASSWORD);
		stackViews.add(flipper.getDisplayedChild());

	}

	public void goToEnterPhoneNumber() {
		mvEnterPhoneNumber.clearFields();
		flipper.setDisplayedChild(VIEW_ENTER_PHONE_NUMBER);
		stackViews.add(flipper.getDisplayedChild());
	}

	/**
	 * Pops the top entry without pushing one. Its caller in onActivityResult pushes
	 * VIEW_ENTER_PHONE_NUMBER again, so the net effect replaces the top. Example: [0, 4] becomes
	 * [0], then [0, 4].
	 */
	public void updateEnterPhoneNumber(CountryV2 country) {

		mvEnterPhoneNumber.updateAferCountryChanged(country);

		flipper.setDisplayedChild(VIEW_ENTER_PHONE_NUMBER);
		stackViews.remove(stackViews.size() - 1);
	}

	public void goToSignUpFromMail() {
		mvSignUp.clearFields();
		mvSignUp.setPhone(getCurrentEnteredPhoneNumber());
		mvSignUp.setCountry(getCurrentSelectedCounty());

		flipper.setDisplayedChild(VIEW_SIGN_UP);
		stackViews.add(flipper.getDisplayedChild());
	}

	public void goToSignUpGV_Id() {
		mvSignUp_GVId.clearFields();
		mvSignUp_GVId.setPhone(getCurrentEnteredPhoneNumber());
		mvSignUp_GVId.setmCountry(getCurrentSelectedCounty());

		flipper.setDisplayedChild(VIEW_SIGN_UP_GVID);
		stackViews.add(flipper.getDisplayedChild());
	}

	/**
	 * The child is shown before setValues fills it, and its index is pushed afterwards.
	 */
	public void goToSignUpCreatedAccount() {
		flipper.setDisplayedChild(VIEW_SIGN_UP_ACCOUNT_CREATED);
		mvSignUp_AccountCreated.setValues();
		stackViews.add(flipper.getDisplayedChild());
	}

	/**
	 * Shows the overlay with a slide-in animation and leaves both the flipper and the stack as
	 * they are.
	 */
	public void goToTermsAndConditions() {
		mvTermsAndConditions.setVisibility(View.VISIBLE);
		Animation am = AnimationUtils.loadAnimation(this, R.anim.anim_translate_bottom_to_center);
		mvTermsAndConditions.setAnimation(am);
	}

	/**
	 * Pops the current step and shows the new top. Example: [0, 1, 3] becomes [0, 1] and child 1
	 * is shown. With one entry left it returns false and changes nothing.
	 */
	public boolean goBack() {
		if (stackViews.size() == 1) {
			return false;
		} else {
			stackViews.remove(stackViews.size() - 1);
			flipper.setDisplayedChild(stackViews.get(stackViews.size() - 1));
			return true;
		}
	}

	public ViewFlipper getFlipper() {
		return flipper;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-shows the top of the stack so the flipper agrees with the navigation history when the
		// activity comes back.
		flipper.setDisplayedChild(stackViews.get(stackViews.size() - 1));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d("Registration Activity Destroyed...");
		// The tutorial view registered a receiver, so it is released here when the activity is
		// destroyed.
		if (mvTutorial != null) {
			mvTutorial.unregisterReceiver();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Starts as true, so the menu key is consumed; Back only reaches the superclass when
		// goBack has nothing to pop.
		boolean result = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (!goBack()) {
				result = super.onKeyDown(keyCode, event);
			}
			break;

		case KeyEvent.KEYCODE_MENU:
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Returning false stops any options panel menu from appearing.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// After Play services are installed or updated, connect only if the client is not already
		// connected or connecting. This uses the client passed to setGooglePlusClient.
		case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
			if (resultCode == RESULT_OK) {
				if (!googlePlusClient.isConnected() && !googlePlusClient.isConnecting()) {
					googlePlusClient.connect();
				}
			}
			break;
		// A resolution started in onConnectionFailed succeeded, so the stored failure is cleared
		// and the client connects again.
		case REQUEST_CODE_RESOLVE_ERR:
			if (resultCode == RESULT_OK) {
				googlePlusConnectionResult = null;
				googlePlusClient.connect();
			}
			break;
		// The picker returns an ISO code, which is looked up in the country table. The code is
		// only used when the extra is present.
		case REQUEST_CODE_COUNTRY:
			if (resultCode == RESULT_OK) {
				if (data != null && data.hasExtra(RESULT_CODE_COUNTRY)) {

					String countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);
					CountryV2 country = CountryHelperV2.getHelper(this).getCountryForIsoCode(countryIsoCode);

					updateEnterPhoneNumber(country);
					flipper.setDisplayedChild(VIEW_ENTER_PHONE_NUMBER);
					stackViews.add(flipper.getDisplayedChild());
				}
			}
			break;
		// A crop counts as successful only when RESULT_OK comes with a non-null "image-path".
		// Otherwise, including on cancel, the GV Id view deletes its temp file.
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				final String path = data.getStringExtra("image-path");
				if (path != null) {
					mvSignUp_GVId.onCropFinished();
				} else {
					mvSignUp_GVId.deleteTempFile();
				}
			} else {
				mvSignUp_GVId.deleteTempFile();
			}
			break;

		// Resolves the picked content URI to a file path and copies the file into
		// PROFILE_IMAGE_PATH, so the crop works on the app's own copy. Any exception is logged and
		// the crop is not started.
		case REQUEST_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					try {
						File file = new File(JFileUtils.getRealPathFromURI(this, data.getData(), MediaStore.Images.Media.DATA));
						InputStream is = new FileInputStream(file);
						OutputStream out = new FileOutputStream(PROFILE_IMAGE_PATH);
						JFileUtils.copyStream(is, out);
						out.close();
						is.close();
						startCropImage();
					} catch (Exception e) {
						Logger.d(e.getMessage());
					}
				}
			}
			break;
		// The photo is cropped straight away with no copy step; a cancelled capture deletes the
		// temp file.
		case REQUEST_CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				startCropImage();
			} else {
				mvSignUp_GVId.deleteTempFile();
			}
			break;
		// A successful registration-code screen moves the flow to phone number entry and pushes
		// that step.
		case REQUEST_CODE_REGISTRATION_CODE:
			if (resultCode == RESULT_OK) {
				goToEnterPhoneNumber();
			}
			break;
		// Unmatched request codes, such as the Facebook login result, go to the active Session.
		// Without a session, any extras are only logged.
		default:
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			} else {
				if (data != null && data.getExtras() != null) {
					Bundle b = data.getExtras();
					Logger.d(RegistrationActivity.class.getSimpleName(), b.toString());
				}

			}
		}
	}

	/**
	 * If the failure has a resolution, its UI is launched and the outcome returns as
	 * REQUEST_CODE_RESOLVE_ERR. If the intent cannot be sent, connect is simply retried. The
	 * result is stored whether or not a resolution exists.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				googlePlusClient.connect();
			}
		}
		googlePlusConnectionResult = result;
	}

	@Override
	public void onConnected(Bundle arg0) {

		// Both calls are made but their return values are not used; the only lasting effect of
		// this method is the preference flag below.
		Plus.AccountApi.getAccountName(googlePlusClient);
		Plus.PeopleApi.getCurrentPerson(googlePlusClient);

		Settings.getAppPrefs().setGooglePlusConnected(true);

	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	/**
	 * Must be set before a Play services or resolution result arrives, because onActivityResult
	 * calls connect on this client.
	 */
	public void setGooglePlusClient(GoogleApiClient googlePlusClient) {
		this.googlePlusClient = googlePlusClient;
	}

	public GoogleApiClient getGooglePlusClient() {
		return googlePlusClient;
	}

	public CountryV2 getCurrentSelectedCounty() {
		return currentSelectedCounty;
	}

	public void setCurrentSelectedCounty(CountryV2 currentSelectedCounty) {
		this.currentSelectedCounty = currentSelectedCounty;
	}

	public String getCurrentEnteredPhoneNumber() {
		return currentEnteredPhoneNumber;
	}

	public void setCurrentEnteredPhoneNumber(String currentEnteredPhoneNumber) {
		this.currentEnteredPhoneNumber = currentEnteredPhoneNumber;
	}

	public String getCurrentFirstName() {
		return currentFirstName;
	}

	public void setCurrentFirstName(String currentFirstName) {
		this.currentFirstName = currentFirstName;
	}

	public String getCurrentLastName() {
		return currentLastName;
	}

	public void setCurrentLastName(String currentLastName) {
		this.currentLastName = currentLastName;
	}

	public String getCurrentEmail() {
		return currentEmail;
	}

	public void setCurrentEmail(String currentEmail) {
		this.currentEmail = currentEmail;
	}

	public String getCurrentPassword() {
		return currentPassword;
	}

	public void setCurrentPassword(String currentPassword) {
		this.currentPassword = currentPassword;
	}

	public String getInvitedByFriends() {
		return invitedByFriends;
	}

	public void setInvitedByFriends(String invitedByFriends) {
		this.invitedByFriends = invitedByFriends;
	}

	public String getCurrentSmallPhotoUri() {
		return currentSmallPhotoUri;
	}

	public void setCurrentSmallPhotoUri(String currentSmallPhotoUri) {
		this.currentSmallPhotoUri = currentSmallPhotoUri;
	}

	/**
	 * Starts the crop screen 300 ms later through a Handler on the calling thread. It asks for a
	 * scaled, square crop (aspect 2:2) of PROFILE_IMAGE_PATH at 600x600, and the result comes back
	 * as REQUEST_CODE_CROP_IMAGE.
	 */
	private void startCropImage() {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(RegistrationActivity.this, CropImage.class);
				intent.putExtra("image-path", PROFILE_IMAGE_PATH);
				intent.putExtra("scale", true);

				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 2);
				intent.putExtra("outputX", 600);
				intent.putExtra("outputY", 600);

				RegistrationActivity.this.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}
		}, 300);

	}

}
