/*
 * Shows one contact's profile, picked by the row id in the "id" extra: name, photo, favourite star
 * and a row per phone number, with actions to star the contact, call a number, or invite the
 * contact by SMS or email. onCreate reads the id and, if it is not zero, buildHeader loads the
 * contact, its profile and its phone cursor. inflateViewPhoneNumber then fills numbersToSendSms
 * and the texts map, which the SMS button and the rate request read. Both invite paths mark the
 * contact as selected, send invitations to the server behind a progress dialog, and on success
 * mark invited contacts.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.StringUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.Validator;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

public class ContactProfileActivity extends BaseActivity{
	
	/**
	 * Prefix put back on displayed numbers after formatting strips it.
	 */
	private static final String PLAS = "+";
	
	/**
	 * Row id from the "id" extra; 0 means none was given, and onCreate then finishes.
	 */
	private long _id = 0;
	
	private TextView textName;
	private ImageView imageProfile;
	private ImageView imageStartFavorite;
	private Contact mContact;
	
	private Cursor mCursor;
	private Button smsBtn;
	private Button mailBtn;
	private LinearLayout _numbers_layout;
	
	/**
	 * Maps each digit-only number to the rate view of its row, so the rate response can update the
	 * matching row.
	 */
	private Hashtable<String, TextView> texts;
	
	private ContactProfile mContactProfile;
	/**
	 * Runs during field initialization, before onCreate, with this activity as the context.
	 */
	private Account account = AccountHelper.getHelper(this).getAccount();
	private AsYouTypeFormatter formatter = PhoneNumberUtil
    .getInstance()
    .getAsYouTypeFormatter(account.getCountry());
	/**
	 * Raw numbers of the rows actually shown; null when the contact has no phone rows.
	 */
	private String[] numbersToSendSms;
	private static final int SMS_REQUEST_CODE = 1000;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_contact_profile_activity);
		
		// Without the extra, _id stays 0 and the activity closes below.
		if(getIntent()!=null && getIntent().hasExtra("id"))
			_id = getIntent().getExtras().getLong("id",0);
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		textName = (TextView) findViewById(R.id.profile_contact_name);
		imageProfile = (ImageView) findViewById(R.id.profile_contact_image);
		imageStartFavorite = (ImageView) findViewById(R.id.profile_contact_start_favorite);		
		smsBtn = (Button) findViewById(R.id.profile_contact_sms_btn);
		mailBtn = (Button) findViewById(R.id.profile_contact_email_btn);
		_numbers_layout = (LinearLayout) findViewById(R.id._numbers_layout);
		texts = new Hashtable<String, TextView>();
		
		// The profile view is counted in tracking only when a valid id was given.
		if(_id!=0){
			
			buildHeader();
			
			/**TRACKING**/
			TrackingInfoHelper.getHelper(this).updateTrackingInfo("profile_per_day", TimeUtils.getDateForTrackingInfo(), true, 0);
			
			
		}else
		finish();
		

	}

	private void buildHeader() {
		
		mContact = ContactsHelper.getHelper(this).getContactById(_id);
		
			// A user id of 0 makes the local contact id the key for profile and phones; otherwise
			// the user id is the key.
			if(mContact.getUserId() == 0){
				
				mContactProfile = ContactsProfileHelper.getHelper(this).getProfile(String.valueOf(mContact.getId()));
				mCursor = PhonesHelper.getHelper(this).getPhoneForUser(mContact.getId());
				
			}else{
				
				mContactProfile = ContactsProfileHelper.getHelper(this).getProfile(String.valueOf(mContact.getUserId()));
				mCursor= PhonesHelper.getHelper(this).getPhoneForUser(mContact.getUserId());
			}
		
		
		getSupportActionBar().setTitle(mContactProfile.getDisplayName());
		textName.setText(mContactProfile.getDisplayName());
		if(mContactProfile.getMediumPhotoUri()!=null)
			imageProfile.setImageURI(Uri.parse(mContactProfile.getMediumPhotoUri()));
		
		
		inflateViewPhoneNumber(mCursor);
		
		// The star icon starts from the stored starred flag.
		if(mContact.isStarred()){
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
		}else
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		
		imageStartFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				favoriteContact();
				
			}
		});
		
		smsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array can be empty as well as null, when every phone row was skipped as the
				// contact's own number.
				if(numbersToSendSms!=null && numbersToSendSms.length >0)
					inviteUsersWithPhone();
				else{
					Toast.makeText(ContactProfileActivity.this, "No number", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// emailForUser only tests that an email row exists; inviteUsersWithMail reads the
				// addresses again.
				if(emailForUser())
					inviteUsersWithMail();
				else{
					Toast.makeText(ContactProfileActivity.this, "No mail", Toast.LENGTH_LONG).show();
				
				}
			}
		});
				
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.more_contact_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
			case R.id.action_more:
					showDialogMenu();
				break;
			default:
				break;
		}
		
		// Defers to the superclass even after handling home or more.
		return super.onOptionsItemSelected(item);
	}
	
	private void showDialogMenu() {
		
		final Dialog d = DialogFactory.getInstance().getDialogContactProfileMore(this);
		
		Button btnAdd = (Button) d.findViewById(R.id.pop_contact_profile_more_add_btn);
		
		// The dialog button offers the opposite of the current starred state.
		if(mContact.isStarred()){
			btnAdd.setText(R.string.profile_contact_more_delete_favorite);
			btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile_unselected), null, null, null);
		}else{
			btnAdd.setText(R.string.profile_contact_add_to_favorite);
			btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile), null, null, null);
		}
		
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				favoriteContact();
				
				d.dismiss();
				
			}
		});
		
		d.show();
	}

	/**
	 * Toggles the star: writes the negated state to the database, then mirrors it in mContact so
	 * the next toggle and the dialog label read the new value.
	 */
	private void favoriteContact() {
		
		boolean starred = false;
		
		if(mContact.isStarred()){
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		}else{
			starred = true;
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
		}
		
		ContactsHelper.getHelper(this).updateStarredContact(mContact,starred);
		mContact.setStarred(starred);
		
	}

	
	private void inflateViewPhoneNumber(Cursor c){
		
		// A null or empty cursor leaves numbersToSendSms null and sends no rate request.
		if(c!= null && c.getCount() > 0){
			
			// Both arrays are sized for every row; skipped rows leave unused slots at the end,
			// trimmed after the loop using i.
			String[] numbers = new String[c.getCount()];
			
			numbersToSendSms = new String[c.getCount()];
			
			c.moveToFirst();
			
			int i =0;
			
			do {
				
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.layout_call_mini_profile_listrow, null);
				
				TextView type = (TextView) view.findViewById(R.id.textView1);
				TextView tel = (TextView) view.findViewById(R.id.textView3);
				TextView rate = (TextView) view.findViewById(R.id.textView2);
				
				type.setTextSize(18);
				rate.setTextSize(16);
				tel.setTextColor(getResources().getColor(R.color.gray_999_color));
				
				int type_string = c.getInt(c.getColumnIndex("priority"));
				String phone = c.getString(c.getColumnIndex("number"));
				String phone_parsed = c.getString(c.getColumnIndex("number_parsed"));
				
				String number = phone;
				
				// Prefers the parsed number when it has at least two characters, else the raw one.
				if(!TextUtils.isEmpty(phone_parsed) && phone_parsed.length() >= 2)
					number = phone_parsed;
				
				final String numberToCall = number;
				String nphone = DialPadUtils.deleteInvalidChars(numberToCall);
				
				// skip the contact's own number (matched on its last 8 digits)
				if(mContact !=null && mContact.getAni()!=null && nphone!=null &&
						nphone.length()>8 && mContact.getAni().contains(nphone.substring(nphone.length()-8, nphone.length()))){
					// In a do-while, continue jumps to the moveToNext test, so this row is neither
					// shown nor counted in i. Example: nphone "5491112345678" gives the tail
					// "12345678", and an ani containing that tail drops the row.
					continue;
				}else
				{
			
					// Priority 0, 1 and 2 map to mobile, work and home; any other value shows
					// unknown.
					switch(type_string){
						case 0:
							type.setText(R.string.mobile);
							break;
						case 1:
							type.setText(R.string.work);
							break;
						case 2:
							type.setText(R.string.home);
							break;				
						default:
							type.setText(R.string.unknow);
							break;
					}
						
					// Shows the rate line with an empty amount until the rate response fills it
					// in.
					String r= "";
					rate.setText("$"+r+" /Min");
					
	
					/* FORMATTED NUMBER */
					String nformat = validate(number);
					// Strips parentheses, spaces, dashes and plus signs, so "+1 (555) 010-2000"
					// becomes "15550102000"; this form is the map key and is sent for rates.
					number = nformat.replaceAll("[() -]","")
							.replaceAll("[+]","");
					
					/* SAVE NUMBER FORMATTED IN ARRAY*/
					numbers[i] = number;
					numbersToSendSms[i] = numberToCall;
					
					/* PUT NUMBER IN HASH FOR UPDATE TEXTVIEW WITH RATE*/
					texts.put(number, rate);
					
					// The plus was stripped above, so the displayed number always gets it back
					// here.
					if(!number.startsWith(PLAS))
						number = PLAS.concat(number);
					
					tel.setText(number);
					i++;
					
					if (_numbers_layout!=null)
						_numbers_layout.addView(view);
					
					view.setTag(number);
					
					view.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(ContactProfileActivity.this , DialPadActivity.class);
							// Passes the number chosen before formatting, not the displayed one.
							intent.putExtra("CALL_FROM_PROFILE", numberToCall);
							startActivity(intent);
							
						}
					});
				}
					
			} while (c.moveToNext());
			
			// Trims both arrays to the i rows actually shown.
			numbers = Arrays.copyOf(numbers, i);
			numbersToSendSms = Arrays.copyOf(numbersToSendSms, i);
			
			/* REQUEST RATES */
			getRate(numbers, texts);
		}
		
		
	}
	
	/**
	 * Returns Validator's result for the account country, or the input unchanged when it is null
	 * or Validator returns null.
	 */
	private String validate(String n){
		
		if(n!=null){
			
			String v = Validator.validateNumber(n,account.getCountry());
			
			if(v!=null){
			    n = v;
			}
		}
		
		return n;
	}
	
	private void getRate(String[] numbers, final Hashtable<String, TextView> texts){
		
		TelephonyServicesRestConsumer rest = new TelephonyServicesRestConsumer(this, null);
		 
		RestConsumerListener listener = new RestConsumerListener() {
			
			@Override
			public void responseSuccess(Object o) {
				
				// Non-list responses are ignored; each Rate finds its row by its ani as a string,
				// which must equal a digit-only key built in inflateViewPhoneNumber.
				if(o instanceof List){
					
					@SuppressWarnings("unchecked")
					List<Rate> list = (ArrayList<Rate>)o;
					
					for(Rate rate : list){
						
						String r = StringUtils.convertTwoDecimal(rate.getRegion_rate());
						r = String.format(getString(R.string.dialpad_text_min), r);
						
						TextView t = texts.get(String.valueOf(rate.getAni()));
						if(t!=null)
							t.setText(r);
						
					}
					
				}
				
			}
			
			// On error the rows keep the empty rate text.
			@Override
			public void responseError(RestUtils.RestError e) {
			
			}
		};
		
		rest.getRateNumbers(listener, numbers);
	}
	
	
	/**
	 * Shared by both invite paths; hideProgress checks it for null before dismissing.
	 */
	private ProgressDialog progressDialog;
	private void inviteUsersWithPhone(){
		
		if(numbersToSendSms!=null && numbersToSendSms.length >0){
			
			String smsphones = "";
			
			final JSONArray _phonesArray = new JSONArray();
			
			for (int i = 0; i< numbersToSendSms.length; i++) {
				
				String n = numbersToSendSms[i];
				
				// Builds a semicolon-separated recipient list for the smsto URI, e.g. "a;b;" with
				// a trailing separator.
				smsphones +=n;
				smsphones +=";";
				_phonesArray.put(n);
			}
	        
	        String template = getString(R.string.registration_invitefriends_smstext);
	        // Puts the account's own id where the template has @username.
	        template = template.replace("@username",
	                AccountHelper.getHelper(this).getAccount().getGalrerel_id());
	        
	        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsphones));
	        smsIntent.putExtra("sms_body", template);
	        
	        // Launches the SMS app, then without waiting marks the contact selected and sends the
	        // invitations to the server.
	        startActivityForResult(smsIntent, SMS_REQUEST_CODE);
	        
	        // mark the contact as selected
	        
	        ContactsHelper.getHelper(this).updateContactSelectedState(mContact.getId(), true);
	        
	      //call server to send invitations
	        
	        showProgressDialog();
	        
	        new RegistrationRestConsumer(this, new RestConsumerListener() {
	            
	            @Override
	            public void responseSuccess(Object o) {

	                hideProgress();
	                updateInvitedContacts();
	            }
	            
	            @Override
	            public void responseError(RestUtils.RestError e) {

	                hideProgress();
	            }
	        }).sendInvitations(_phonesArray, "sms");
			
		}
		
	}
	
	private void inviteUsersWithMail(){
		
		ContactsHelper.getHelper(this).updateContactSelectedState(mContact.getId(), true);
		
		// Joins contacts to their emails to fetch every address of this contact.
		String table = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
        String[] projection = { "emails.email" };
        String where = "contacts._id=" + mContact.getId();
        
        Cursor c= ContactsHelper.getHelper(this).query(table, projection, where, null, null);
        
        final JSONArray _emailArray = new JSONArray();
        
        // With no email rows, only a toast is shown and no invitation is sent.
        if(c!=null && c.getCount()>0){
        	
        	if (c.moveToFirst()) {
                do{
                    _emailArray.put(c.getString(0));
                }while(c.moveToNext());
            }
	    
        	c.close();
        	
        	inviteUsersWithEmail(_emailArray);
        	
        }else
        	Toast.makeText(this, "Without Mail", Toast.LENGTH_LONG).show();
	}
	
	private void inviteUsersWithEmail(JSONArray array) {

		showProgressDialog();

		new RegistrationRestConsumer(this, new RestConsumerListener() {

			@Override
			public void responseSuccess(Object o) {
				// Marks invited contacts before closing the dialog, the reverse order of the SMS
				// path.
				updateInvitedContacts();
				hideProgress();

			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideProgress();
			}

		}).sendInvitations(array, "email");

	}
	
	private void updateInvitedContacts() {
        ContactsHelper.getHelper(this).updateInvitedContacts();
    }
	
	/**
	 * Creates a new dialog each call and replaces the reference hideProgress dismisses.
	 */
	private void showProgressDialog() {
				
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.invite_friends_sending_invites);
		progressDialog.setMessage(getString(R.string.invite_friends_processing));
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	private void hideProgress(){
		
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Runs the same join as inviteUsersWithMail and returns true when it yields at least one row.
	 */
	private boolean emailForUser(){
		
		boolean result = false;
		String table = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
        String[] projection = { "emails.email" };
        String where = "contacts._id=" + mContact.getId();
        
        Cursor c= ContactsHelper.getHelper(this).query(table, projection, where, null, null);
        
        
        if(c!=null && c.getCount()>0){
        	result = true;
        	
        	c.close();
        	
        }
        
        return result;
	}
}
