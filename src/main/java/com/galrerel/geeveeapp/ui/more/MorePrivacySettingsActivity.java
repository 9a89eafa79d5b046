/*
 * Shows and edits the user's privacy options: discoverability, chat receipts and presence, profile
 * visibility, which location is shown, clearing all conversations and the blocked-contacts list.
 * onCreate looks up the views, buildView fills them from the settings object and then attaches
 * this activity as the listener for all of them. Each switch or radio change writes straight into
 * settings and sets the ischanged flag. Leaving by Back or the Up arrow goes through save, which
 * persists and refreshes location data only when something changed. Blocking and unblocking go
 * through mRosterAdapter, followed by a re-query of the blocked-contacts cursor.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.ui.components.MapActivity_v2;
import com.galrerel.geeveeapp.ui.components.Switch;
import com.galrerel.geeveeapp.utils.AsyncGetLocation;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;

public class MorePrivacySettingsActivity extends BaseSettingsActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private Switch name;
    private Switch email;
    private Switch phone_number;
    private Switch show_read_receipt;
    private Switch show_when_i_am_online;
    private Switch only_show_my_birth_date;
    private Switch show_mutual_friends;
    private Switch show_hometown;
    private Switch show_gender;
    private Switch show_extended_profile;
    private Button btnClearAllConversations;

    private RadioGroup radiogroupLocation;
    private RadioButton radioReal;
    private RadioButton radioRegistration;
    private RadioButton radioCustom;

    private ListView list_block_users;
    private TextView add_user;
    private ContactBlockedAdapter adapter;

    /**
     * Set by every switch toggle, every location radio change and every click on the
     * custom-location option. save reads it to decide between persisting the settings and simply
     * finishing.
     */
    private boolean ischanged = false;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the map picker result from the contact picker result.
     */
    private static final int REQUEST_CODE_MAP_PREVIEW = 1;
    public static final int REQUEST_CODE_BLOCK_CONTACT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_privacy_settings_activity);
		
		 getSupportActionBar().setTitle(getString(R.string.more_privacy_settings));
		  getSupportActionBar().setDisplayShowTitleEnabled(true);
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		  
		  // Every view must be looked up before buildView runs, because buildView dereferences all
		  // of these fields.
		  name=(Switch) findViewById(R.id.more_privacy_settings_name_switch);
		  email=(Switch) findViewById(R.id.more_privacy_settings_email_switch);
		  phone_number=(Switch) findViewById(R.id.more_privacy_settings_phone_number_switch);
		  show_read_receipt=(Switch) findViewById(R.id.more_privacy_show_read_receipt_switch);
		  show_when_i_am_online=(Switch) findViewById(R.id.more_privacy_settings_show_when_i_am_online_switch);
		  only_show_my_birth_date=(Switch) findViewById(R.id.more_privacy_settings_only_show_my_birth_date_switch);
		  show_mutual_friends=(Switch) findViewById(R.id.more_privacy_settings_show_mutual_friends_switch);
		  show_hometown=(Switch) findViewById(R.id.more_privacy_settings_show_hometown_switch);
		  show_gender=(Switch) findViewById(R.id.more_privacy_settings_show_gender_switch);
		  show_extended_profile=(Switch) findViewById(R.id.more_privacy_settings_show_extended_profile_switch);
		  btnClearAllConversations=(Button) findViewById(R.id.btnClearAllConversations);
		  
		  radiogroupLocation=(RadioGroup) findViewById(R.id.more_privacy_settings_location_radiogroup);
		  radioReal=(RadioButton) findViewById(R.id.more_privacy_settings_show_real_location_option);
		  radioRegistration=(RadioButton) findViewById(R.id.more_privacy_settings_show_registration_location_option);
		  radioCustom=(RadioButton) findViewById(R.id.more_privacy_settings_show_custom_location_option);
		  
		  list_block_users=(ListView) findViewById(R.id.more_privacy_settings_list_block_users);
		  add_user=(TextView) findViewById(R.id.more_privacy_settings_add_user_text);
		  
		buildView();
		// Called after buildView, so mRosterAdapter may still be null while the views are being
		// filled.
		createRosterAdapter();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.more_privacy_settings_name_switch:
			settings.setFind_me_by_name(isChecked);
			break;

		case R.id.more_privacy_settings_email_switch:
			settings.setFind_me_by_email(isChecked);
			break;
		case R.id.more_privacy_settings_phone_number_switch:
			settings.setFind_me_by_phone_number(isChecked);
			break;
		case R.id.more_privacy_show_read_receipt_switch:
			settings.setChat_show_read_receipt(isChecked);
			Settings.getChatPrefs().setReceiptEnabled(isChecked);
			break;
		case R.id.more_privacy_settings_show_when_i_am_online_switch:
			settings.setChat_show_me_when_online(isChecked);
			Settings.getChatPrefs().setSendPresence(isChecked);
			break;
		case R.id.more_privacy_settings_show_mutual_friends_switch:
			settings.setProfile_show_mutual_friends(isChecked);
			break;
		case R.id.more_privacy_settings_show_hometown_switch:
			settings.setProfile_show_hometown(isChecked);
			break;
		case R.id.more_privacy_settings_show_gender_switch:
			settings.setProfile_show_gender(isChecked);
			break;
		case R.id.more_privacy_settings_show_extended_profile_switch:
			settings.setProfile_show_extended(isChecked);
			break;
		case R.id.more_privacy_settings_only_show_my_birth_date_switch:
			// The switch is worded the opposite way to the stored flag: switch on means the year
			// is hidden. For example, turning it on stores dob_show_year = false.
			settings.setDob_show_year(!isChecked);
			break;
		}
		ischanged=true;

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.more_privacy_settings_show_real_location_option:
                settings.setLocation_show(PrivacySettings.LocationShow.real.toString());
                break;
            case R.id.more_privacy_settings_show_registration_location_option:
                settings.setLocation_show(PrivacySettings.LocationShow.registration.toString());
                break;
        }
        ischanged=true;
	}
	  private void openCustomLocation() {
		
	        Intent intent = new Intent(this, MapActivity_v2.class);
	        intent.putExtra("location", Settings.getAppPrefs().getLastKnownLocation());
	        intent.putExtra("sender", true);
	        intent.putExtra("only_show", false);
	        intent.putExtra("privacy_mode", true);
	        startActivityForResult(intent, REQUEST_CODE_MAP_PREVIEW);
	    }
	  
	      @Override
	        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	            super.onActivityResult(requestCode, resultCode, data);
	            switch (requestCode) {
	                case REQUEST_CODE_MAP_PREVIEW:
	                    if (resultCode == RESULT_OK) {
	                        if (data != null) {
	                            // Whatever string the map returns is stored as location_show.
	                            // buildView later treats any non-empty value other than real or
	                            // registration as a custom location.
	                            String location = data.getStringExtra("location");

	                            Logger.i("MorePrivacySettingsActivity", "Sending Location " + location);
	                            settings.setLocation_show(location);
	                        }
	                    }
	                    break;
	                case REQUEST_CODE_BLOCK_CONTACT:
	                	if(resultCode == RESULT_OK){
	                		if(data!=null){
	                			// If the picker returns no id extra, the default of 0 is passed on
	                			// to blockContact.
	                			long id=data.getLongExtra("id", 0);
	                			blockContact(id,true);
	                		}
	                	}
	                 break;
	            }
	 }
	private void buildView() {
		// The stored values are applied before any checked-change listener is attached further
		// down. That way these setChecked calls do not reach onCheckedChanged and do not mark the
		// screen as changed.
		name.setChecked(settings.isFind_me_by_name());
		email.setChecked(settings.isFind_me_by_email());
		phone_number.setChecked(settings.isFind_me_by_phone_number());
		show_read_receipt.setChecked(settings.isChat_show_read_receipt());
		show_when_i_am_online.setChecked(settings.isChat_show_me_when_online());
		only_show_my_birth_date.setChecked(!settings.isDob_show_year());
		show_mutual_friends.setChecked(settings.isProfile_show_mutual_friends());
		show_hometown.setChecked(settings.isProfile_show_hometown());
		show_gender.setChecked(settings.isProfile_show_gender());
		show_extended_profile.setChecked(settings.isProfile_show_extended());
		radioCustom.setOnClickListener(this);
		// Chooses the radio option by comparing with the enum names, ignoring case. A null or
		// empty value leaves no option checked. Any other non-empty text counts as a custom
		// location.
		if(settings.getLocation_show()!=null){
			if(settings.getLocation_show().equalsIgnoreCase(PrivacySettings.LocationShow.real.toString())){
				radioReal.setChecked(true);
			}else if(settings.getLocation_show().equalsIgnoreCase(PrivacySettings.LocationShow.registration.toString())){
				radioRegistration.setChecked(true);
			}else{
				if(settings.getLocation_show().length()>0){
					radioCustom.setChecked(true);
				}
			}
		}
		
		name.setOnCheckedChangeListener(this);
		email.setOnCheckedChangeListener(this);
		phone_number.setOnCheckedChangeListener(this);
		show_read_receipt.setOnCheckedChangeListener(this);
		show_when_i_am_online.setOnCheckedChangeListener(this);
		only_show_my_birth_date.setOnCheckedChangeListener(this);
		show_mutual_friends.setOnCheckedChangeListener(this);
		show_hometown.setOnCheckedChangeListener(this);
		show_gender.setOnCheckedChangeListener(this);
		show_extended_profile.setOnCheckedChangeListener(this);
		
		radiogroupLocation.setOnCheckedChangeListener(this);
		btnClearAllConversations.setOnClickListener(this);
		
		add_user.setOnClickListener(this);
		
		// The list is filled from a cursor of blocked contacts. Its height is then fixed to the
		// full content height so every row shows inside the surrounding layout.
		Cursor cursor=ContactsHelper.getHelper(this).getGalreRelContactsBlocked();
		adapter=new ContactBlockedAdapter(this, cursor, R.layout.layout_more_block_user_adapter);
		list_block_users.setAdapter(adapter);
		list_block_users.setOnItemClickListener(this);
	  	getListViewSize(list_block_users);	
	  	
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnClearAllConversations){
			
			 String titl=getString(R.string.pop_clear_all_conversations_title);
			 String mess=getString(R.string.pop_clear_all_conversations_desc);
			 // Nothing is deleted until the positive button is pressed. The negative button only
			 // cancels the dialog.
			 AlertDialog.Builder clearcuestion=DialogFactory.getInstance().getCustomCuestionDialog(MorePrivacySettingsActivity.this, titl, mess);
			 clearcuestion.setNegativeButton(getString(R.string.generic_text_nevermind), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			   }
			    });
			 clearcuestion.setPositiveButton(getString(R.string.generic_text_do_it), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			    	dialog.dismiss();
			    	ChatUtils.deleteAllChatsContent(MorePrivacySettingsActivity.this);
			    	Toast.makeText(MorePrivacySettingsActivity.this, R.string.generic_text_conversations_cleaned, Toast.LENGTH_LONG).show();
			   }
			  });
			clearcuestion.show();
		}else if (v.getId()==R.id.more_privacy_settings_add_user_text){
			// The contact picked here comes back in onActivityResult under
			// REQUEST_CODE_BLOCK_CONTACT and is then blocked.
			Intent intent=new Intent(this,GalreRelContactsList.class);
			startActivityForResult(intent, REQUEST_CODE_BLOCK_CONTACT);
			
		}else if(v.getId()==R.id.more_privacy_settings_show_custom_location_option){
			// The flag is set even if the map is then cancelled. The map only opens when the
			// custom option ends up checked.
			ischanged=true;
			if(radioCustom.isChecked()){
			 openCustomLocation();
			}
		}
	}
	  
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // The Up arrow goes through the same save path as Back, so either way of leaving
	        // handles pending changes. Returning true marks the item as consumed.
	        case android.R.id.home:
	            save();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }

		  @Override
		  public void onBackPressed() {
		       save();
		  }
		  
		  private void save(){
			  if(ischanged){
				  Account account=AccountHelper.getHelper(this).getAccount();
				  if(account!=null){
					  // Resets the expiration date of the account's stored location info to zero
					  // and writes it back under the same weather id. This only happens when an
					  // account and its location row both exist.
					  LocationInfo l=WeatherHelper.getHelper(this).getLocationInfo(account.getWeatherId());
					  if(l!=null){
						  l.setExpirationDate(0);
						  WeatherHelper.getHelper(this).updateWeather(l, account.getWeatherId());
					  }
				  }
				  // The lookup for the real location runs on the serial executor and uses the
				  // application context, so the queued task does not hold a reference to this
				  // activity.
				  if(radioReal.isChecked()){
					  SerialExecutor.getInstance().execute
			            (new AsyncGetLocation(MorePrivacySettingsActivity.this.getApplicationContext(), null, true)) ; 
				  }
			  		saveSettings(settings);
			  }else{
				  finish();
			  }
		  }
		  /**
		   * Measures every row with unspecified constraints and sets the list height to the sum of
		   * the row heights plus one divider between each pair of rows. For example, three rows of
		   * 60px with 2px dividers give 180 + 2 × 2 = 184. Returns without changes when the list
		   * has no adapter.
		   */
		  public static void getListViewSize(ListView myListView) {
			    ListAdapter myListAdapter = myListView.getAdapter();
			    if (myListAdapter == null) {
			        return;
			    }
			    int totalHeight = 0;
			    for (int size = 0; size < myListAdapter.getCount(); size++) {
			        View listItem = myListAdapter.getView(size, null, myListView);
			        listItem.measure(0, 0);
			        totalHeight += listItem.getMeasuredHeight();
			    }

			    ViewGroup.LayoutParams params = myListView.getLayoutParams();

			    params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
			    myListView.setLayoutParams(params);
			}
		  
		  /**
		   * Takes the contact's local row id, resolves it to the contact, and blocks it by user id
		   * through mRosterAdapter. It then re-queries the blocked list and resizes it. The whole
		   * step is skipped while mRosterAdapter is null.
		   */
		  private void blockContact(final long id,final boolean blocked) {
		        if (mRosterAdapter != null) {


		            // The work is posted to the UI thread because it shows a dialog and changes
		            // the adapter and list layout.
		            MorePrivacySettingsActivity.this.runOnUiThread
		                    (new Runnable() {
		                        @Override
		                        public void run() {
		                        	
		                            Dialog dd = DialogFactory.getInstance().showProgressDialog(MorePrivacySettingsActivity.this, null);
		                            dd.show(); 
		                            Contact contact = ContactsHelper.getHelper(MorePrivacySettingsActivity.this).getContactById(id);
		                            if (contact != null) {
		                                	mRosterAdapter.blockContact(String.valueOf(contact.getUserId()), true);
		                                    Cursor cursor=ContactsHelper.getHelper(MorePrivacySettingsActivity.this).getGalreRelContactsBlocked();
		                                    // swapCursor puts the fresh query in place of the old
		                                    // cursor, so the new block shows at once. The height
		                                    // must be recomputed afterwards because the row count
		                                    // changed.
		                                    adapter.swapCursor(cursor);
		                                    adapter.notifyDataSetChanged();
		                                    getListViewSize(list_block_users);
		                            }
		                            dd.dismiss();

		                        }
		                    });
		        }
		    }
			
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			 final Contact contact = ContactsHelper.getHelper(this).getFullContactById(id);
	            if (contact != null) {
	         	   String title = getString(R.string.block);
	           	   String mess = getString(R.string.chat_details_block_explanation);
	           	   // The dialog text depends on the current state. For a contact that is already
	           	   // blocked, the title reads as unblock plus the display name, and OK sends block
	           	   // = false.
	           	   if(contact.isBlocked()){
	           		   title = getString(R.string.unblock);
	           		mess = getString(R.string.chat_unblock_explanation_desc);
	           	   }
	           	   
	           	   AlertDialog.Builder dialogblock=DialogFactory.getInstance().getCustomCuestionDialog(this, title + " " + contact.getProfile().getDisplayName()+"?", mess);
        		   dialogblock.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        			   
	        	           @Override
	        			   public void onClick(DialogInterface dialog, int which) {
	        	           		dialog.dismiss();
	        	           		 Dialog dd = DialogFactory.getInstance().showProgressDialog(MorePrivacySettingsActivity.this, null);
	        	                	// The new state is the inverse of the state read when the row
	        	                	// was tapped. The list is then refreshed and resized in the
	        	                	// same way as in blockContact.
	        	                	mRosterAdapter.blockContact(String.valueOf(contact.getUserId()), !contact.isBlocked());
	        	                	 Cursor cursor=ContactsHelper.getHelper(MorePrivacySettingsActivity.this).getGalreRelContactsBlocked();
	        	                    adapter.swapCursor(cursor);
	        	                    adapter.notifyDataSetChanged();
	        	                    getListViewSize(list_block_users);
	        	                    dd.dismiss();
	        	            }});
        		   dialogblock.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
        			   
        	           @Override
        			   public void onClick(DialogInterface dialog, int which) {
        	           		dialog.dismiss();
        	            }});
        		   dialogblock.show(); 
	            }
		}

}
