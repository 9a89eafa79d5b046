/*
 * Lets the signed-in user edit their name, email, country, phone number and password, starting
 * from the stored account and contact profile. onCreate finds the views and loads the current
 * values into them. validate checks the form in a fixed order and shows one dialog for the first
 * failure. save copies the edits into the shared account and contact objects and sends them to the
 * server. On success it writes them to the local database; on error it puts the old values back.
 * The country picker returns an ISO code that drives the flag, the calling code and phone parsing,
 * and Back or Up only saves when needSaved sees a change.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.dialpad.ListCountriesActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Validator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.json.JSONObject;

public class MoreEditAccountActivity extends BaseSettingsActivity {
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText code;
	private EditText phone;
	private EditText password;
	private EditText pass_confirm;
	private Button save;
	private ImageView flag;
	private EditText country;
	/**
	 * Starts empty rather than null, so string calls in validate and needSaved work before a
	 * country is known; updateUserAccount and the picker result replace it.
	 */
	private String countryIsoCode = "";
	private static final int REQUEST_CODE_COUNTRY = 10;
	/**
	 * Extra key under which onActivityResult reads the ISO code chosen in the country picker.
	 */
	public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	/**
	 * Set by validate to the number it last parsed.
	 */
	private Phonenumber.PhoneNumber phoneNumberEntered = null;
	private Account account;
	private ProgressDialog dialog;
	private ContactProfile mContact;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_account_edit_activity);
		getSupportActionBar().setTitle(getString(R.string.more_my_profile_edit_account));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		firstName = (EditText) findViewById(R.id.more_account_first_name);
		lastName = (EditText) findViewById(R.id.more_account_last_name);
		email = (EditText) findViewById(R.id.more_account_email);
		country = (EditText) findViewById(R.id.more_account_country);
		flag = (ImageView) findViewById(R.id.more_account_country_flag);
		code = (EditText) findViewById(R.id.more_account_country_code);
		phone = (EditText) findViewById(R.id.more_account_phone_number);
		password = (EditText) findViewById(R.id.more_account_password);
		pass_confirm = (EditText) findViewById(R.id.more_account_password_confirm);
		save = (Button) findViewById(R.id.more_account_save_btn);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_proccessing));
		dialog.setCancelable(false);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate()) {
					save();
				}
			}
		});
		// The country field takes no typing: with focus and key input off, a click only opens the
		// picker.
		country.setFocusable(false);
		country.setKeyListener(null);
		country.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreEditAccountActivity.this, ListCountriesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});
		// Runs last because it fills the views found above.
		updateUserAccount();
	}

	private void updateUserAccount() {
		account = AccountHelper.getHelper(MoreEditAccountActivity.this).getAccount();
		// The profile is looked up by the account's user id, so a null account fails here with a
		// NullPointerException.
		mContact = ContactsProfileHelper.getHelper(MoreEditAccountActivity.this).getProfile(account.getUser_id());
		firstName.setText(mContact.getFirsName());
		lastName.setText(mContact.getLastName());
		email.setText(account.getEmail());
		phone.setText(account.getAni());
		// Confirm gets the stored password too, so an unchanged form passes the match check in
		// validate.
		password.setText(account.getPassword());
		pass_confirm.setText(account.getPassword());
		final CountryV2 mCountry = CountryHelperV2.getHelper(MoreEditAccountActivity.this).getCountryForIsoCode(
				account.getCountry());
		// The ISO code is kept even when no country row matches it; then the flag and code views
		// stay unset and the phone shows the full ANI from above.
		countryIsoCode = account.getCountry();
		if (mCountry != null) {
			country.setText(mCountry.getName());
			int flagid = AppUtils.getFlagDrawableId(MoreEditAccountActivity.this, mCountry.getIsoCode());
			flag.setImageResource(flagid);
			String c = mCountry.getPhoneCode();
			if (c != null && account.getAni() != null) {
				// The stored ANI is the calling code followed by the local number; the first match
				// of the code is removed. For example, code 44 and ANI 447700900123 give +44 in
				// the code box and 7700900123 in the phone box.
				String n = account.getAni().replaceFirst(c, "");
				code.setText("+" + c);
				phone.setText(n);
			}
		}
	}

	/**
	 * Stops at the first rule that fails, so the user sees one dialog per attempt. Phone parsing
	 * runs only after every other check passes.
	 */
	private boolean validate() {
		boolean result = true;
		String firstNameS = firstName.getText().toString();
		String lastNameS = lastName.getText().toString();
		String titleValidation = new String("");
		String messageValidation = new String("");

		if (TextUtils.isEmpty(firstNameS) || TextUtils.isEmpty(lastNameS) || TextUtils.isEmpty(email.getText())
				|| TextUtils.isEmpty(phone.getText()) || TextUtils.isEmpty(password.getText())
				|| TextUtils.isEmpty(pass_confirm.getText())) {
			result = false;
			titleValidation = getString(R.string.mandatory_all_fields_dialog_title);
			messageValidation = getString(R.string.mandatory_all_fields_registration_sign_up_dialog_message);

		} else if (firstNameS.toLowerCase(Locale.getDefault()).contains("galrerel")) {
			result = false;
			titleValidation = getString(R.string.invalid_first_name_dialog_title);
			messageValidation = getString(R.string.galrerel_in_name_error);

		} else if (lastNameS.toLowerCase(Locale.getDefault()).contains("galrerel")) {
			result = false;
			titleValidation = getString(R.string.invalid_last_name_dialog_title);
			messageValidation = getString(R.string.galrerel_in_name_error);
		} else if (!Validator.validateEmail(email.getText().toString())) {
			result = false;
			titleValidation = getString(R.string.email_format_incorrect_dialog_title);
			messageValidation = getString(R.string.email_format_incorrect_dialog_message);

		} else if (!(password.getText().toString().length() >= 6) || !(pass_confirm.getText().toString().length() >= 6)) {
			result = false;
			titleValidation = getString(R.string.invalid_password_dialog_title);
			messageValidation = getString(R.string.invalid_password_dialog_message);

		} else if (!(password.getText().toString().compareTo(pass_confirm.getText().toString()) == 0)) {
			result = false;
			titleValidation = getString(R.string.paswords_do_not_match_dialog_title);
			messageValidation = getString(R.string.paswords_do_not_match_dialog_message);

		} else {

			try {
				// Builds the number as it is stored: the code box plus the trimmed local part,
				// without "+". For example, "+44" and "7700900123 " give 447700900123, parsed with
				// the chosen country as the region.
				String number = code.getText().toString() + phone.getText().toString().trim();
				number = number.replace("+", "");
				phoneNumberEntered = phoneUtil.parse(number, countryIsoCode.toUpperCase());
				if (!phoneUtil.isValidNumber(phoneNumberEntered)) {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			} finally {

				// The phone dialog text is set whenever result is false, whether the number was
				// judged invalid or parsing threw.
				if (!result) {
					titleValidation = getString(R.string.invalid_phone_number_dialog_title);
					messageValidation = getString(R.string.invalid_phone_number_registration_dialog_message);
				}
			}
		}

		if (!result) {
			DialogFactory.getInstance().showInformationDialog(this, titleValidation, messageValidation);
		}
		return result;
	}

	/**
	 * Compares the form with the stored values. The number is rebuilt without trimming, so
	 * trailing spaces count as a change. The confirm field is not compared.
	 */
	private boolean needSaved() {
		boolean res = false;
		String number = code.getText().toString() + phone.getText().toString();
		number = number.replace("+", "");
		if (!firstName.getText().toString().equals(mContact.getFirsName())
				|| !lastName.getText().toString().equals(mContact.getLastName())
				|| !email.getText().toString().equals(account.getEmail()) || !number.equals(account.getAni())
				|| !password.getText().toString().equals(account.getPassword())
				|| !countryIsoCode.equals(account.getCountry())) {
			res = true;
		}
		return res;
	}

	/**
	 * The old values are captured first because the shared account and mContact objects are
	 * changed before the request; responseError uses them to undo those changes.
	 */
	private void save() {

		final String oldFirstName = mContact.getFirsName();
		final String oldLastName = mContact.getLastName();
		final String oldEmail = account.getEmail();
		final String oldAni = account.getAni();
		final String oldPassword = account.getPassword();
		final String oldCountry = account.getCountry();
		mContact.setFirsName(firstName.getText().toString());
		mContact.setLastName(lastName.getText().toString());
		account.setEmail(email.getText().toString());
		String number = code.getText().toString() + phone.getText().toString();
		account.setAni(number.replace("+", ""));
		account.setPassword(password.getText().toString());
		account.setCountry(countryIsoCode);
		MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object result) {
				// Local records are written only after the server accepts the update. The default
				// access number is then looked up again for the new country and ANI.
				ContactsProfileHelper.getHelper(MoreEditAccountActivity.this).updateProfile(mContact);
				AccountHelper.getHelper(MoreEditAccountActivity.this).updateAccount(account);
				String number = AccessNumberHelper.getHelper(MoreEditAccountActivity.this).getDefaultAccessNumber(
						account.getCountry(), account.getAni());

				Settings.getDialpadPrefs().setDefaultAccessNumber(number);
				Settings.getDialpadPrefs().setFaultIsoCode(null);
				if (getApplication() instanceof GalreRelApplication) {
					((GalreRelApplication) getApplication()).forceXmppDisconnection();
				}

				hideDialog();
				finish();
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				// Restores the in-memory objects to the stored values. The form keeps the user's
				// edits, so needSaved still reports a change.
				mContact.setFirsName(oldFirstName);
				mContact.setLastName(oldLastName);
				account.setEmail(oldEmail);
				account.setAni(oldAni);
				account.setPassword(oldPassword);
				account.setCountry(oldCountry);
				hideDialog();
				// The error dialog is skipped if there is no error object or the activity is
				// already finishing.
				if (e != null && !MoreEditAccountActivity.this.isFinishing()) {
					DialogFactory.getInstance().showInformationDialog(MoreEditAccountActivity.this,
							getString(R.string.updating_information_error), e.getDisplayMessage());
				}
			}

		};

		// The progress dialog opens only after the JSON is built. If building it throws, no
		// request is sent and the edited values stay on the objects.
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("phone_number", account.getAni());
			jsonParams.put("first_name", mContact.getFirsName());
			jsonParams.put("last_name", mContact.getLastName());
			jsonParams.put("email", account.getEmail());
			jsonParams.put("country", account.getCountry());
			jsonParams.put("password", account.getPassword());
			dialog.show();
			rest.updateUserInfo(listener, jsonParams, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes the flag, country name and calling code for the picked ISO code. An empty code
	 * leaves the views unchanged. The local phone number is left as typed.
	 */
	private void setFlagSelected() {
		if (countryIsoCode != null && countryIsoCode.length() > 0) {
			CountryV2 mCountry = CountryHelperV2.getHelper(MoreEditAccountActivity.this).getCountryForIsoCode(
					countryIsoCode);
			int flagCode = AppUtils.getFlagDrawableId(MoreEditAccountActivity.this, countryIsoCode);
			flag.setImageResource(flagCode);
			country.setText(mCountry.getName());
			String c = "+" + mCountry.getPhoneCode();
			code.setText(c);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_COUNTRY:
			if (data != null && data.hasExtra(RESULT_CODE_COUNTRY)) {
				// resultCode is not checked; any result that carries the extra replaces the
				// country.
				countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);
				setFlagSelected();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dismissal is posted to the UI thread, so the REST callbacks can call it from any thread. It
	 * does nothing if the dialog is not showing.
	 */
	private void hideDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.more_account_edit_save, menu);
		MenuItem edit = menu.findItem(R.id.action_save);
		// The menu save item runs the same validate-then-save path as the button. It returns false
		// whatever the outcome.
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
		switch (item.getItemId()) {
		case android.R.id.home:
			// An unchanged form closes at once. A changed form closes only through the success
			// callback in save; if validation fails, the dialog shows and the screen stays open.
			if (needSaved()) {
				if (validate()) {
					save();
				}
			} else {
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Same rule as Up. super.onBackPressed is never called, so leaving always goes through
		// finish here or in the save callback.
		if (needSaved()) {
			if (validate()) {
				save();
			}
		} else {
			finish();
		}
	}
}
