/*
 * Lets the signed-in user edit their stored profile (nickname, birthday, gender, location,
 * education, job, hobbies, apps, games and picture), then uploads it and writes it back to the
 * local database. onCreate loads the account and profile and fills the form. needSaved compares
 * the form with the loaded profile to decide whether back or up must save first. save copies the
 * form into the profile, sends it with an optional picture path, and only on success stores the
 * images, profile and account locally before finishing. The picture flow (capture or gallery pick,
 * then crop) always goes through the single temp file PROFILE_IMAGE_PATH.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.utils.AsyncGetLocation;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.TimeUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MoreEditProfileActivity extends BaseSettingsActivity {

	/**
	 * Id passed to showDialog by the birthday field and matched in onCreateDialog to build the
	 * date picker.
	 */
	private static final int DATE_DIALOG_ID = 0;

	/**
	 * Request codes that onActivityResult uses to tell apart results from the crop, gallery and
	 * camera activities.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 3;
	private static final int REQUEST_CODE_PICK_IMAGE = 4;
	private static final int REQUEST_CODE_TAKE_PHOTO = 5;

	private EditText nickName;
	private TextView birthDay;
	private EditText locationText;
	private EditText education;
	private EditText job;
	private EditText hobbies;
	private EditText apps;
	private EditText games;
	/**
	 * Stays null until the location icon returns a fix, then holds "latitude,longitude"; needSaved
	 * and save only use it when non-null.
	 */
	private String lat_long_location;

	private Button btnSave;
	private ProgressDialog dialog, dialogLocation;
	private Account account;

	private ContactProfile profile;
	/**
	 * Birthday as the yyyyMMdd string that mDateSetListener produces, or the stored value loaded
	 * in onCreate.
	 */
	private String dob;
	private String nick_Name;

	/**
	 * Initial date shown by the picker; onCreate sets them to today, not to the stored birthday,
	 * and onDateSet keeps the last choice.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private View ivSignUp_profile_layout;
	private ImageView profilePictureImageView;
	private ImageView more_profile_location_icon;
	private File m_fProfileImage;
	/**
	 * Non-null only after onCropFinished decodes a cropped picture; save and updateProfileImage
	 * read it as the sign that a new picture must be uploaded and stored.
	 */
	private Bitmap m_bfinalImage = null;
	private boolean pictureIsChange = false;
	private RadioGroup radioGroupGender;
	byte[] bytes_image;

	private String titleValidation;
	private String messageValidation;

	/**
	 * Shared temp file: the camera writes here, a gallery pick is copied here, the crop activity
	 * reads and rewrites it, and the upload sends it.
	 */
	private static final String PROFILE_IMAGE_PATH = GalreRelApplication.FILES_TEMP_DIR
			+ "picture.jpg";

	private LocationManager locationManager;
	private GalreRelLocationListener locationListener;

	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.layout_more_profile_edit);

		account = AccountHelper.getHelper(this).getAccount();

		profile = ContactsProfileHelper.getHelper(this).getProfile(
				account.getUser_id());
		getSupportActionBar().setTitle(getString(R.string.more_edit_profile));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.nickName = ((EditText) findViewById(R.id.more_profile_nick_name));
		this.birthDay = ((TextView) findViewById(R.id.more_profile_edit_birthday));
		this.locationText = ((EditText) findViewById(R.id.more_profile_location));
		this.education = ((EditText) findViewById(R.id.more_profile_education));
		this.job = ((EditText) findViewById(R.id.more_profile_job));
		this.hobbies = ((EditText) findViewById(R.id.more_profile_hobbies));
		this.apps = ((EditText) findViewById(R.id.more_profile_apps));
		this.games = ((EditText) findViewById(R.id.more_profile_games));
		this.ivSignUp_profile_layout = findViewById(R.id.ivSignUp_profile_layout);
		this.profilePictureImageView = ((ImageView) findViewById(R.id.ivSignUp_profile));
		this.more_profile_location_icon = (ImageView) findViewById(R.id.more_profile_location_icon);
		this.btnSave = ((Button) findViewById(R.id.more_profile_edit_save_btn));
		this.radioGroupGender = (RadioGroup) findViewById(R.id.more_profile_gender_radio_group);

		// Tapping the picture opens the layout's context menu, so both routes show the same
		// take-photo or pick-image choices.
		this.ivSignUp_profile_layout
				.setOnCreateContextMenuListener(contextMenu);
		this.profilePictureImageView
				.setOnClickListener(contextMenuClickListener);

		this.dialogLocation = new ProgressDialog(this);
		this.dialogLocation
				.setTitle(R.string.more_my_profile_edit_finding_location);
		this.dialogLocation.setMessage(this
				.getString(R.string.progress_proccessing));
		this.dialogLocation.setCancelable(true);

		this.dialog = new ProgressDialog(this);
		this.dialog.setMessage(this.getString(R.string.progress_proccessing));
		this.dialog.setCancelable(true);

		if (profile.getMediumPhotoUri() != null) {
			profilePictureImageView
					.setImageURI(Uri.parse(profile.getMediumPhotoUri()));
		}

		this.registerForContextMenu(this.profilePictureImageView);

		this.btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate())
					save();
			}
		});
		// Removing the key listener leaves the birthday to be set only through the date picker
		// opened on click.
		this.birthDay.setOnKeyListener(null);

		this.birthDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		this.more_profile_location_icon
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AsyncGetLocation.LocationAddressListener locationAddressListener = new AsyncGetLocation.LocationAddressListener() {
							@Override
							public void getAddress(Address address,
									String slocation) {
								// Stored before the UI post so that needSaved and save see the new
								// coordinates even when no address was resolved.
								lat_long_location = slocation;
								// Text changes are posted to the UI thread because the callback
								// runs from the task queued on SerialExecutor.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (address != null) {
											String cityName = address
													.getLocality();
											if (cityName == null) {
												cityName = "";
											}
											String adminName = address
													.getAdminArea();
											if (adminName == null) {
												adminName = "";
											}
											// The text becomes "City, Admin area" only when both
											// parts are non-empty; if either is missing the
											// placeholder is shown instead of a half address.
											if (cityName.length() > 0
													&& adminName.length() > 0) {
												locationText
														.setText(cityName
																.concat(", "
																		.concat(adminName)));
											} else {
												locationText
														.setText(getString(R.string.no_information_available));
											}
										} else {
											locationText
													.setText(getString(R.string.no_information_available));
										}

									}
								});
							}
						};
						SerialExecutor.getInstance().execute(
								new AsyncGetLocation(
										getApplicationContext(),
										locationAddressListener, false));
					}
				});

		final Calendar c = Calendar.getInstance();
		this.mYear = c.get(Calendar.YEAR);
		this.mMonth = c.get(Calendar.MONTH);
		this.mDay = c.get(Calendar.DAY_OF_MONTH);
		this.nickName.requestFocus();

		// A missing nickname or the literal string "null" both show as an empty field.
		this.nickName.setText(TextUtils.isEmpty(profile.getNickName()) ? ""
				: profile.getNickName().equals("null") ? ""
						: profile.getNickName());
		this.dob = profile.getDob();
		this.birthDay.setText(TimeUtils.getBirtday(profile.getDob()));

		if (profile.getGender() != null) {
			// Gender is stored as "m" or "f" in either case; any other value leaves both radio
			// buttons unchecked.
			if (profile.getGender().equalsIgnoreCase("m")) {
				radioGroupGender.check(R.id.more_profile_male_radio);
			} else if (profile.getGender().equalsIgnoreCase("f")) {
				radioGroupGender.check(R.id.more_profile_female_radio);
			}
		}
		if (!TextUtils.isEmpty(account.getGeo_location())
				&& !account.getGeo_location().equalsIgnoreCase("null")) {
			Geocoder gcd = new Geocoder(this.getBaseContext(),
					Locale.getDefault());
			try {
				// The stored location is "latitude,longitude", e.g. "32.1, 34.8" splits into 32.1
				// and 34.8 and is reverse geocoded to one address; with fewer than two parts
				// nothing is looked up.
				String[] separated = account.getGeo_location().split(",");
				if (separated.length > 1) {
					double latitude = Double.parseDouble(separated[0].trim());
					double longitude = Double.parseDouble(separated[1].trim());

					List<Address> addresses = gcd.getFromLocation(latitude,
							longitude, 1);
					if (addresses.size() > 0) {
						String cityName = addresses.get(0).getLocality();
						String adminName = addresses.get(0).getAdminArea();

						locationText.setText(cityName.concat(", ".concat(adminName)));
					}
				}
			} catch (Exception e) {
				// location text stays empty if it can't be resolved
			}
		}
		
		this.education.setText(profile.getEducation());
		this.job.setText(profile.getJobs());
		this.hobbies.setText(profile.getHobbies());
		this.apps.setText(profile.getApps());
		this.games.setText(profile.getGames());

	}

	/**
	 * Returns true when any form field differs from the loaded profile, a new location fix differs
	 * from the account's, or a picture was cropped. An unchecked gender counts as "m", the same
	 * default save uses, so a profile stored as "m" does not look changed.
	 */
	private boolean needSaved() {
		String gender = "m";
		if (radioGroupGender.getCheckedRadioButtonId() == R.id.more_profile_female_radio) {
			gender = "f";
		}
		if (!this.nickName.getText().toString()
				.equals(this.profile.getNickName())
				|| !TextUtils.equals(this.dob, this.profile.getDob())
				|| !gender.equals(this.profile.getGender())
				|| !this.education.getText().toString()
						.equals(this.profile.getEducation())
				|| !this.job.getText().toString().equals(this.profile.getJobs())
				|| !this.hobbies.getText().toString()
						.equals(this.profile.getHobbies())
				|| !this.apps.getText().toString()
						.equals(this.profile.getApps())
				|| !this.games.getText().toString()
						.equals(this.profile.getGames())
				|| (lat_long_location != null && !lat_long_location
						.equals(this.account.getGeo_location()))||pictureIsChange) {
			return true;
		}
		return false;

	}

	/**
	 * Copies the form into the in-memory profile and account, then sends them to the server; the
	 * dialog stays up until a listener callback hides it, and local storage only happens in
	 * responseSuccess.
	 */
	private void save() {
		this.profile.setNickName(this.nickName.getText().toString());
		this.profile.setDob(this.dob);

		String gender = "m";
		if (radioGroupGender.getCheckedRadioButtonId() == R.id.more_profile_female_radio) {
			gender = "f";
		}
		this.profile.setGender(gender);

		this.profile.setEducation(this.education.getText().toString());
		this.profile.setJobs(this.job.getText().toString());
		this.profile.setHobbies(this.hobbies.getText().toString());
		this.profile.setApps(this.apps.getText().toString());
		this.profile.setGames(this.games.getText().toString());
		if (lat_long_location != null) {
			this.account.setGeo_location(lat_long_location);
		}

		MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object o) {
				// Images are processed first so their new URIs are set on the profile before it is
				// written to the database.
				updateProfileImage();

				ContactsProfileHelper.getHelper(MoreEditProfileActivity.this)
						.updateProfile(profile);
				if (account.getGeo_location() != null)
					AccountHelper.getHelper(MoreEditProfileActivity.this)
							.updateAccount(account);
				hideDialog();
				finish();

			}

			@Override
			public void responseError(RestUtils.RestError e) {
				// On failure the edits already copied into profile and account are thrown away by
				// reloading both from the database.
				account = AccountHelper.getHelper(MoreEditProfileActivity.this).getAccount();
				profile = ContactsProfileHelper.getHelper(MoreEditProfileActivity.this).getProfile(account.getUser_id());
				hideDialog();
				// The toast or dialog is shown only while the activity is still alive, since it
				// may be finishing by the time the response arrives.
				if (!isFinishing()) {
					if (e != null) {
						Toast.makeText(MoreEditProfileActivity.this,
								e.getDisplayMessage(), Toast.LENGTH_LONG)
								.show();
					} else {
						DialogFactory.getInstance()
								.showInternetErrorInformationDialog(
										MoreEditProfileActivity.this);
					}
				}
			}
		};

		JSONObject jsonParams = null;

		try {
			jsonParams = new JSONObject();
			jsonParams.put("nickname", this.profile.getNickName());// name

			if (this.profile.getGender() != null) {
				jsonParams.put("gender", this.profile.getGender());// gender
			}
			// The birthday is sent only when TimeUtils accepts its format, so an unparsable stored
			// value never reaches the request.
			if (!TextUtils.isEmpty(this.profile.getDob())
					&& TimeUtils.validateBirthdayFormat(this.profile.getDob())) {
				jsonParams.put("dob", this.profile.getDob());// dob
			}
			if (!TextUtils.isEmpty(this.account.getGeo_location())
					&& !this.account.getGeo_location().equalsIgnoreCase("null")) {
				jsonParams.put("location", this.account.getGeo_location());

			}
			if (this.profile.getEducation() != null) {
				jsonParams.put("education", this.profile.getEducation());

			}
			if (this.profile.getJobs() != null) {
				jsonParams.put("job", this.profile.getJobs());
			}
			if (this.profile.getHobbies() != null) {
				jsonParams.put("hobbies", this.profile.getHobbies());
			}
			if (this.profile.getApps() != null) {
				jsonParams.put("apps", this.profile.getApps());
			}
			if (this.profile.getGames() != null) {
				jsonParams.put("games", this.profile.getGames());
			}

		} catch (Exception e) {
		}

		this.dialog.show();
		// A picture path is passed only when a cropped bitmap exists; otherwise the update carries
		// text fields alone.
		String path = null;
		if (m_bfinalImage != null) {
			path = m_fProfileImage.getAbsolutePath();
		}
		rest.updateUserInfo(listener, jsonParams, path);
	}

	private void openSelectPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Makes sure the temp file exists and asks the camera to write its full-size result there
	 * through EXTRA_OUTPUT, so onActivityResult only needs the result code before cropping.
	 */
	private void openTakePhoto() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", true);
		this.m_fProfileImage = new File(PROFILE_IMAGE_PATH);
		if (!m_fProfileImage.exists()) {
			try {
				this.m_fProfileImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri m_sPhotoUri = Uri.fromFile(m_fProfileImage);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_sPhotoUri);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}

	/**
	 * Runs the crop activity over the temp file in place, asking for a square 600 by 600 result.
	 */
	private void startCropImage() {
		final Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", PROFILE_IMAGE_PATH);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Item id 0 is take photo and 1 is select image; mMenuItemClickListener switches on these ids.
	 */
	private View.OnCreateContextMenuListener contextMenu = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(
					MoreEditProfileActivity.this.getString(R.string.contextMenu_image_title));
			menu.add(0, 0, 0,
					MoreEditProfileActivity.this.getString(R.string.contextMenu_image_takePhoto))
					.setOnMenuItemClickListener(
							MoreEditProfileActivity.this.mMenuItemClickListener);
			menu.add(0, 1, 1,
					MoreEditProfileActivity.this.getString(R.string.contextMenu_image_selectImage))
					.setOnMenuItemClickListener(
							MoreEditProfileActivity.this.mMenuItemClickListener);
		}

	};
	private View.OnClickListener contextMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			MoreEditProfileActivity.this.ivSignUp_profile_layout
					.showContextMenu();

		}
	};

	/**
	 * Decodes the cropped temp file into m_bfinalImage, shows it cropped by ImageHelper, and sets
	 * pictureIsChange so needSaved reports a pending change.
	 */
	public void onCropFinished() {

		this.m_fProfileImage = new File(PROFILE_IMAGE_PATH);
		if (!m_fProfileImage.exists()) {
			try {
				this.m_fProfileImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_bfinalImage = BitmapFactory.decodeFile(PROFILE_IMAGE_PATH);
		this.profilePictureImageView.setImageBitmap(ImageHelper
				.getCroppedBitmapDefault(m_bfinalImage));

		pictureIsChange = true;

	}

	/**
	 * Called when a capture or crop is cancelled or returns no path, so a stale temp picture is
	 * not reused later.
	 */
	public void deleteTempFile() {
		try {
			if (m_fProfileImage.exists()) {
				this.m_fProfileImage.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {

			// Returning false for unknown ids lets the menu system handle the item elsewhere.
			boolean retValue = true;
			switch (menuItem.getItemId()) {
			case 0:
				openTakePhoto();
				break;

			case 1:
				openSelectPhoto();
				break;

			default:
				retValue = false;
				break;
			}

			return retValue;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Choose image from phone gallery
		case REQUEST_CODE_PICK_IMAGE:
			// The picked image is resolved to a file path and copied byte for byte into the temp
			// file, because the crop step only reads PROFILE_IMAGE_PATH; any failure is logged and
			// no crop starts.
			if (resultCode == RESULT_OK && data != null) {
				FileInputStream input;
				FileOutputStream output;

				try {
					input = new FileInputStream(JFileUtils.getRealPathFromURI(
							this, data.getData(), MediaStore.MediaColumns.DATA));
					output = new FileOutputStream(PROFILE_IMAGE_PATH);
					JFileUtils.copyStream(input, output);
					output.close();
					input.close();

					startCropImage();
				} catch (Exception e) {
					Logger.d(e.getMessage());
				}
			}
			break;

		// Take photo
		case REQUEST_CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				startCropImage();
			} else {
				deleteTempFile();
			}

			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				// The crop activity reports its output under "image-path"; a null value is treated
				// the same as a cancel.
				String path = data.getStringExtra("image-path");
				if (path == null) {
					deleteTempFile();
					break;
				}

				onCropFinished();
			} else {
				deleteTempFile();
			}

			break;

		}

	}

	private boolean validate() {
		boolean passValidate = true;

		if (!passValidate) {
			DialogFactory.getInstance().showInformationDialog(this,
					this.titleValidation, this.messageValidation);
		}

		return passValidate;
	}

	/**
	 * Shows the date as day/month/year with the zero-based month shifted by one and keeps dob as
	 * yyyyMMdd, e.g. 5 March 1990 arrives as (1990, 2, 5), displays "5/3/1990" and stores
	 * "19900305".
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			birthDay.setText(new StringBuilder().append(mDay).append("/")
					.append(mMonth + 1).append("/").append(mYear));
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",
					Locale.US);
			dob = formatter.format(c.getTime());
		}
	};

	/**
	 * Builds the birthday picker for DATE_DIALOG_ID starting at mYear, mMonth and mDay; other ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, this.mDateSetListener,
					this.mYear, this.mMonth, this.mDay);
			break;
		}

		return dialog;
	}

	/**
	 * Only runs when a new picture was cropped. Writes the 90 and 200 pixel variants, copies the
	 * full temp image to the private profile file and deletes the temp file. If any step throws,
	 * all three paths become null, so the profile's photo URIs are cleared rather than left
	 * pointing at partial files.
	 */
	private void updateProfileImage() {
		if (m_bfinalImage != null) {
			String imageFilePath = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME;
			String imageFilePath200 = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME_200;
			String imageFilePath90 = GalreRelApplication.PRIVATE_FILES_DIR
					+ GalreRelApplication.PROFILE_IMAGE_NAME_90;
			try {

				ImageHelper.processProfileImage(PROFILE_IMAGE_PATH,
						imageFilePath90, imageFilePath200);
				File dest = new File(imageFilePath);
				FileInputStream inStream = new FileInputStream(m_fProfileImage);

				FileOutputStream outStream = new FileOutputStream(dest);

				JFileUtils.copyStream(inStream, outStream);
				inStream.close();
				outStream.close();
				m_fProfileImage.delete();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				imageFilePath = null;
				imageFilePath200 = null;
				imageFilePath90 = null;
			} catch (IOException e) {
				e.printStackTrace();
				imageFilePath = null;
				imageFilePath200 = null;
				imageFilePath90 = null;
			} catch (Exception e) {
				e.printStackTrace();
				imageFilePath = null;
				imageFilePath200 = null;
				imageFilePath90 = null;
			}

			profile.setBasePhotoUri(imageFilePath);
			// Base and large photo share the same full-size file.
			profile.setLargePhotoUri(imageFilePath);
			profile.setMediumPhotoUri(imageFilePath200);
			profile.setSmallPhotoUri(imageFilePath90);
			ContactsProfileHelper.getHelper(MoreEditProfileActivity.this).updateProfile(
					profile);
		}
	}

	/**
	 * Turns a location update into the "latitude,longitude" string and a "City, Admin area" label,
	 * and dismisses the location progress dialog on every callback.
	 */
	private class GalreRelLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			lat_long_location = String.valueOf(location.getLatitude()) + ","
					+ String.valueOf(location.getLongitude());
			Geocoder gcd = new Geocoder(MoreEditProfileActivity.this.getBaseContext(),
					Locale.getDefault());
			try {
				List<Address> addresses = gcd.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses.size() > 0) {
					String cityName = addresses.get(0).getLocality();
					String adminName = addresses.get(0).getAdminArea();

					locationText.setText(cityName.concat(", ".concat(adminName)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			hideDialogLocation();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			hideDialogLocation();
		}

		@Override
		public void onProviderEnabled(String provider) {
			hideDialogLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
			hideDialogLocation();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates are removed only when both a manager and a listener have been set.
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	/**
	 * Checking isShowing keeps dismiss from being called on a dialog that is not on screen.
	 */
	private void hideDialog() {
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	private void hideDialogLocation() {
		if (this.dialogLocation != null && this.dialogLocation.isShowing()) {
			this.dialogLocation.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.more_account_edit_save, menu);
		MenuItem edit = menu.findItem(R.id.action_save);
		// Returning false lets the click also go on to onOptionsItemSelected, where action_save
		// falls to the default branch.
		edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (validate()) {
					save();
				}

				return false;
			}
		});
		edit.setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {

		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			returnValue = true;
			// With unsaved changes, leaving is replaced by save, which finishes the activity only
			// after the server accepts the update; without changes it finishes at once.
			if (needSaved()) {
				if (validate()) {
					save();
				}

			} else {
				finish();
			}
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);

		}
		return returnValue;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the screen directly: it finishes only when
		// nothing changed or after a successful save.
		if (needSaved()) {
			if (validate()) {
				save();
			}

		} else {
			finish();
		}
	}
}
