/*
 * Builds the last sign-up screen of registration, where the user picks a unique id and a profile
 * photo, then creates the account on the server and stores it locally. While the id is typed, a
 * filter limits its characters and a debounced timer asks the server whether the id is taken; the
 * answer sets geeveeidIsValid and the hint under the field. Pressing sign up runs validate(),
 * which rereads the names, email and password from the parent activity, and only then runs
 * register(). On success, parseNewAccount() saves the token, account, access number, resized
 * photos and contact profile, then moves the activity to the account-created step.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationSignUpGVIdView extends LinearLayout {

	byte[] bytes_image;
	
	private RegistrationActivity viewParent;

	private ProgressBar progeesGVId;
	private View linearLayoutHeader;
	private ImageView profilePictureImageView;
	private EditText eGalreRelId;
	private String galreRelId;
	private Button btnSignUp;
	private TextView textViewHeader;
	private ImageButton iBtnBack;
	boolean geeveeidIsValid = false;
	private TextView messageGVIdValidate;
	private String firstName;
	private String lastName;
	private CountryV2 mCountry;
	private String phone;
	private String email;
	private String password;
	private String titleValidation;
	private String messageValidation;

	private Bitmap m_bfinalImage;

	private String birthday = null;
	private String fb_id = null;
	private String gplus_id = null;
	private String gender = null;
	private File m_fProfileImage;

	private Dialog dialog = null;
	
	/**
	 * Item ids 0 and 1 are the ids mMenuItemClickListener switches on, so the two must stay in
	 * step.
	 */
	private OnCreateContextMenuListener contextMenu = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(viewParent
					.getString(R.string.contextMenu_image_title));
			menu.add(0, 0, 0,
					viewParent.getString(R.string.contextMenu_image_takePhoto))
					.setOnMenuItemClickListener(mMenuItemClickListener);
			menu.add(0, 1, 1,
					viewParent.getString(R.string.contextMenu_image_selectImage))
					.setOnMenuItemClickListener(mMenuItemClickListener);
		}
	};

	/**
	 * Tapping the photo opens the menu built by contextMenu, because that listener is set on this
	 * layout in the constructor.
	 */
	private OnClickListener contextMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showContextMenu();
		}
	};
	private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Any id other than 0 or 1 returns false, leaving the item unhandled.
			boolean handled = false;
			switch (item.getItemId()) {
			case 0:
				openTakePhoto();
				handled = true;
				break;
			case 1:
				openSelectPhoto();
				handled = true;
				break;
			}
			return handled;
		}
	};

	public RegistrationSignUpGVIdView(final RegistrationActivity parent) {
		super(parent);

		this.viewParent = parent;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout, so the findViewById calls below search the layout's children.
		inflater.inflate(R.layout.layout_registration_sign_up_gv_id, this, true);

		((RegistrationTermsAndConditionsFooterFragment) viewParent
				.getSupportFragmentManager().findFragmentById(
						R.id.fragmentFooter_signUp_gvid)).setParent(parent);

		// Registered before any tap, so showContextMenu() has a menu to build.
		setOnCreateContextMenuListener(contextMenu);

		linearLayoutHeader = findViewById(R.id.linearLayout_header_general);

		textViewHeader = (TextView) linearLayoutHeader
				.findViewById(R.id.tv_header_general);
		textViewHeader.setText(viewParent
				.getString(R.string.registration_my_profile_title));

		eGalreRelId = (EditText) findViewById(R.id.eSignUp_galreRelId);

		profilePictureImageView = (ImageView) findViewById(R.id.ivSignUp_profile);
		profilePictureImageView.setOnClickListener(contextMenuClickListener);
		viewParent.registerForContextMenu(profilePictureImageView);

		progeesGVId = (ProgressBar) findViewById(R.id.progressGalrerelId);
		progeesGVId.setVisibility(View.GONE);

		messageGVIdValidate = (TextView) findViewById(R.id.textViewMessageGalrerelId);
		messageGVIdValidate.setVisibility(View.GONE);
 
		iBtnBack = (ImageButton) linearLayoutHeader
				.findViewById(R.id.ibtn_header_general);
		iBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				viewParent.goBack();
			}
		});

		btnSignUp = (Button) findViewById(R.id.btnSignUp_sign_up);
		btnSignUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// register() runs only when every check in validate() passes, including a
				// completed server check of the id.
				if (validate()) {
					register();
				}
			}
		});

		
		
		// only letters, digits, '_' and '-' are allowed in the gee vee id
		InputFilter filter = new InputFilter() {
			// Returns null to accept the typed text unchanged when every character is a letter,
			// digit, '_' or '-'; otherwise it returns a replacement holding only the allowed
			// characters.
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				StringBuilder builder = new StringBuilder();
				boolean keepOriginal = true;
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
						builder.append(c);
					} else {
						keepOriginal = false;
					}
				}

				String toRet = null;
				if (keepOriginal == true)
					return toRet;
				else {
					String string = builder.toString();
					if (!TextUtils.isEmpty(string)) {
						if (string.length() >= end - 1) {
							string = string.substring(start, end - 1);
						}
					}
					return string;
				}
			}
		};

		final Drawable icon_w = viewParent.getResources().getDrawable(
				R.drawable.icon_validation_warning);
		
		InputFilter[] filterArray = new InputFilter[2];
		// The length filter runs first and caps input at 20 characters, one more than the 19 the
		// watcher accepts, so a 20th character shows the too-long warning instead of being
		// rejected silently.
		filterArray[0] = new InputFilter.LengthFilter(20);
		filterArray[1] = filter;

		eGalreRelId.setFilters(filterArray);

		eGalreRelId.addTextChangedListener(new TextWatcher() {
			
			// fonctia o trimite request ul catre server
			private Timer timer = new Timer();
			private final long DELAY = 2000; // in ms

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			public void afterTextChanged(final Editable s) {
				
				// Every edit clears the previous hint and icon, so a stale "available" or "taken"
				// mark never stays on new text.
				messageGVIdValidate.setVisibility(View.GONE);
				
				eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				
				// A cancelled Timer cannot schedule again, which is why a new Timer is made for
				// each pending check.
				if (timer != null) {
					timer.cancel();
				}
				// Any edit voids the last server answer; validate() refuses sign-up until a fresh
				// check of the current text succeeds.
				geeveeidIsValid = false;
				if (s != null) {
					// Empty or all-space text schedules nothing and leaves the field unmarked.
					if (s.toString().trim().length() > 0) {
						// daca s mai mare decat 19
						if (s.toString().trim().length() > 19) {
						
							eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_w, null);
							messageGVIdValidate.setVisibility(View.VISIBLE);
							messageGVIdValidate.setText(viewParent
									.getString(R.string.galrerel_id_is_to_long));
						} else {
							// if there is in post a least one letter
							if (hasNonDigitInGalreRelId(s.toString().trim())) {
								// This is the value validateGalreRelIdOnServer() sends, captured
								// when the check was scheduled.
								galreRelId = s.toString().trim();

								// Debounce: typing "abc" and then "abcd" within 2000 ms cancels
								// the first task, so only "abcd" is sent to the server.
								timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										// Runs on the timer's thread, not the UI thread, which is
										// why validateGalreRelIdOnServer() posts its view changes
										// through runOnUiThread.
										validateGalreRelIdOnServer();
									}
								}, DELAY);
							} else {
								
								eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_w, null);
								messageGVIdValidate.setVisibility(View.VISIBLE);
								messageGVIdValidate
										.setText(viewParent
												.getString(R.string.galrerel_id_needs_at_least_one_letter));
							}
						}
					}
				}

			}
		});

	}

	private void openSelectPhoto() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		// Lets the user choose any image type from the gallery.
		photoPickerIntent.setType("image/*");

		// RegistrationActivity handles the result
		viewParent.startActivityForResult(photoPickerIntent, RegistrationActivity.REQUEST_CODE_PICK_IMAGE);
	}

	private void openTakePhoto() {

		// The camera writes the full-size photo to the file given in EXTRA_OUTPUT.
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", true);

		// create a file to store the high res image
		m_fProfileImage = new File(RegistrationActivity.PROFILE_IMAGE_PATH);
		// The file is created empty if it is missing so its Uri points at an existing path; a
		// failure is only logged and the camera is still launched.
		if (!m_fProfileImage.exists()) {
			try {
				m_fProfileImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Uri m_sPhotoUri = Uri.fromFile(m_fProfileImage);

		// tell our camera where to put the image
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_sPhotoUri);

		// RegistrationActivity handles the result
		viewParent.startActivityForResult(intent, RegistrationActivity.REQUEST_CODE_TAKE_PHOTO);
	}

	public void onCropFinished() {

		// Decodes whatever the camera, gallery or crop step left at the shared image path; null
		// means nothing decodable is there.
		m_bfinalImage = BitmapFactory
				.decodeFile(RegistrationActivity.PROFILE_IMAGE_PATH);

		// m_bfinalImage being non-null is what register() and parseNewAccount() use to decide that
		// a photo was chosen.
		if (m_bfinalImage != null) {
			m_fProfileImage = new File(RegistrationActivity.PROFILE_IMAGE_PATH);
			profilePictureImageView.setImageBitmap(ImageHelper
					.getCroppedBitmapDefault(m_bfinalImage));
		}
	}

	public void deleteTempFile() {
		try {
			// If no photo was ever set, m_fProfileImage is null and the resulting exception ends
			// in the catch below.
			if (m_fProfileImage.exists()) {
				m_fProfileImage.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearFields() {
		// Clearing the text fires afterTextChanged, which cancels any pending check and resets
		// geeveeidIsValid.
		eGalreRelId.getText().clear();
		profilePictureImageView
				.setImageResource(R.drawable.img_bgr_circle_add_picture);
	}

	private boolean validate() {
		boolean result = true;
		// Rereads the id and the earlier screens' values so sign-up uses what is current now, not
		// what was captured when the last check was scheduled.
		galreRelId = eGalreRelId.getText().toString().trim();
		firstName = viewParent.getCurrentFirstName();
		lastName = viewParent.getCurrentLastName();
		email = viewParent.getCurrentEmail();
		password = viewParent.getCurrentPassword();
		
		// Checks run in order and only the first failing one sets the dialog title and message, so
		// the user sees one problem at a time.
		if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
				|| TextUtils.isEmpty(galreRelId) || TextUtils.isEmpty(email)
				|| TextUtils.isEmpty(password)) {
			titleValidation = viewParent.getString(R.string.mandatory_all_fields_dialog_title);
			messageValidation = viewParent.getString(R.string.mandatory_all_fields_registration_sign_up_dialog_message);
			result = false;
			
		} else if(firstName.toLowerCase().contains("galrerel")){
			titleValidation = viewParent.getString(R.string.invalid_first_name_dialog_title);
			messageValidation = viewParent.getString(R.string.galrerel_in_name_error);
			result = false;
		} else if(lastName.toLowerCase().contains("galrerel")){
			titleValidation = viewParent.getString(R.string.invalid_last_name_dialog_title);
			messageValidation = viewParent.getString(R.string.galrerel_in_name_error);
			result = false;
		} else if (!Validator.validateEmail(email)) {
			titleValidation = viewParent.getString(R.string.email_format_incorrect_dialog_title);
			messageValidation = viewParent.getString(R.string.email_format_incorrect_dialog_message);
			result = false;
		} else if (galreRelId.length() > 19) {
			titleValidation = viewParent.getString(R.string.galrerel_id);
			messageValidation = viewParent.getString(R.string.galrerel_id_is_to_long);
			result = false;
		} else if (!hasNonDigitInGalreRelId(galreRelId)) {
			titleValidation = viewParent.getString(R.string.galrerel_id);
			messageValidation = viewParent.getString(R.string.galrerel_id_needs_at_least_one_letter);
			result = false;
		} else if(!geeveeidIsValid){
			titleValidation = viewParent.getString(R.string.registration_my_profile_title);
			messageValidation = viewParent.getString(R.string.galrerel_id_already_registered);
			result = false;
		}
		
		// not selected a country
		if (mCountry == null) {
			result = false;
		}
		
		if(!result){
			// One information dialog per failed attempt, built from the title and message fields
			// set above.
			DialogFactory.getInstance().showInformationDialog(viewParent, titleValidation,
					messageValidation);
		}

		return result;
	}

	/**
	 * '_' and '-' count as well as letters. Only all-digit ids fail: "12345"
	 * returns false, "123_4" returns true. Empty or null input returns false.
	 */
	private boolean hasNonDigitInGalreRelId(String geeveeid) {
		boolean res = false;
		if (!TextUtils.isEmpty(geeveeid)) {
			int end = geeveeid.length();
			for (int i = 0; i < end; i++) {
				char c = geeveeid.charAt(i);
				if (Character.isLetter(c) || c == '_' || c == '-') {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	// request for geeveeid check
	private void validateGalreRelIdOnServer() {

		// apeleaza interfata de ocupat
		viewParent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progeesGVId.setVisibility(View.VISIBLE);
				eGalreRelId.setEnabled(false);
			}
		});

		// The server call is made from the timer thread after the busy state has been posted to
		// the UI thread.
		UsersRestConsumer rest = new UsersRestConsumer(viewParent, null);
		RestConsumerListener _listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				// A Boolean true means the id exists and is taken; false means it is free. A
				// response of any other type changes nothing, so the spinner stays up and the
				// field stays disabled.
				if (o instanceof Boolean) {
					boolean result = (Boolean) o;
					if (result) {
						showAlreadyRegisteredUsername();
					} else {
						showAvailableUsername();
					}
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				// Not found (404) means the id is free; any other error, or a null error, is
				// treated as taken so sign-up stays blocked.
				if (e != null && e.getErrorCode() == 404) {
					showAvailableUsername();
				} else {
					showAlreadyRegisteredUsername();
				}
			}
		};

		rest.getExistence(_listener, galreRelId);
	}



	private void showAvailableUsername() {
		eGalreRelId.setEnabled(true);
		progeesGVId.setVisibility(View.GONE);
		// Reads the field again, so if it was emptied meanwhile the id is not marked valid.
		if (eGalreRelId != null && eGalreRelId.getText().toString().trim().length() > 0) {
			geeveeidIsValid = true;
			final Drawable icon_ok = viewParent.getResources().getDrawable(
					R.drawable.icon_validation_ok);
			eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null,
					icon_ok, null);
			messageGVIdValidate.setVisibility(View.VISIBLE);
			messageGVIdValidate.setText(viewParent
					.getString(R.string.grate_this_is_perfect));
		} else {
			geeveeidIsValid = false;
			messageGVIdValidate.setVisibility(View.GONE);
			eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		}
	}

	private void showAlreadyRegisteredUsername() {
		eGalreRelId.setEnabled(true);
		// Marks the id invalid before touching any views, so validate() blocks sign-up whatever
		// the field shows.
		geeveeidIsValid = false;
		progeesGVId.setVisibility(View.GONE);
		
		if (eGalreRelId != null && eGalreRelId.getText().toString().trim().length() > 0) {
			final Drawable icon_w = viewParent.getResources().getDrawable(
					R.drawable.icon_validation_warning);
			
			eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_w, null);
			messageGVIdValidate.setVisibility(View.VISIBLE);
			messageGVIdValidate
					.setText(viewParent
							.getString(R.string.this_one_is_already_taken));
		} else {
			messageGVIdValidate.setVisibility(View.GONE);
			
			eGalreRelId.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
		}
	
	}

	private void register() {

		// Reuses a dialog that is already showing, so repeated taps do not stack progress dialogs;
		// otherwise a new one is shown.
		if (dialog != null && !dialog.isShowing()) {
			dialog = DialogFactory.getInstance().showProgressDialog(
					viewParent,
					viewParent
							.getString(R.string.registration_sign_up_title));
		} else if (dialog == null) {

			dialog = DialogFactory.getInstance().showProgressDialog(
					viewParent,
					viewParent
							.getString(R.string.registration_sign_up_title));
		}

		new RegistrationRestConsumer(viewParent, new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {

				try {
					// A malformed response is only logged; the dialog is still closed, but the
					// screen does not advance.
					parseNewAccount((JSONObject) o);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {

				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				// Shows the error's display message under the profile title; the entered data
				// stays so the user can try again.
				DialogFactory.getInstance()
						.showInformationDialog(
								viewParent,
								viewParent
										.getString(R.string.registration_my_profile_title),
								e.getDisplayMessage());
			}
		}).signUpUser(
				phone,
				firstName,
				lastName,
				email,
				password,
				galreRelId,
				mCountry.getIsoCode().toLowerCase(),
				fb_id,
				gplus_id,
				m_bfinalImage != null ? m_fProfileImage.getAbsolutePath()
						: null);

	}

	private void parseNewAccount(JSONObject o) throws JSONException {

		// Login data is optional; when it is present the token and its expiry, converted from GMT
		// to local time, are stored before the account is saved.
		JSONObject log_info = o.optJSONObject("first_login_info");
		if (log_info != null) {
			// login step
			Settings.getAppPrefs().setAccessToken(
					log_info.getString("access_token"));
			Settings.getAppPrefs().setAccessTokenExpireDate(
					TimeUtils.getLocalTimeFromGMT(log_info
							.getString("expiration_date")));
		}

		// The country returned by the server is stored upper-case, while signUpUser sent it
		// lower-case.
		final Account a = new Account(o.getLong("pin"), o.getString("ani"),
				o.getString("galrerel_id"), o.getLong("user_id"),
				o.getString("user_hash_id"), password, o.getString("country")
						.toUpperCase(), o.getString("email"),
				o.optInt("privacy_flags"));

		a.setFb_account_id(fb_id);
		a.setGplus_account_id(gplus_id);

		// The local row id returned by addAccount is kept on the account object.
		a.set_id(AccountHelper.getHelper(viewParent).addAccount(a));

		// The default dial-in number is looked up from the account's country and ani and stored in
		// the dialpad settings.
		final String number = AccessNumberHelper.getHelper(
				viewParent).getDefaultAccessNumber(a.getCountry(), a.getAni());
		Settings.getDialpadPrefs().setDefaultAccessNumber(number);
		Intent broadcastIntent = new Intent(
				"com.galrerel.geeveeapp.action.LOGIN_FINISHED");
		// Tells other components that a login has completed, now that the account and token are
		// stored.
		viewParent.sendBroadcast(broadcastIntent);

		String path600 = null;
		String path200 = null;
		String path90 = null;

		if (m_bfinalImage != null) {

			path600 = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME;
			path200 = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME_200;
			path90 = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME_90;

			try {
				// Writes the 90 and 200 versions from the temporary image, then copies the full
				// image to the 600 path and deletes the temporary file.
				ImageHelper.processProfileImage(
						RegistrationActivity.PROFILE_IMAGE_PATH, path90, path200);
				final File dest = new File(path600);
				final FileInputStream inStream = new FileInputStream(
						m_fProfileImage);
				final FileOutputStream outStream = new FileOutputStream(dest);
				JFileUtils.copyStream(inStream, outStream);
				inStream.close();
				outStream.close();
				deleteTempFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On any failure all three paths are cleared, so the profile is saved without
				// photos rather than with only some sizes.
				path600 = path200 = path90 = null;
			} catch (IOException e) {
				e.printStackTrace();
				path600 = path200 = path90 = null;
			} catch (Exception e) {
				e.printStackTrace();
				path600 = path200 = path90 = null;
			}
		}

		final ContactProfile profile = new ContactProfile(o
				.getLong("user_id"), firstName, lastName, null, firstName + " "
				+ lastName, firstName.substring(0, 1)
				+ lastName.substring(0, 1), gender, birthday, path600);
		profile.setMediumPhotoUri(path200);
		profile.setSmallPhotoUri(path90);
		// The local id returned by insertProfile is set on the profile.
		profile.setId(ContactsProfileHelper.getHelper(
				viewParent).insertProfile(profile));
		viewParent.setCurrentSmallPhotoUri(path90);

		// friend who invited you
		final JSONArray jsonObjectInvite = o.optJSONArray("invited_by");
		// Stored only when the array exists and has at least one entry; an empty list records
		// nothing.
		if (jsonObjectInvite != null ? jsonObjectInvite.length() > 0 : false) {
			viewParent.setInvitedByFriends(jsonObjectInvite.toString());
		}

		// The user id is stored as a string, and navigation to the account-created step happens
		// only after every local write above.
		Settings.getAppPrefs().setUid("" + a.getUser_id());
		viewParent.goToSignUpCreatedAccount();
	}



	public CountryV2 getmCountry() {
		return mCountry;
	}

	/**
	 * Set by the activity; until it is set, validate() keeps failing.
	 */
	public void setmCountry(CountryV2 mCountry) {
		this.mCountry = mCountry;
	}

	public String getPhone() {
		return phone;
	}
	/**
	 * The phone is not checked here and is passed to signUpUser exactly as set.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

}
