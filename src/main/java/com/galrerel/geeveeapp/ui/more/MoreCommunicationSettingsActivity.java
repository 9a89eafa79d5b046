/*
 * Shows and edits communication preferences. Two switches write straight into the inherited
 * settings object and mark the screen as changed, and two read-only fields open an access-number
 * picker. A picked number is looked up in the local access-number store and saved as the default;
 * when that lookup fails, the ISO code returned by the picker is stored as a fallback.
 * setFlagSelected draws the country name, flag and region from either the matched access number or
 * that fallback chain. Leaving by back or the home arrow goes through save, which calls
 * saveSettings only when a switch changed and otherwise just finishes.
 */
package com.galrerel.geeveeapp.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.AccessNumber;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.ui.components.Switch;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.Settings;

public class MoreCommunicationSettingsActivity extends BaseSettingsActivity
{
	/**
	 * Request code that ties picker results in onActivityResult to launches from either text
	 * field.
	 */
	private static final int REQUEST_CODE_COUNTRY = 10;
	private Switch more_communication_settings_wifi_switch;
	private Switch more_communication_settings_media_switch;
	private EditText more_communication_select_country;
	private EditText more_communication_region;
	/**
	 * Set only by the switch listeners. Picking an access number does not set it, because that
	 * choice is written to the dialpad prefs at once.
	 */
	private boolean ischanged = false;

	/**
	 * Current default access number, or null when the stored default has no match in the local
	 * store; setFlagSelected branches on this.
	 */
	private AccessNumber mAccessNumberObject;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_more_communications_settings_activity);

		getSupportActionBar().setTitle(getString(R.string.more_comunication_settings));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		more_communication_settings_wifi_switch = (Switch) findViewById(R.id.more_communication_settings_wifi_switch);
		more_communication_settings_media_switch = (Switch) findViewById(R.id.more_communication_settings_media_switch);
		more_communication_select_country = (EditText) findViewById(R.id.more_communication_select_country);
		more_communication_region = (EditText) findViewById(R.id.more_communication_region);

		// Initial states are applied before the listeners are attached, so loading them does not
		// mark the screen as changed.
		more_communication_settings_wifi_switch.setChecked(settings.isOnly_allow_calls_over_wifi());
		more_communication_settings_media_switch.setChecked(settings.isOnly_download_media_on_click());

		more_communication_settings_wifi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settings.setOnly_allow_calls_over_wifi(isChecked);
				ischanged = true;
			}
		});

		more_communication_settings_media_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settings.setOnly_download_media_on_click(isChecked);
				ischanged = true;
			}
		});

		// With no focus and no key listener the field cannot be typed into, but clicks still reach
		// its click listener, so it behaves like a button.
		more_communication_select_country.setFocusable(false);
		more_communication_select_country.setKeyListener(null);

		more_communication_select_country.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreCommunicationSettingsActivity.this, AccessNumbersList.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});

		more_communication_region.setFocusable(false);
		more_communication_region.setKeyListener(null);

		// The region field opens the same picker with the same request code, so both fields share
		// one result path.
		more_communication_region.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreCommunicationSettingsActivity.this, AccessNumbersList.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});
		
		
		// Restores the saved default; a null result sends setFlagSelected down its fallback
		// branch.
		mAccessNumberObject = AccessNumberHelper.getHelper(this).getAccessNumberByNumber(Settings.getDialpadPrefs().getDefaultAccessNumber());
		
		// A null argument makes the fallback branch read the ISO code from prefs, then from the
		// account.
		setFlagSelected(null);

	}
	
	/**
	 * Fills the country text, region text and flag icon. Without an access number the ISO code is
	 * taken from the argument, else the stored fallback code, else the account's country, and the
	 * region shows the no_access_number text. For example, a null argument with no stored code
	 * falls through to the account's country.
	 */
	private void setFlagSelected(String isocode)
	{
		int flag;
    	String countryName = "";
		if (mAccessNumberObject == null)
    	{
    		if (isocode == null)
    		{
    			isocode = Settings.getDialpadPrefs().getFaultIsoCode();
    			if (isocode == null)
    			{
    				Account account = AccountHelper.getHelper(this).getAccount();
    				isocode = account.getCountry();
    			}
    		}
    		flag = AppUtils.getFlagDrawableId(this, isocode);
    		more_communication_select_country.setText(CountryHelperV2.getHelper(this).getCountryForIsoCode(isocode).getName());
    		more_communication_region.setText(R.string.no_access_number);
    	}
    	else
    	{
    		flag = AppUtils.getFlagDrawableId(this, mAccessNumberObject.getCountry());
    		countryName = CountryHelperV2.getHelper(this).getCountryForIsoCode(mAccessNumberObject.getCountry()).getName();
    		more_communication_select_country.setText(countryName);
    		more_communication_region.setText(mAccessNumberObject.getRegion_name());
    	}
		
		// The flag is set as the left drawable in both branches.
		more_communication_select_country.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(flag), null, null, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_CODE_COUNTRY)
	    {
		    // A result with no data or without the ACCESS_NUMBER extra leaves the selection and
		    // prefs unchanged.
		    if (data != null && data.hasExtra("ACCESS_NUMBER"))
		    {
		    	String number = data.getStringExtra("ACCESS_NUMBER");
		    	String isocode = data.getStringExtra("ISO_CODE");
		    	mAccessNumberObject = AccessNumberHelper.getHelper(this).getAccessNumberByNumber(number);
		    	// The number is stored as the default even when it has no local match.
		    	Settings.getDialpadPrefs().setDefaultAccessNumber(number);
		    	// The fallback ISO code is kept only while the number cannot be resolved; clearing
		    	// it otherwise lets the next onCreate use the access number's own country.
		    	if (mAccessNumberObject == null)
		    	{
		    		Settings.getDialpadPrefs().setFaultIsoCode(isocode);
		    	}
		    	else
		    	{
		    		Settings.getDialpadPrefs().setFaultIsoCode(null);
		    	}
		    	// The passed ISO code only matters in the branch where no access number was found.
		    	setFlagSelected(isocode);
		    }
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				save();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super, so leaving the screen depends on save.
		save();
	}

	private void save()
	{
		if (ischanged)
		{
			saveSettings(settings);
		}
		else
		{
			this.finish();
		}
	}

}
