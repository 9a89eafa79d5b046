/*
 * onCreate loads the stored Account and ContactProfile into the form through updateUserAccount.
 * The save button and the menu's save item both run validateAndSave. That method checks the id
 * with the server and, if the id is free, calls save(), which posts the edits and writes them to
 * the local database. The account, mContact and countryIsoCode fields are shared across these
 * steps and are changed by the country picker's result. updateUserAccount must run before save(),
 * because save() mutates the objects it loads.
 */
package com.galrerel.geeveeapp.ui.registration;

import android.app.Dialog;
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

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.dialpad.ListCountriesActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Edits an existing account's GalreRel id, names, email, phone, country and password. It first
 * checks that the entered id is not taken, then sends the update and writes it locally.
 */
public class GalreRelIdLegacyUsersActivity extends BaseActivity
{
	/**
	 * This request code is matched in onActivityResult to recognise the country picker's result.
	 */
	private final static int REQUEST_CODE_COUNTRY = 10;
	/**
	 * onActivityResult reads the chosen ISO code from the picker's result intent under this extra
	 * key.
	 */
	public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";

	private EditText galrerelId,firstName,lastName,email,country,code,phone,password,pass_confirm;
	private ImageView flag;
	private Button save;
	/**
	 * Starts empty, then takes the account's stored code and is replaced by any code picked later.
	 * save() sends whatever value it holds.
	 */
	private String countryIsoCode = "";
	/**
	 * Shown by save() for the update request and closed by hideDialog in both callbacks.
	 */
	private ProgressDialog dialog;
	private Account account;
	private ContactProfile mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_galrerel_id_legacy_users_activity);

		this.getSupportActionBar().setTitle(this.getString(R.string.more_my_profile_edit_account));
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		galrerelId = (EditText) this.findViewById(R.id.more_account_galrerel_id);
		firstName =  (EditText) this.findViewById(R.id.more_account_first_name);
		lastName = (EditText) this.findViewById(R.id.more_account_last_name);
		email = (EditText) this.findViewById(R.id.more_account_email);
		country = (EditText) this.findViewById(R.id.more_account_country);
		flag = (ImageView) this.findViewById(R.id.more_account_country_flag);
		code = (EditText) this.findViewById(R.id.more_account_country_code);
		phone = (EditText) this.findViewById(R.id.more_account_phone_number);
		password = (EditText) this.findViewById(R.id.more_account_password);
		pass_confirm = (EditText) this.findViewById(R.id.more_account_password_confirm);

		save = (Button) this.findViewById(R.id.more_account_save_btn);
		dialog = new ProgressDialog(this);
		dialog.setMessage(this.getString(R.string.progress_proccessing));
		dialog.setCancelable(true);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSave();
			}
		});


		// With no key listener the country field cannot be typed into, so a country can only be
		// set through the picker opened by a tap.
		country.setKeyListener(null);
		country.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(GalreRelIdLegacyUsersActivity.this, ListCountriesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);

			}

		});

		updateUserAccount();

	}
	
	private void updateUserAccount(){
		
		// The profile is looked up by the account's user id, so a stored account must exist before
		// this screen opens.
		account = AccountHelper.getHelper(this).getAccount();
		mContact = ContactsProfileHelper.getHelper(this).getProfile(account.getUser_id());
		firstName.setText(mContact.getFirsName());
		lastName.setText(mContact.getLastName());
		email.setText(account.getEmail());
		phone.setText(account.getAni());
		password.setText(account.getPassword());
		pass_confirm.setText(account.getPassword());
		
		
		// countryIsoCode is set even when no country matches the stored code. In that case the
		// name, flag and dial code stay blank, but save() still resends the stored code.
		CountryV2 mCountry = CountryHelperV2.getHelper(this).getCountryForIsoCode(account.getCountry());
		countryIsoCode = account.getCountry();
		if (mCountry!=null) 
		{
			country.setText(mCountry.getName());
			int flagid = AppUtils.getFlagDrawableId(this, mCountry.getIsoCode());
			flag.setImageResource(flagid);

			// Adds a plus sign to the country's phone code, so a phone code of 44 displays as
			// "+44".
			String c = new String("+"+mCountry.getPhoneCode());
			code.setText(c);

		}
	}


	/**
	 * Checks run in order: any empty id or name, then "galrerel" in the first name, then in the last
	 * name. Only the first failure is shown. Lowercasing makes the match case-insensitive, so
	 * "GalreRel" is rejected too.
	 */
	private void validateAndSave(){

		
		// Only the id and the two names are validated. Email, phone and password are sent exactly
		// as entered.
		String galrerelIdS = galrerelId.getText().toString();
		String firstNameS = firstName.getText().toString();
		String lastNameS = lastName.getText().toString();

		boolean result = true;
		String titleValidation = "";
		String messageValidation = "";

		if(TextUtils.isEmpty(firstNameS) ||
				TextUtils.isEmpty(lastNameS) || TextUtils.isEmpty(galrerelIdS))
		{
			titleValidation = getString(R.string.mandatory_all_fields_dialog_title);
			messageValidation = getString(R.string.mandatory_all_fields_registration_sign_up_dialog_message);
			result = false;
		}
		else if(firstNameS.toLowerCase(Locale.getDefault()).contains("galrerel"))
		{
			titleValidation = getString(R.string.invalid_first_name_dialog_title);
			messageValidation = getString(R.string.galrerel_in_name_error);
			result = false;
		}
		else if(lastNameS.toLowerCase(Locale.getDefault()).contains("galrerel"))
		{
			titleValidation = getString(R.string.invalid_last_name_dialog_title);
			messageValidation = getString(R.string.galrerel_in_name_error);
			result = false;
		}


		if(!result)
		{
			DialogFactory.getInstance().showInformationDialog(this, titleValidation,
					messageValidation);
		}
		else
		{		
			// This local dialog hides the dialog field. The existence callbacks cancel this one,
			// while save() shows and hides the field's dialog.
			final Dialog dialog = DialogFactory.getInstance().showProgressDialog(this, this.getString(R.string.progress_creating_profile));
			UsersRestConsumer rest = new UsersRestConsumer(this, null);
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object o) 
				{
					// A true response means the id is already taken, so the message is shown and
					// nothing is saved. A false response closes the dialog and proceeds to save().
					// Responses of any other type are ignored.
					if (o instanceof Boolean) {
						boolean result = ((Boolean)o).booleanValue();
						if (result) {
							dialog.cancel();
							DialogFactory.getInstance().showInformationDialog(
									GalreRelIdLegacyUsersActivity.this, 
									getString(R.string.registration_my_profile_title),
									getString(R.string.galrerel_id_already_registered));
						}
						else
						{
							dialog.cancel();
							save();
						}
					}
				}

				@Override
				public void responseError(RestUtils.RestError e) {
					dialog.cancel();
					// An error whose description contains "Not found" is read as meaning the id is
					// free, and the save goes ahead. Any other error, including a null one, shows
					// the already-registered message.
					if ( e!=null && e.getErrorDescription()!=null && e.getErrorDescription().contains("Not found")) {
						save();
					}
					else
					{
						DialogFactory.getInstance().showInformationDialog(
								GalreRelIdLegacyUsersActivity.this, 
								getString(R.string.registration_my_profile_title),
								getString(R.string.galrerel_id_already_registered));
					}
				}
			};
			// The request is asynchronous, so this method returns before either callback runs.
			rest.getExistence(listener, galrerelIdS);
		}


	}

	/**
	 * The in-memory profile and account are changed first and stay changed if the server rejects
	 * the update. Only the local database write waits for success.
	 */
	private void save(){

		/**
		 * Updating Profile
		 */

		

		mContact.setFirsName(firstName.getText().toString());
		mContact.setLastName(lastName.getText().toString());

		/**
		 * Updating Account
		 */

		

		account.setGalrerel_id(galrerelId.getText().toString());
		account.setEmail(email.getText().toString());
		account.setAni(phone.getText().toString());
		account.setPassword(password.getText().toString());
		// Sends either the account's stored code or the one picked through the picker.
		account.setCountry(countryIsoCode);

		MeRestConsumer rest = new MeRestConsumer(GalreRelIdLegacyUsersActivity.this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object o) 
			{

				// The database is written only after the server accepts the update, which keeps
				// local and remote data in step. The screen then closes.
				ContactsProfileHelper.getHelper(GalreRelIdLegacyUsersActivity.this).updateProfile( mContact);
				AccountHelper.getHelper(GalreRelIdLegacyUsersActivity.this).updateAccount( account);
				hideDialog();
				finish();
			}

			@Override
			public void responseError(RestUtils.RestError e) 
			{
				hideDialog();
				// A null error closes the dialog without showing any message.
				if (e !=null) 
				{
					DialogFactory.getInstance().showInformationDialog(
							GalreRelIdLegacyUsersActivity.this, 
							getString(R.string.updating_information_error),
							e.getDisplayMessage());
				}
			}


		};
		// These JSON keys carry the same values that were just set on the account and profile.
		JSONObject jsonParams = null;
		try {

			jsonParams = new JSONObject();
			jsonParams.put("galrerel_id", account.getGalrerel_id());
			jsonParams.put("phone_number", account.getAni());
			jsonParams.put("first_name", mContact.getFirsName());
			jsonParams.put("last_name", mContact.getLastName());
			jsonParams.put("email", account.getEmail());
			jsonParams.put("country", account.getCountry());
			jsonParams.put("password", account.getPassword());

		} catch (Exception e) {
		}
		// The dialog is shown before the request starts so that hideDialog has something to
		// dismiss in either callback.
		dialog.show();
		rest.updateUserInfo(listener, jsonParams, null);
	}


	private void setFlagSelected()
	{
		// With no code selected, the flag, name and dial code are left as they are.
		if (countryIsoCode !=null && countryIsoCode.length()>0)
		{
			CountryV2 mCountry = CountryHelperV2.getHelper(this).getCountryForIsoCode(countryIsoCode);
			int flagCode = AppUtils.getFlagDrawableId(this, mCountry.getIsoCode());
			flag.setImageResource(flagCode);
			country.setText(mCountry.getName());
			// The picked code is written to the in-memory account at once, before any save.
			account.setCountry(countryIsoCode);
			
			String c = new String("+"+mCountry.getPhoneCode());
			code.setText(c);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
		case REQUEST_CODE_COUNTRY:

			// A result with no data or without the extra, for example when the picker is closed
			// with back, leaves the current selection unchanged.
			if (data != null && data.hasExtra(RESULT_CODE_COUNTRY)) 
			{
				countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);


				this.setFlagSelected();

				break;
			}
			break;
		default:
			break;
		}

	}

	private void hideDialog()
	{
		// dismiss is called only while the dialog is showing, so calling this twice is harmless.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.more_account_edit_save, menu);

		MenuItem edit = menu.findItem(R.id.action_save);
		edit.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						validateAndSave();
						// Returning false leaves the click unconsumed, so after validation the
						// activity's normal menu handling still runs.
						return false;
					}
				});
		edit.setVisible(true);


		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
