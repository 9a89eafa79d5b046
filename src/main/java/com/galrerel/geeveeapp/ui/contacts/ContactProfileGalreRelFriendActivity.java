/*
 * Shows a friend's profile screen: header with photo, online state, favorite star and
 * chat/call/video buttons, an about section, mutual friends, a media gallery and a panel for
 * calling the friend's numbers. onCreate reads the contact id and starts a cursor loader on that
 * contact's row. Each loader delivery rebuilds the header and about section from the database. On
 * the first delivery it also builds the call panel, weather and gallery, guarded by the first
 * flag. Weather, mutual friends, call rates and mute changes come from REST consumers whose
 * listeners update views. Thumbnail downloads and unfriending run on worker threads and post back
 * to the UI thread.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.components.MediaGallery;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActionCall;
import com.galrerel.geeveeapp.ui.invitefriends.MutualFriendsActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;
import com.galrerel.geeveeapp.utils.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Profile activity for a contact who is already a friend; it is also its own loader callback, so
 * changes to the contact row rebuild the screen.
 */
public class ContactProfileGalreRelFriendActivity extends BaseContactActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Database id of the contact being shown, taken from the "id" extra; 0 means no contact, and
	 * onLoadFinished then builds nothing.
	 */
	private long _id = 0;

	private TextView textName,textTemp,textHour,txtonline;
	private TextView textCity;
	private ProgressBar progressLoading;
	private ImageView imageProfile,imageWeather,imageStartFavorite,ivCountryFlag;
	private Button chatBtn,callBtn,videoBtn;
	/**
	 * Created on the UI thread, so runnables posted from image download threads run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private TextView txtSince, txtMutualFriends,txtIamAt, txtFrom,txtSexFemme,txtBirthday, txtEducation, txtJob, txtHobbies, txtApps, txtGames;

	private View lineIamAt,lineFrom,lineSexFemme, lineEducation,lineHobbies,lineApps; 
	private ImageView imgMutualFriends_1, imgMutualFriends_2, imgMutualFriends_3, mutual_friends_arrow;

	private View profile_contact_interested_in_layout,profile_contact_w_and_e_layout, profile_contact_mutual_friends_layout_loading, profile_contact_mutual_friends_layout;

	/**
	 * Mutual friends from the last successful REST response, with duplicates removed in
	 * updateMutualFriends; null until that response arrives.
	 */
	private ArrayList<FriendInfo> mutualFriends;

	private LinearLayout mLinearLayout;

	/**
	 * Full contact record reloaded from ContactsHelper by buildHeader on each loader delivery and
	 * after block or mute changes; most click handlers read it at click time.
	 */
	private Contact mContact;
	private LocationInfo locationInfo;

	private ProgressDialog progressDialog;

	/**
	 * Set to true after the first delivery that finds a profile, so later deliveries skip the
	 * network calls and one-time view building.
	 */
	private boolean first = false;

	private View labelEducation, labelJob,labelApps, labelHobbies, labelGames;

	/**
	 * Side in pixels of the square mutual friend thumbnails, worked out in onCreate from screen
	 * width.
	 */
	private int SIZE;
	
	private View call_options_galrerel_contact;
	private View row_voip_call,row_directcall_number;
	private TextView galrerelNumber;

	/**
	 * The signed-in account; its country is used by validate to format phone numbers.
	 */
	private Account account;
	
	/**
	 * Prefix put in front of displayed phone numbers.
	 */
	private static final String PLAS = "+";
	/**
	 * Maps each formatted device number, without '+' or separators, to the rate TextView of its
	 * row, so getRate can match returned rates.
	 */
	private Hashtable<String, TextView> texts;
	
	private LinearLayout miniprofile_numbers_layout_inside;
	private View dialog_close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contact_profile_galrerel_friend_activity);

		// Without an "id" extra there is no contact to show, so the activity closes at once.
		if (getIntent() == null || !getIntent().hasExtra("id")) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			_id = extras.getLong("id", 0);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);
	        textName = (TextView) findViewById(R.id.profile_contact_name);
	        textCity = (TextView) findViewById(R.id.profile_contact_city_w);
	        textTemp = (TextView) findViewById(R.id.profile_contact__temp);
	        textHour = (TextView) findViewById(R.id.profile_contact_hour);
	        
	        imageProfile = (ImageView) findViewById(R.id.profile_contact_image);
	        progressLoading=(ProgressBar)findViewById(R.id.profile_contact_loading);
	        imageWeather=(ImageView)findViewById(R.id.profile_contact_image_weather);
	        ivCountryFlag=(ImageView)findViewById(R.id.country_w);
	        imageStartFavorite=(ImageView) findViewById(R.id.profile_contact_start_favorite);
	        
	        chatBtn=(Button)findViewById(R.id.profile_contact_chat_btn);
	        callBtn=(Button)findViewById(R.id.profile_contact_call_btn);
	        videoBtn=(Button)findViewById(R.id.profile_contact_video_btn);
	        txtonline=(TextView) findViewById(R.id.tv_online);

	        // widthPixels / 480 is integer division, so a 1080 px screen gives 2 and SIZE 180,
	        // while any width under 960 gives 0 or 1 and SIZE stays 90.
	        float X_FACTOR = GalreRelApplication.outMetrics.widthPixels /480;
	        SIZE = Math.max( (int) (90 * X_FACTOR), 90);
	        txtSince = (TextView) findViewById(R.id.profile_contact_since);
	        txtMutualFriends = (TextView) findViewById(R.id.profile_contact_mutual_friends);

	        txtIamAt = (TextView) findViewById(R.id.profile_contact_iam_at);
	        txtFrom = (TextView) findViewById(R.id.profile_contact_from);
	        txtSexFemme = (TextView) findViewById(R.id.profile_contact_about_sex_femme);
	        txtBirthday = (TextView) findViewById(R.id.profile_contact_birthday);
	        txtEducation = (TextView) findViewById(R.id.profile_contact_education);
	        txtJob = (TextView) findViewById(R.id.profile_contact_job);
	        txtHobbies = (TextView) findViewById(R.id.profile_contact_hobbies);
	        txtApps = (TextView) findViewById(R.id.profile_contact_apps);
	        txtGames = (TextView) findViewById(R.id.profile_contact_games);
	        imgMutualFriends_1 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_1);
	        imgMutualFriends_2 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_2);
	        imgMutualFriends_3 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_3);
	        mutual_friends_arrow = (ImageView) findViewById(R.id.profile_contact_mutual_friends_arrow);
	        profile_contact_interested_in_layout = findViewById(R.id.profile_contact_interested_in_layout);
	        profile_contact_w_and_e_layout = findViewById(R.id.profile_contact_w_and_e_layout);
	        profile_contact_mutual_friends_layout_loading = findViewById(R.id.profile_contact_mutual_friends_layout_loading);
	        profile_contact_mutual_friends_layout = findViewById(R.id.profile_contact_mutual_friends_layout);

	        lineIamAt = findViewById(R.id.profile_contact_iam_at_line);
	        lineFrom = findViewById(R.id.profile_contact_from_line);
	        lineSexFemme = findViewById(R.id.profile_contact_about_sex_femme_line);
	        lineEducation = findViewById(R.id.profile_contact_education_line);
	        lineHobbies = findViewById(R.id.profile_contact_hobbies_line);
	        lineApps = findViewById(R.id.profile_contact_apps_line);
	        labelEducation = findViewById(R.id.profile_contact_education_label);
	        labelJob = findViewById(R.id.profile_contact_job_label);
	        labelApps = findViewById(R.id.profile_contact_apps_label);
	        labelHobbies = findViewById(R.id.profile_contact_hobbies_label);
	        labelGames = findViewById(R.id.profile_contact_games_label);

	        // A single cancelable progress dialog shared by showProgressDialog and
	        // dismissProgressDialog, used while a mute change is in flight.
	        progressDialog = new ProgressDialog(ContactProfileGalreRelFriendActivity.this);
			progressDialog.setMessage(getString(R.string.progress_proccessing));
			progressDialog.setCancelable(true);

	        // Loader id 0 queries the contact's URI; onLoadFinished builds the screen whenever the
	        // row is delivered.
	        getSupportLoaderManager().initLoader(0, null, ContactProfileGalreRelFriendActivity.this);
	        account = AccountHelper.getHelper(ContactProfileGalreRelFriendActivity.this).getAccount();
	        
	        // Sets up the roster adapter that the unfriend and block actions in showDialogMenu
	        // call through mRosterAdapter.
	        createRosterAdapter();
	        
	        // Records a tracking entry under "profile_per_day" for today's date each time the
	        // profile is opened.
	        TrackingInfoHelper.getHelper(this).updateTrackingInfo("profile_per_day", TimeUtils.getDateForTrackingInfo(), true, 0);
		}
    }


	/**
	 * Reloads the full contact by _id and fills the header; if the contact or its profile is
	 * missing the activity finishes, and onLoadFinished checks the same condition before going
	 * further.
	 */
	private void buildHeader() {
		mContact = ContactsHelper.getHelper(ContactProfileGalreRelFriendActivity.this).getFullContactById(_id);
		if(mContact==null || mContact.getProfile()==null){
			finish();
		}else{
			getSupportActionBar().setTitle(mContact.getProfile().getDisplayName());
			
			textName.setText(mContact.getProfile().getDisplayName());

			// The badge shows only when onlineStatus is 1; its text is "W" when the resource is
			// "web" and empty otherwise.
			boolean online = (mContact != null && mContact.getOnlineStatus() == 1);
			String resource = mContact.getResource();
			txtonline.setVisibility(online? View.VISIBLE : View.GONE);
			txtonline.setText("web".equals(resource)? "W":"" );
			
			// Without a medium photo URI the image view keeps whatever the layout gives it.
			if (mContact.getProfile().getMediumPhotoUri() != null) {
				imageProfile.setImageURI(Uri.parse(mContact.getProfile().getMediumPhotoUri()));
			}
			
			imageProfile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showLargeImage();
				}
			});
			
			if(mContact.isStarred()){
				imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
			}else{
				imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
			}
			imageStartFavorite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					favoriteContact();
				}
			});

			
			chatBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long id = mContact.getId();
					addChatOrGoToChat(id);
				}
			});
			// The call options panel exists only after createOptionsCall has run on the first
			// load; until then the click does nothing.
			callBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the panel and switches the button to its filled icon; the panel's
					// close view hides it again and restores the icon.
					if(call_options_galrerel_contact!=null){
					call_options_galrerel_contact.setVisibility(View.VISIBLE);
					callBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_newfriends_call_filled, 0, 0);
					}

				}
			});
			
			// Video calls use the same number as voice calls, taken from the contact's chat user
			// name.
			videoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long id = mContact.getId();
					videoCallUser(id);
				}
			});

		}
	}

	/**
	 * Creates the first chat record for the user only if none exists, then always opens the chat
	 * room for that user.
	 */
	private void addChatOrGoToChat(long id){
		String user = ChatUtils.getUser(this, id);
		if(!ChatsHelper.getHelper(this).existsChatForUser(user)){
			ChatUtils.createFirstChat(this, user);
		}
		
		Intent i = new Intent(ContactProfileGalreRelFriendActivity.this, ChatRoomActivity.class);
		i.putExtra("user", user);
	    startActivity(i);
	}
	
	/**
	 * Starts an outgoing audio call in VoipActivity_v2; the number is the name part of the chat
	 * user address, found with Smack's StringUtils.parseName.
	 */
	private void callUser(long id){
		String user = ChatUtils.getUser(this, id);
		Intent i = new Intent(ContactProfileGalreRelFriendActivity.this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.audio);
		startActivity(i);
	}
	
	/**
	 * Same as callUser but with the video call type.
	 */
	private void videoCallUser(long id){
		String user = ChatUtils.getUser(this, id);
		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.video);
		startActivity(i);
	}
	
	/**
	 * Shows cached weather when the contact has a weather id and fetches fresh data only when the
	 * cache has expired; without a weather id it always fetches.
	 */
	private void getLocationInfo(){
		boolean needRefresh = true;
		if (mContact.getWeatherId() > 0){
			LocationInfo locationStore=WeatherHelper.getHelper(this).getLocationInfo(mContact.getWeatherId());
			locationInfo=locationStore;
			updateWeather(locationInfo);
			
			// When the stored expiration date is still valid no request is made and the spinner is
			// hidden at once.
			needRefresh = TimeUtils.isUpdatable(locationStore.getExpirationDate());
		}
		UsersRestConsumer rest=new UsersRestConsumer(this, null);
		
		// Each outcome, success or error, hides the weather spinner; only a LocationInfo result
		// updates the views.
		RestConsumerListener _listener=new RestConsumerListener(){
			@Override
			public void responseSuccess(Object o) {
				hideLoadingWeather();
				if(o!=null ){
					if(o instanceof LocationInfo){
						LocationInfo loc=(LocationInfo)o;
						updateWeather(loc);
					}
				}
			}
			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingWeather();
			}};
		if(needRefresh){
			rest.getLocationInfo(_listener,String.valueOf(mContact.getUserId()));
		}else{
			hideLoadingWeather();
		}
	}

	/**
	 * Fills temperature, city, local time, background, weather icon and flag from a location
	 * record.
	 */
	private void updateWeather(LocationInfo l){
		// Fahrenheit is used only under the imperial locale; if the chosen value is empty or the
		// literal text "null", the temperature view is hidden.
		if(UnitLocale.getDefault()==UnitLocale.Imperial){
			if(!TextUtils.isEmpty(l.getWeather().getTemp().getFahrenheit())
					&& !l.getWeather().getTemp().getFahrenheit().trim().equalsIgnoreCase("null")) {
				textTemp.setText(l.getWeather().getTemp().getFahrenheit()
						.concat(getString(R.string.generic_text_degrees_fahrenheit_symbol)));
			} else {
				textTemp.setVisibility(View.GONE);
			}
		}else{
			if(!TextUtils.isEmpty(l.getWeather().getTemp().getCelcius())
					&& !l.getWeather().getTemp().getCelcius().trim().equalsIgnoreCase("null")) {
				textTemp.setText(l.getWeather().getTemp().getCelcius()
						.concat(getString(R.string.generic_text_degrees_celsius_symbol)));
			} else {
				textTemp.setVisibility(View.GONE);
			}
		}
		textCity.setText(l.getPlace());

		if(txtIamAt != null && l != null && !TextUtils.isEmpty(l.getPlace())){
			txtIamAt.setText(l.getPlace());
			txtIamAt.setVisibility(View.VISIBLE);
			lineIamAt.setVisibility(View.VISIBLE);
		}

		// The contact's local time comes from the location's timezone offset.
		String date=TimeUtils.getContactHour(l.getTimezone_offset());
		textHour.setText(date);

		// The background name is looked up as a drawable resource; getIdentifier returns 0 for an
		// unknown name, and the light blue gradient is used then.
		String mDrawableName = l.getWeather().getBackground_img();
		int resID=getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
		if(resID>0){
			mLinearLayout.setBackgroundResource(resID);
		}else{
			mLinearLayout.setBackgroundResource(R.drawable.shape_rectangle_lightblue_gradient);
		}

		String mIcoDrawableName = l.getWeather().getIcon_img();
		int icoresID=getResources().getIdentifier(mIcoDrawableName , "drawable", getPackageName());
		imageWeather.setImageResource(icoresID);		

		// The country code is lowercased to find the flag drawable; a null or empty country leaves
		// the flag hidden.
		String icow=l.getCountry() != null ? l.getCountry().toLowerCase() : null;
		if(icow!=null && icow.length()>0 && ivCountryFlag!=null){
			ivCountryFlag.setVisibility(View.VISIBLE);
			int ri=AppUtils.getFlagDrawableId(this,icow);
			Bitmap btmc=BitmapFactory.decodeResource(getResources(),ri);
			// Shrink the flag to 65% of its original size
			int hc=btmc.getHeight()-((int)(btmc.getHeight()*0.35));
			int wc=btmc.getWidth()-((int)(btmc.getWidth()*0.35));
			btmc=Bitmap.createScaledBitmap(btmc, wc,hc, true);
			ivCountryFlag.setImageBitmap(btmc);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.more_contact_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Home closes the screen; the "more" item opens the options dialog. The call to super runs for
	 * both.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_more:
				showDialogMenu();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the "more" dialog, with its favorite, clear history, mute, unfriend and block buttons
	 * labeled from the contact's current state.
	 */
	private void showDialogMenu() {
		final Dialog d = DialogFactory.getInstance().getDialogContactProfileGalreRelFriendMore(ContactProfileGalreRelFriendActivity.this);
		Button btnAdd=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_add_btn);
		// The label and icon show the action that a tap will do: remove if already starred, add
		// otherwise.
		if(mContact.isStarred()){
			btnAdd.setText(R.string.profile_contact_more_delete_favorite);
			btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile_unselected), null, null, null);
		}else{
			btnAdd.setText(R.string.profile_contact_add_to_favorite);
			btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile), null, null, null);
		}
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				favoriteContact();
				d.dismiss();
			}
		});
		
		Button btnClearHistory=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_clear_btn);
		btnClearHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The options dialog closes first, and the history is deleted only after the user
				// confirms in the second dialog.
				d.dismiss();
				String titl=getString(R.string.pop_clear_call_title);
				String mess=getString(R.string.pop_clear_calls_desc);
				AlertDialog.Builder clearcuestion=DialogFactory.getInstance().getCustomCuestionDialog(ContactProfileGalreRelFriendActivity.this,titl,mess);
				clearcuestion.setNegativeButton(getString(R.string.generic_text_nevermind),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				clearcuestion.setPositiveButton(getString(R.string.generic_text_do_it),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						deleteHistory();
					}
				});
				clearcuestion.show();
			}
		});
		
		
		final Button btnMuted=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_mute_btn);
		// The layout's default label is used for an unmuted contact; only the muted case is
		// changed here.
		if(mContact.isMuted()){
			btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
		}
		btnMuted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title and explanation name the action that will happen, mute or unmute, from
				// the current state.
				String title = getString(R.string.generic_text_mute)+" "+mContact.getProfile().getDisplayName()+"?";
				String desc=getString(R.string.chat_details_mute_explanation);
				if(mContact.isMuted()){
					title = getString(R.string.generic_text_unmute)+" "+mContact.getProfile().getDisplayName()+"?";
					desc=getString(R.string.chat_details_unmute_explanation);
				}
				AlertDialog.Builder dialogmute= DialogFactory.getInstance().getCustomCuestionDialog(ContactProfileGalreRelFriendActivity.this,title,desc);
				dialogmute.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The button label is flipped at once from the old state, before the
						// request; muteContact then sends the opposite of the current state and
						// sets the label from the reloaded contact on success.
						if(!mContact.isMuted()){
							btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
						}else{
							btnMuted.setText(getString(R.string.profile_contact_more_mute));
						}
						muteContact(d);
					}
				});
				dialogmute.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
				});
				dialogmute.show();
			}
		});

		Button btnUnfriend=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_unfriend_btn);
		btnUnfriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				String titl=getString(R.string.pop_unfriend_user_title);
				String mess=getString(R.string.pop_unfriend_user_desc);
				AlertDialog.Builder unfriendcuestion=DialogFactory.getInstance().getCustomCuestionDialog(ContactProfileGalreRelFriendActivity.this,titl,mess);
				unfriendcuestion.setNegativeButton(getString(R.string.generic_text_nevermind),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				unfriendcuestion.setPositiveButton(getString(R.string.generic_text_do_it),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Unsubscribing runs on a worker thread, and the result is posted back
						// with runOnUiThread; on success the screen closes, otherwise an XMPP
						// connection error dialog shows.
						final Dialog dd = DialogFactory.getInstance().showProgressDialog(ContactProfileGalreRelFriendActivity.this, null);
						Thread t=new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean result=mRosterAdapter.unsubscribe(String.valueOf(mContact.getUserId()));
								runOnUiThread(new Runnable() {
									public void run() {
										if (result) {
											finish();
										} else {
											DialogFactory.getInstance().showXmppConnectionErrorDialog(ContactProfileGalreRelFriendActivity.this);
										}
										dd.dismiss();
									}
								});					
							}
						});
						t.start();
					}
				});
				unfriendcuestion.show();
			}
		});
		
		Button btnBlock=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_block_btn);
		// Only the blocked state changes the label; otherwise the layout's default text stays.
		if(mContact.isBlocked()){
			btnBlock.setText(getString(R.string.profile_contact_more_unblock));
		}
		btnBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogblock = DialogFactory.getInstance().getCustomCuestionDialog(ContactProfileGalreRelFriendActivity.this, getString(R.string.block)+" "+mContact.getProfile().getDisplayName()+"?", getString(R.string.chat_details_block_explanation));
				dialogblock.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								final Dialog dd = DialogFactory.getInstance().showProgressDialog(ContactProfileGalreRelFriendActivity.this, null);
								// Sends the opposite of the current blocked state on the UI
								// thread, then reloads the contact so the next dialog shows the
								// new state.
								mRosterAdapter.blockContact(String.valueOf(mContact.getUserId()), !mContact.isBlocked());
								mContact=ContactsHelper.getHelper(ContactProfileGalreRelFriendActivity.this).getFullContactById(_id);
								dd.dismiss();
							}
						});

				dialogblock.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialogblock.show();
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Asks the server to flip the contact's mute state and keeps the progress dialog up until the
	 * response arrives.
	 */
	private void muteContact(final Dialog d) {		
		showProgressDialog();
		MeRestConsumer rest=new MeRestConsumer(this, null);
		RestConsumerListener listener=new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				// The contact is read again from the database so the label reflects the stored
				// mute state, then both dialogs are closed.
				mContact=ContactsHelper.getHelper(ContactProfileGalreRelFriendActivity.this).getFullContactById(_id);
				Button btnMuted=(Button)d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_mute_btn);
				if(mContact.isMuted()){
					btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
				}else{
					btnMuted.setText(getString(R.string.profile_contact_more_mute));
				}
				dismissProgressDialog();    	
				if(d!=null && d.isShowing()){
					d.dismiss();
				}
			}
			@Override
			public void responseError(RestUtils.RestError e) {
				// Errors show the server's message only when it has one; the dialogs close either
				// way.
				if (e != null && e.getDisplayMessage() != null)
					Toast.makeText(ContactProfileGalreRelFriendActivity.this, e.getDisplayMessage(),Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				if (d != null && d.isShowing()) {
					d.dismiss();
				}
			}
		};
		rest.getMutingFriend(String.valueOf(mContact.getUserId()),!mContact.isMuted(),listener);
	}
	
	

	/**
	 * Flips the starred state: the star icon is swapped, the change is saved through
	 * ContactsHelper and the in-memory contact is updated so later toggles and the menu read the
	 * new value.
	 */
	private void favoriteContact(){
		boolean starred=false;
		if(mContact.isStarred()){
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		}else{
			starred=true;
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
		}
		ContactsHelper.getHelper(ContactProfileGalreRelFriendActivity.this).updateStarredContact(mContact, starred);
		mContact.setStarred(starred);
	}

	/**
	 * Opens the full-size photo screen, passing the contact's database id.
	 */
	private void showLargeImage(){
		Intent intent = new Intent(ContactProfileGalreRelFriendActivity.this, ProfileImageFullActivity.class);
		intent.putExtra("KEY_CONTACT_ID", _id);
		startActivity(intent);
	}

	/**
	 * Removes every call log entry kept for this contact's id.
	 */
	private void deleteHistory(){
		CallHelper.getHelper(this).deleteAllCallsForUser(_id);
	}

	/**
	 * Fills the about section from the contact's profile, hiding each row and its divider when its
	 * value is missing, and hiding whole sections when all their rows are empty.
	 */
	private void buildAbout() {
		// Example: a friends-since date in March 2015 gives the "since" label followed by the
		// month and year from TimeUtils.getMonthYear, with its first letter capitalized.
		txtSince.setText(getString(R.string.profile_contact_since).concat(" ").concat(com.galrerel.geeveeapp.utils.StringUtils.capitalizeFirstLetter(TimeUtils.getMonthYear(mContact.getFriends_since()).toString())));

		boolean showLocation = true;
		if (showLocation && locationInfo != null && !TextUtils.isEmpty(locationInfo.getPlace())) {
			txtIamAt.setText(locationInfo.getPlace());
		} else {
			txtIamAt.setVisibility(View.GONE);
			lineIamAt.setVisibility(View.GONE);
		}
		String from = mContact.getProfile().getHometown();
		if (!TextUtils.isEmpty(from) && from.trim().length() > 0) {
			txtFrom.setText(getString(R.string.profile_contact_from).concat(" ").concat(from));
		} else {
			txtFrom.setVisibility(View.GONE);
			lineFrom.setVisibility(View.GONE);
		}
		// "m" sets the male text and icon, "f" sets only the female text and keeps the layout's
		// icon; any other nonempty value leaves the layout as is.
		if(mContact.getProfile().getGender()==null || mContact.getProfile().getGender().length()==0){
			txtSexFemme.setVisibility(View.GONE);
			lineSexFemme.setVisibility(View.GONE);
		}else if(mContact.getProfile().getGender().equalsIgnoreCase("m")){
			txtSexFemme.setText(getString(R.string.profile_contact_male));
			txtSexFemme.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_about_sex_male), null, null, null);
		}else if(mContact.getProfile().getGender().equalsIgnoreCase("f")){
			txtSexFemme.setText(getString(R.string.profile_contact_female));
		}
		// The birthday row is hidden both when there is no date of birth and when TimeUtils cannot
		// turn it into text.
		if(!TextUtils.isEmpty(mContact.getProfile().getDob())){
			String b=TimeUtils.getBirtday(mContact.getProfile().getDob());
			if(!TextUtils.isEmpty(b)){
				txtBirthday.setText(b);
			}else{
				txtBirthday.setVisibility(View.GONE);
			}
		}else{
			txtBirthday.setVisibility(View.GONE);
		}
		boolean isEducation = true;
		boolean isJob = true;
		String education = mContact.getProfile().getEducation();
		if(education != null && education.length()!=0){
			txtEducation.setText(education);
		}else{
			isEducation = false;
			labelEducation.setVisibility(View.GONE);
			lineEducation.setVisibility(View.GONE);
		}
		String job = mContact.getProfile().getJobs();
		if(job != null && job.length()!=0){
			txtJob.setText(job);
		}else {
			isJob = false;
			labelJob.setVisibility(View.GONE);
		}
		// The work and education section disappears only when both values are empty.
		if (!isEducation && !isJob) {
			profile_contact_w_and_e_layout.setVisibility(View.GONE);
		}

		boolean isHobbie = true;
		String hobbies = mContact.getProfile().getHobbies();
		if(hobbies != null && hobbies.length()!=0){
			txtHobbies.setText(hobbies);
		}else{
			isHobbie = false;
			labelHobbies.setVisibility(View.GONE);
			lineHobbies.setVisibility(View.GONE);
		}
		boolean isApps = true;
		String apps = mContact.getProfile().getApps();
		if(apps != null && apps.length()!=0){
			txtApps.setText(apps);
		}else {
			isApps = false;
			labelApps.setVisibility(View.GONE);
			lineApps.setVisibility(View.GONE);
		}
		boolean isGame = true;
		String games = mContact.getProfile().getGames();
		if(games != null && games.length()!=0){
			txtGames.setText(games);
		}else {
			isGame = false;
			labelGames.setVisibility(View.GONE);
		}
		// The interests section disappears only when hobbies, apps and games are all empty.
		if (!isHobbie && !isApps && !isGame) {
			profile_contact_interested_in_layout.setVisibility(View.GONE);
		}

		boolean showMutualFriends=true;
		if (showMutualFriends) {
			profile_contact_mutual_friends_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mutual friends screen opens only after a non-empty list has arrived.
					if (mutualFriends != null && mutualFriends.size()> 0) {
						Intent intent = new Intent(ContactProfileGalreRelFriendActivity.this, MutualFriendsActivity.class);
						intent.putExtra("KEY_MUTUAL_FRIENDS_USER_ID", mContact.getUserId());
						startActivity(intent);
					}
				}
			});
			// Mutual friends are requested once per activity; later loader deliveries keep the
			// list already shown.
			if(!first){
				getMutualFriends(mContact.getUserId());
			}
		} else {
			profile_contact_mutual_friends_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes duplicate user ids from the mutual friend list, shows the count and loads pictures
	 * into the first three slots.
	 */
	private void updateMutualFriends() {
		   if (mutualFriends != null) {
		   // Drop duplicate entries by user id
		   String[] s = new  String[mutualFriends.size()];
		   // j counts every entry, duplicates included, and ids are stored at index j, so each
		   // unique id has its own slot in s; e.g. ids 7, 9, 7 keep two friends and the count
		   // shows 2.
		   int j = 0;
		   ArrayList<FriendInfo> mutual = new ArrayList<FriendInfo>();
		   for (FriendInfo f : mutualFriends) {
		      String id = f.getUser_id();
		      boolean isthere = false;
		      for (int x = 0; x < s.length; x++) { 
		         if (s[x] != null &&  s[x].equalsIgnoreCase(id)) {
		            isthere = true;
		            break;
		         }
		      }
		      if (!isthere) {
		         s[j] = id;
		         mutual.add(f);
		      }
		      j++;
		   }
		   mutualFriends = mutual;
		   int l = mutualFriends.size();
		   txtMutualFriends.setText(String.valueOf(l));
		   // Only positions 0 to 2 have image views; friends beyond the third are counted but get
		   // no picture.
		   for (int i = 0; i < l; i++) {
			   final FriendInfo info = mutualFriends.get(i);
		      switch (i) {
		      case 0:
		         searchImage(info.getPictures().getSmall(), imgMutualFriends_1);
		         break;
		      case 1:
		         searchImage(info.getPictures().getSmall(), imgMutualFriends_2);
		         break;
		      case 2:
		         searchImage(info.getPictures().getSmall(), imgMutualFriends_3);
		         break;
		      }
		   }
		   // The arrow shows only when at least one mutual friend remains after duplicates are
		   // removed.
		   if (l > 0) {
		      mutual_friends_arrow.setVisibility(View.VISIBLE);
		   }
		   }
	}

	/**
	 * Downloads a picture on a new thread, then on the UI thread scales it to a SIZE by SIZE
	 * square and crops it; the view is made visible even when the download gives no bitmap.
	 */
	private void searchImage(final String url, final ImageView view) {
		Thread t = new Thread() {
			@Override
			public void run() {				
				final Bitmap bitmap = ImageHelper.getBitmapFromURL(url);
				mHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null) {
							Bitmap b = ImageHelper.getCroppedBitmapDefault(Bitmap
									.createScaledBitmap(bitmap, SIZE, SIZE,
											true));
							view.setImageBitmap(b);
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		};
		t.start();
	}
	private void hideLoadingMutualFriends() {
		profile_contact_mutual_friends_layout_loading.setVisibility(View.GONE);
	}

	/**
	 * Fetches friends in common with the given user; the loading row is hidden on each outcome,
	 * and only an ArrayList result replaces the list.
	 */
	private void getMutualFriends(long user_id) {
		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				hideLoadingMutualFriends();
				if (o != null && o instanceof ArrayList) {
					mutualFriends = (ArrayList<FriendInfo>) o;
					updateMutualFriends();
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingMutualFriends();
			}
		};
		MeRestConsumer rest = new MeRestConsumer(this, null);
		rest.getFriendsInCommon(listener, String.valueOf(user_id));
	}

	/**
	 * Adds one tile per media record exchanged with this contact's chat address; the gallery
	 * section becomes visible only when there is at least one record.
	 */
	private void buildGallery(){
		// The chat address is the numeric user id followed by the bare address suffix from
		// XMPPAdapter.
		String jid=mContact.getUserId()+XMPPAdapter.BARE_ADDRESS;
		LinearLayout gallery = (LinearLayout) findViewById(R.id.profile_contact_gallery_layout);

		final Cursor c=ChatMessagesHelper.getHelper(this).getMediaRecordsForProfile(jid,false);

		LinearLayout myGallery = (LinearLayout)findViewById(R.id.galleryLayout);
		if(c.moveToFirst()){
			gallery.setVisibility(View.VISIBLE);
			myGallery.removeAllViews();
			TextView mediaCountText = (TextView) findViewById(R.id.profile_contact_media_count_text);
			// The count is the number of cursor rows, including rows whose files are neither
			// images nor videos and get no tile.
			mediaCountText.setText(String.valueOf(c.getCount()));
			do{
				try{
					String uri=c.getString(0);
					String thumb=c.getString(c.getColumnIndex("file_thumb_path"));
					Logger.d("File", "path: "+uri+" thumb: "+thumb);
					BitmapFactory.Options opt=new BitmapFactory.Options();
					// A sample size of 4 decodes images at a quarter of their width and height to
					// save memory.
					opt.inSampleSize = 4;
					
					int t=getFileType(uri);
					Resources r = getResources();
					
					// Tiles are 150 dp square with 13 dp side and 15 dp top and bottom margins,
					// converted to pixels for this screen.
					int pxlayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
					int px13 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, r.getDisplayMetrics());
					int px15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
							
					ImageView imageView=new ImageView(getApplicationContext());
					imageView.setLayoutParams(new ViewGroup.LayoutParams(pxlayout, pxlayout));
					LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(imageView.getLayoutParams());
					margins.setMargins(px13, px15, px13, px15);
					imageView.setLayoutParams(margins);
					
					if(t==0){
						// Fall back to the thumbnail when the original file can't be decoded
						Bitmap bitmap=BitmapFactory.decodeFile(uri,opt);
						if(bitmap==null){
							opt.inSampleSize=1;
							bitmap=BitmapFactory.decodeFile(thumb,opt);
						}
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setOnClickListener(new ViewPictureOnClickListener(uri, jid));
					}
					else if(t==1){
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						final Bitmap smallImage=BitmapFactory.decodeResource(getResources(), R.drawable.ico_chat_play_video);
						imageView.setBackgroundDrawable(BitmapDrawable.createFromPath(thumb));
						imageView.setImageBitmap(smallImage);
						imageView.setOnClickListener(new ViewVideoOnClickListener(uri));
					}
					// Any exception in one row is caught, so that row gets no tile and the loop
					// moves on to the next one.
					myGallery.addView(imageView);
				}catch(Exception e){}

			}while(c.moveToNext());
		}
	}
	
	// Returns 0 for images, 1 for videos and -1 for anything else
	private int getFileType(String name){
		// Example: "clip.mp4" gives "MP4" and returns 1; a name with no dot is compared whole,
		// since lastIndexOf gives -1 and substring(0) keeps the full name.
		int ret=-1;
		int point=name.lastIndexOf(".");
		String extension=name.substring(point+1);
		extension=extension.toUpperCase();
		if(extension.equals("JPG") || extension.equals("JPEG") || extension.equals("PNG") 
				|| extension.equals("BMP") || extension.equals("GIF") ) {
			ret=0;
		}else if(extension.equals("AVI") || extension.equals("MPG") || extension.equals("MP4") 
				|| extension.equals("3GP")|| extension.equals("MOV") ) {
			ret=1;
		}
		return ret;
	}
	
	private void hideLoadingWeather() {
		if (progressLoading != null) {
			progressLoading.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows the shared progress dialog only while the activity is not finishing and the dialog is
	 * not already shown.
	 */
	private void showProgressDialog(){
		if(!isFinishing()){
			if(progressDialog!=null && !progressDialog.isShowing()) progressDialog.show();
		}
	}

	/**
	 * Dismisses the shared progress dialog only while the activity is not finishing.
	 */
	private void dismissProgressDialog(){
		if(!isFinishing()){
			if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
		}
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the single contact row whose id is appended to the contacts content URI; no
		// projection or selection is given.
		return new CursorLoader(this,
				ContentUris.withAppendedId(
						ContactProvider.CONTENT_URI_CONTACTS,
						_id), null,
				null,
				null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The header and about sections are rebuilt on every delivery; the call panel, weather and
		// gallery are built only on the first delivery that finds a profile.
		if(_id!=0){
			buildHeader();
			if(mContact!=null && mContact.getProfile()!=null){
				buildAbout();
				if(!first){
					createOptionsCall();
					getLocationInfo();
					buildGallery();
					first =  true;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
	}
	
	
	/**
	 * Sets up the hidden call options panel: a VoIP row, a direct call to the contact's own number
	 * with its rate, and one row per device phone number of the contact.
	 */
	private void createOptionsCall() {
		call_options_galrerel_contact=findViewById(R.id.call_options_galrerel_contact);
		call_options_galrerel_contact.setVisibility(View.GONE);
		texts=new Hashtable<String, TextView>();
		row_voip_call=(LinearLayout)findViewById(R.id.row_voip_call);
		row_directcall_number=findViewById(R.id.row_directcall_number);
		miniprofile_numbers_layout_inside=(LinearLayout)findViewById(R.id.miniprofile_numbers_layout_inside);
		galrerelNumber=(TextView)findViewById(R.id.miniprofile_galrerel_number);
		dialog_close = findViewById(R.id.dialog_close);
		dialog_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				call_options_galrerel_contact.setVisibility(View.GONE);
				callBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_call_on_list_friends, 0, 0);	
			}
		});
		row_voip_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long id = mContact.getId();
				callUser(id);
			}
		});
		
		Hashtable<String, TextView> textsany=new Hashtable<String, TextView>();
		// The number label shows only when the contact is linked to a device contact, i.e. both
		// Android ids are positive.
		if(mContact.getAndroid_contact_id()>0 && mContact.getAndroid_raw_contact_id()>0){
			galrerelNumber.setText(" " +PLAS + Validator.formatNumber(mContact.getAni()));
			galrerelNumber.setVisibility(View.VISIBLE);
		}

		// The contact's own number gets its rate request and lookup table apart from the device
		// numbers, keyed by the raw number.
		String[] anynumber={mContact.getAni()};
		TextView textnumber=(TextView)findViewById(R.id.tv_rate);
		textsany.put(mContact.getAni(),textnumber );
		getRate(anynumber,textsany);
		
		row_directcall_number.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialPadActionCall dpCall = new DialPadActionCall(ContactProfileGalreRelFriendActivity.this);
				dpCall.callAuto(mContact.getAni());		
			}
		});
		
		// Phones stored for this user fill the rows below; inflateViewPhoneNumber skips any that
		// repeat the contact's own number.
		Cursor mCursor = PhonesHelper.getHelper(ContactProfileGalreRelFriendActivity.this).getPhoneForUser(mContact.getUserId());
		inflateViewPhoneNumber(mCursor);
	}
	
	
	/**
	 * Inflates a call row for each stored phone of the contact, sets its type and formatted
	 * number, and then requests rates for all numbers shown.
	 */
	private void inflateViewPhoneNumber(Cursor c){
		if (c != null && c.getCount() > 0) {
			if (miniprofile_numbers_layout_inside != null) {
				miniprofile_numbers_layout_inside.removeAllViews();
			}
			// There is one slot per cursor row, but i only advances for rows that get a view.
			// Skipped rows leave the trailing slots null, so only the first i go to getRate.
			final String[] numbers=new String[c.getCount()];
			c.moveToFirst();
			int i=0;
			do {
				LayoutInflater inflater = LayoutInflater.from(this);
				View view=inflater.inflate(R.layout.layout_call_galrerel_contact_listrow,null);
				TextView type=(TextView)view.findViewById(R.id.textView1);
				TextView tel=(TextView)view.findViewById(R.id.textView3);
				TextView rate=(TextView)view.findViewById(R.id.textView2);
				tel.setTextColor(getResources().getColor(R.color.gray_999_color));
				int type_string = c.getInt(c.getColumnIndex("priority"));
				final String phone = c.getString(c.getColumnIndex("number"));
				String phone_parsed = c.getString(c.getColumnIndex("number_parsed"));
				// The parsed number is preferred when it has at least 2 characters; otherwise the
				// raw number is used.
				final String numberToCall = !TextUtils.isEmpty(phone_parsed) && phone_parsed.length()>=2? phone_parsed : phone;
				String nphone = DialPadUtils.deleteInvalidChars(numberToCall);
				// Skip numbers whose last 8 digits match the contact's own number
				if(mContact==null || mContact.getAni()==null || nphone==null || nphone.length()<=8 ||
						!mContact.getAni()
						.contains(nphone.substring(nphone.length()-8,nphone.length())) ){		
						
						// Priority 0 is mobile, 1 work, 2 home; any other value shows the unknown
						// label.
						switch (type_string) {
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
						
						String r= "";
						// Placeholder rate text stays until getRate finds a matching rate for this
						// row.
						rate.setText("$"+r+" /Min");
						String nformat = validate(numberToCall);
						// Parentheses, spaces, dashes and plus signs are removed so the key
						// matches the number form the rate response gives back, e.g. "+1 (555)
						// 010-2000" becomes "15550102000".
						nformat = nformat.replaceAll("[() -]", "").replaceAll("[+]", "");
						numbers[i]=nformat;
						texts.put(nformat, rate);
						// After removal of '+', the display text always gets the prefix added
						// back.
						nformat = nformat.startsWith(PLAS) ? nformat : PLAS.concat(nformat);
						tel.setText(nformat);
						i++;
					
						if (miniprofile_numbers_layout_inside != null) {
							miniprofile_numbers_layout_inside.addView(view);
						}
				
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DialPadActionCall dpCall = new DialPadActionCall(ContactProfileGalreRelFriendActivity.this);
								dpCall.callAuto(numberToCall);
							}
						});
				}
			} while (c.moveToNext());
			// Only the first i slots hold numbers of rows that were shown, so the copy drops the
			// null slots of skipped rows.
			getRate(Arrays.copyOf(numbers, i), texts);
		}
	}
	
	/**
	 * Formats a number for the account's country; when the validator returns null or the input is
	 * null, the input is returned unchanged.
	 */
	private String validate(String n){
		if(n!=null){
			String v = Validator.validateNumber(n, account.getCountry());
			if(v!=null){
				n =  v;
			}
		}
		return n;
	}
	


	/**
	 * Requests per-minute rates for the given numbers and writes each returned rate into the
	 * TextView mapped to its number; errors and unmatched numbers leave the text as it was.
	 */
	private void getRate (final String[] numbers,final Hashtable<String, TextView> texts){
		TelephonyServicesRestConsumer rest= new TelephonyServicesRestConsumer(this, null);
		RestConsumerListener listener= new RestConsumerListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void responseSuccess(Object o) {
				if(o instanceof List<?>){
					ArrayList<Rate> list= (ArrayList<Rate>)o;
					for(Rate rate : list){
						// Each rate is shown with two decimals inside the dialpad per-minute
						// format string.
						String r = com.galrerel.geeveeapp.utils.StringUtils.convertTwoDecimal(rate.getRegion_rate());
						r=String.format(getString(R.string.dialpad_text_min),r);
						TextView t=texts.get(String.valueOf(rate.getAni()));
						if(t!=null){
							t.setText(r);
						}
					}
				}
			}
			@Override
			public void responseError(RestUtils.RestError e) {
			}
		};
		rest.getRateNumbers(listener, numbers);
	}
	
	/**
	 * Opens the media gallery at the tapped picture, passing the chat address and file path with
	 * the private flag off.
	 */
	class ViewPictureOnClickListener implements OnClickListener{
		private String path;
		private String jid;
		
		public ViewPictureOnClickListener(String path, String jid){
			this.path=path;
			this.jid=jid;
		}

		@Override
		public void onClick(View v) {
			Intent intent=new Intent(ContactProfileGalreRelFriendActivity.this, MediaGallery.class);
			intent.putExtra("jid", jid);
			intent.putExtra("path", path);
			intent.putExtra("isprivate", false);
			startActivity(intent);
		}
	}

	/**
	 * Opens the tapped video in an external player through ACTION_VIEW, typed as video/mp4
	 * whatever the file's extension.
	 */
	class ViewVideoOnClickListener implements OnClickListener{
		private String path;

		public ViewVideoOnClickListener(String path){
			this.path=path;
			
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
			startActivity(intent);
		}
	}	
}
