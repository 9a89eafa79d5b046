/*
 * Runs the main tabbed screen once an account exists, and turns incoming SEND/CALL/DIAL/VIEW
 * intents into an in-app chat, a VoIP call, an SMS invite or a carrier call. onCreate builds five
 * action-bar tabs through TabsAdapter, which keeps the ViewPager and the action bar selecting the
 * same page. It attaches one observer per badged tab, then routes the launching intent through
 * manageIntent. Contact routing always follows the same rule: app users with mutual (BOTH)
 * subscription get chat or VoIP, other app users get the profile screen, and everyone else gets
 * SMS or a plain dial. onStart checks block flags and onResume may show surfacing dialogs.
 */
package com.galrerel.geeveeapp.ui.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.blockingapp.BlockAccountDialog;
import com.galrerel.geeveeapp.ui.blockingapp.BlockApplicationDialog;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelNoFriendActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActionCall;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.fragments.CallFragment;
import com.galrerel.geeveeapp.ui.main.fragments.ChatFragment;
import com.galrerel.geeveeapp.ui.main.fragments.FriendsFragmentV2;
import com.galrerel.geeveeapp.ui.main.fragments.GoLiveFragment;
import com.galrerel.geeveeapp.ui.main.fragments.MoreFragment;
import com.galrerel.geeveeapp.ui.registration.GalreRelIdLegacyUsersActivity;
import com.galrerel.geeveeapp.ui.registration.SplashActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.SurfacingStrategyUtil;
import com.galrerel.geeveeapp.utils.TabsUtil;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class GalreRel extends BaseActivity{

	/**
	 * Intent extra key whose mere presence forces the friends page after the default page has been
	 * chosen.
	 */
	public static String GO_TO_FRIENDS_TAB = "GO_TO_FRIENDS_TAB";

	private static final String TAG = "GalreRel";
	/**
	 * These values are used both as tab tags and as ViewPager indexes, so they must match the
	 * order of the addTab calls below (chat 0, call 1, friends 2, go-live 3, more 4).
	 */
	private static final Integer FRAGMENT_CHAT_TAG = 0;
	private static final Integer FRAGMENT_CALL_TAG = 1;
	private static final Integer FRAGMENT_INVITE_TAG = 2;
	private static final Integer FRAGMENT_BROADCAST_TAG = 3;
	private static final Integer FRAGMENT_MORE_TAG = 4;

	private TabsAdapter mTabsAdapter;
	private CustomViewPager mPager;

	/**
	 * Created in onCreate only on the branch that builds the UI; showSurfacingDialog posts to it,
	 * so onResume relies on that branch having run.
	 */
	Handler mHandler;
	
	public CustomViewPager getmPager() {
		return mPager;
	}

	public void setmPager(CustomViewPager mPager) {
		this.mPager = mPager;
	}

	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		Logger.d(TAG, "onCreate..");

		// Without an account the user is sent to the splash flow; an "exit" extra only closes the
		// activity. Neither branch builds any views.
		if (!AccountHelper.getHelper(this).hasAccount()){
			Intent myIntent = new Intent(GalreRel.this, SplashActivity.class);			
			startActivity(myIntent);
			finish();
		}else if ((getIntent() != null) && (getIntent().getBooleanExtra("exit", false))){
			finish();
		} else{		
			setContentView(R.layout.layout_main_pager);
			mPager = (CustomViewPager) findViewById(R.id.pager);
			try {
				Interpolator sInterpolator = new DecelerateInterpolator();

				// Swaps ViewPager's private scroller by reflection for FixedSpeedScroller, so tab
				// switches animate over a fixed duration. If the field is missing, the default
				// scroller stays in place.
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(), sInterpolator);
				mScroller.set(mPager, scroller);			

			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
			// With five pages, a limit of 4 keeps every fragment alive next to whichever page is
			// current.
			mPager.setOffscreenPageLimit(4);
			final ActionBar actionBar = getSupportActionBar();

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			if (AppUtils.isUpdateNeeded(this)){
				actionBar.setIcon(R.drawable.home_img_logo_actionbar_update);
			}else{
				actionBar.setIcon(R.drawable.home_img_logo_actionbar);
			}

			// The adapter registers itself on the pager. The order of the following addTab calls
			// defines the page indexes.
			mTabsAdapter = new TabsAdapter(this, mPager);

			int unreadmessages = ChatsHelper.getHelper(this).countUnreadMessages();

			// The chat and friends tabs get badge views seeded with their current counts. The call
			// tab starts with 0, and the "more" tab has no custom view at all.
			ActionBar.Tab tabchat = actionBar.newTab()
					.setTag(FRAGMENT_CHAT_TAG)
					.setIcon(R.drawable.tabbar_ico_3_selector)
					.setCustomView(TabsUtil.renderTabView(this, R.drawable.tabbar_ico_3_selector, unreadmessages));

			mTabsAdapter.addTab(tabchat, ChatFragment.class, null);

			ActionBar.Tab tabcall = actionBar.newTab()
					.setTag(FRAGMENT_CALL_TAG)
					.setIcon(R.drawable.tabbar_ico_4_selector)
					.setCustomView(TabsUtil.renderTabView(this, R.drawable.tabbar_ico_4_selector, 0));

			mTabsAdapter.addTab(tabcall, CallFragment.class, null);						

			int countincoming = ContactsHelper.getHelper(this).countGalreRelContactsIncoming();

			ActionBar.Tab tabfriends = actionBar.newTab()
					.setTag(FRAGMENT_INVITE_TAG)
					.setIcon(R.drawable.tabbar_ico_2_selector)
					.setCustomView(TabsUtil.renderTabView(this, R.drawable.tabbar_ico_2_selector, countincoming));

			mTabsAdapter.addTab(tabfriends, FriendsFragmentV2.class, null);		

			int broadcasts = BroadcastHelper.getHelper(this).getBroadcastIncomingCounter();

			ActionBar.Tab broadcast = actionBar.newTab()
					.setTag(FRAGMENT_BROADCAST_TAG)
					.setIcon(R.drawable.tabbar_ico_golive_selector)
					.setCustomView(TabsUtil.renderTabView(this, R.drawable.tabbar_ico_golive_selector, broadcasts));

			mTabsAdapter.addTab(broadcast, GoLiveFragment.class, null);					
			mTabsAdapter.addTab(actionBar.newTab().setTag(FRAGMENT_MORE_TAG).setIcon(R.drawable.tabbar_ico_5_selector), MoreFragment.class, null);				

			// Each observer gets its own Handler, the tab it belongs to and this activity, and
			// observe(this) binds it to the activity.
			ChatMessagesObserver obs = new ChatMessagesObserver(new Handler(), tabchat, this);

			obs.observe(this);

			FriendsObserver friendsObserver = new FriendsObserver(new Handler(), tabfriends, this);

			friendsObserver.observe(this);

			CallObserver callObserver = new CallObserver(new Handler(), tabcall, this);

			callObserver.observe(this);
			
			GoLiveObserver goliveObserver = new GoLiveObserver(new Handler(), broadcast, this);

			goliveObserver.observe(this);


			// Intent actions run only on a fresh launch. When the activity is recreated from saved
			// state, the same dial or SMS is not triggered again.
			if (instance == null){
				manageIntent();
			}

			mHandler = new Handler(); 

			// The static flag keeps the location, birthday and tracking alarms to one setup per
			// process, whichever activity instance gets here first.
			if (!GalreRelApplication.hasSetAlarms){
				GalreRelApplication.setLocationAlarm(getApplicationContext());
				GalreRelApplication.setBirthdayAlarm(getApplicationContext());
				GalreRelApplication.updateInfoTrackingInfo(getApplicationContext());
				GalreRelApplication.setTrackingInfoAlarm(getApplicationContext());
				
				GalreRelApplication.hasSetAlarms = true;
			}
	// The start page is picked in priority order. For example, 0 unread messages, 2 broadcasts and
	// 5 chats gives page 3 (go-live). With no unread messages, broadcasts or chats, it gives page
	// 2 (friends).
	int chatsCounter = ChatsHelper.getHelper(this).countChats();
			
			if( unreadmessages > 0 ){
				mPager.setCurrentItem(FRAGMENT_CHAT_TAG);
			} else if( broadcasts > 0){
				mPager.setCurrentItem(FRAGMENT_BROADCAST_TAG);
			} else if( chatsCounter > 0 ) {
				mPager.setCurrentItem(FRAGMENT_CHAT_TAG);
			}
			else{
				mPager.setCurrentItem(FRAGMENT_INVITE_TAG);
			}		

			// Runs after manageIntent and after the default pick, so it overrides both.
			if (getIntent() != null){
				if (getIntent().hasExtra(GO_TO_FRIENDS_TAB)){
					mPager.setCurrentItem(FRAGMENT_INVITE_TAG);
				}
			}
			
		}				
	}

	/**
	 * Dispatches on the intent action. The data string is matched by substring ("sms", "tel") and
	 * the MIME type by exact value. Unmatched actions do nothing.
	 */
	private void manageIntent(){

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String data = intent.getDataString(); 
		Bundle extra = intent.getExtras(); 

		if (action != null){
			Logger.d("GalreRel" +" Intent action: " + action);
		}

		if (data != null){
			Logger.d("GalreRel" +" Intent:  Data: " + data);
		}

		if (type != null){
			Logger.d("GalreRel" +" Intent:  Type: " + type);
		}

		if (extra != null){
			Logger.d("GalreRel" +" Intent:  Extras: " + extra.toString());
		}


		// For SENDTO, an "imto" type is recognised but not acted on. Only sms/smsto data leads
		// anywhere.
		if (Intent.ACTION_SENDTO.equals(action)){
			if (data != null){
				if (data.contains("smsto") || data.contains("sms")){
					processSMSIntent(intent);

				}else if ("imto".equals(type)){
					// IM intents are not handled
				}
			}
		}else if ((Intent.ACTION_CALL.equals(action)) || ("android.intent.action.CALL_PRIVILEGED".equals(action))){

			// CALL and CALL_PRIVILEGED check the MIME type first and look at the data string only
			// when there is no type.
			if (type != null){
				if ("tel".equals(type)){
					processTELIntent(intent);
				}
			}else if (data != null){
				if (data.contains("tel")){
					processTELIntent(intent);

				}
			}
		}else if (Intent.ACTION_DIAL.equals(action)){
			if (data != null){
				if (data.contains("tel")){
					processTELIntent(intent);

				}
			}
		}else if (Intent.ACTION_CALL_BUTTON.equals(action)){
			if (type != null){
				if ("tel".equals(type)){
					processTELIntent(intent);
				}
			}

		}else if (Intent.ACTION_VIEW.equals(action)){
			// A VIEW whose data is not a tel URI is treated as an address-book row. The text after
			// the last '/' is used as the ContactsContract.Data _ID, e.g. ".../data/42" gives
			// "42".
			if (data != null && data.startsWith("tel")){
				processTELIntent(intent);
			}else if (data != null){
				String idandroid = data.substring(data.lastIndexOf("/") + 1);
				if (idandroid != null){
					processAddressbookIntent(idandroid);
				}
			}
		}else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)){
			// The presence of the phone-number extra triggers the call path, but the number itself
			// is still read from the data string.
			if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)){				
				processTELIntent(intent);
			}
		}

	}

	private void processSMSIntent(Intent intent){

		String number = intent.getDataString();
		if (number != null){
			// Drops the scheme before the colon. The remainder is run through deleteInvalidChars
			// before being matched against stored contacts by phone.
			number = number.substring(number.indexOf(":"));
			number = DialPadUtils.deleteInvalidChars(number);
			Contact contact  = ContactsHelper.getHelper(this).getContactByPhone(number);
			sendSmsOrMessage(contact, number);
		}
	}

	/**
	 * A positive user id marks an app user. Mutual (BOTH) friends go to chat, other app users go
	 * to their profile, and anyone else is sent an SMS invite.
	 */
	private void sendSmsOrMessage(Contact contact, String number){
			if (contact != null && contact.getUserId() > 0){
				if (contact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH){
					addChatOrGoToChat(contact.getId());
					// Sets the pager behind the chat screen that was just started. In onCreate,
					// the default page choice made afterwards replaces it.
					mPager.setCurrentItem(FRAGMENT_INVITE_TAG);
				}else{
					Intent intent = new Intent(GalreRel.this,  ContactProfileGalreRelNoFriendActivity.class);
					intent.putExtra("id", contact.getId());
					startActivity(intent);
				}
			}else{

				// The invite text has "@username" replaced with the account's own ID, then goes to
				// the system SMS composer prefilled with the number.
				String template = getString(R.string.registration_invitefriends_smstext);

				template = template.replace("@username", AccountHelper.getHelper(this).getAccount().getGalrerel_id());

				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("sms_body", template); 
				smsIntent.putExtra("address", number);
				smsIntent.setType("vnd.android-dir/mms-sms"); 

				startActivity(smsIntent);
			}
	}

	/**
	 * Same number extraction as processSMSIntent, but the result is routed to call() instead of
	 * messaging.
	 */
	private void processTELIntent(Intent intent){

		String number = intent.getDataString();
		if (number != null){
			number = number.substring(number.indexOf(":"));
			number = DialPadUtils.deleteInvalidChars(number);
			Contact contact  = ContactsHelper.getHelper(this).getContactByPhone(number);
			call(contact, number);
		}
	}

	/**
	 * A null contact and a non-app contact both end in a dial through DialPadActionCall. App users
	 * follow the same BOTH/profile split as messaging.
	 */
	private void call(Contact contact, String number){
		if (contact != null){
			if (contact.getUserId() > 0){
				if (contact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH){
					callVoip(contact.getId(), false);
				}else{
					Intent intent = new Intent(GalreRel.this,  ContactProfileGalreRelNoFriendActivity.class);
					intent.putExtra("id", contact.getId());
					startActivity(intent);
				}
			}else{
				DialPadActionCall dpCall = new DialPadActionCall(GalreRel.this);
				dpCall.callAuto(number);
			}
		}else{
			DialPadActionCall dpCall = new DialPadActionCall(GalreRel.this);
			dpCall.callAuto(number);
		}
	}

	/**
	 * Unlike call(), this has no fallback: a non-app contact or a null contact does nothing.
	 */
	private void videocall(Contact contact){

		if (contact != null){
			if (contact.getUserId() > 0){
				if (contact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH){
					callVoip(contact.getId(), true);
				}else{
					Intent intent = new Intent(GalreRel.this,  ContactProfileGalreRelNoFriendActivity.class);
					intent.putExtra("id", contact.getId());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reloads the full contact by row id and builds its XMPP address. Smack's parseName then keeps
	 * only the part before '@', which is passed as the VoIP number.
	 */
	private void callVoip(long id, boolean videocall){
		Intent i;
		Contact c = ContactsHelper.getHelper(this).getFullContactById(id);
		String user = String.valueOf(c.getUserId()) + XMPPAdapter.BARE_ADDRESS;

		i = new Intent(GalreRel.this, VoipActivity_v2.class);

		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));		

		if (videocall){
			i.putExtra("call_type", VoipActivity_v2.CallType.video);
		}else{
			i.putExtra("call_type", VoipActivity_v2.CallType.audio);
		}

		startActivity(i);
	}

	/**
	 * Opens the chat screen for this contact, first creating the chat if none exists for the XMPP
	 * address.
	 */
	private void addChatOrGoToChat(long id){

		Intent i;
		Contact c = ContactsHelper.getHelper(this).getFullContactById(id);
		String user = String.valueOf(c.getUserId()) + XMPPAdapter.BARE_ADDRESS;

		// The advice message is inserted first because its row id becomes the new chat row's
		// last_message_id.
		if (!ChatsHelper.getHelper(this).existsChatForUser(user)){

			String content = getString(R.string.chat_message_created_at);
			// "@time" in the template is replaced with the current time formatted by
			// TimeUtils.hourFormatter.
			content = content.replace("@time", TimeUtils.hourFormatter(new Date().getTime()));

			Mensaje m = new Mensaje(user, 1, content, new Date().getTime(), 3);

			m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);

			long rowid = ChatMessagesHelper.getHelper(this).insert(ChatMessagesHelper.getHelper(this).composeValues(m));

			ContentValues cv = new ContentValues();

			cv.put("user_id", StringUtils.parseName(user));
			cv.put("xmpp_user", user);
			cv.put("is_room", false);
			cv.put("last_message_id", rowid);

			getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);


		}

		i = new Intent(GalreRel.this, ChatRoomActivity.class);
		i.putExtra("user", user);	
		startActivity(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.d("GalreRel", "Start..");

		// Runs on every return to the foreground, so a block set while the app was in the
		// background shows on the next start.
		validateBlockedStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Surfacing dialogs are held back until the main tutorial has been marked as shown.
		if (Settings.getAppPrefs().getMainTutorialShown()) {
			showSurfacingDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("GalreRel", "Pause..");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d("GalreRel", "Stop..");
	}

	@Override
	protected void onDestroy() {    
		super.onDestroy();
		Logger.d("GalreRel", "Destroy..");
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}


	/**
	 * Ignores whatever duration the ViewPager asks for and always animates over mDuration
	 * milliseconds.
	 */
	private class FixedSpeedScroller extends Scroller {

		private int mDuration = 300;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@SuppressLint("NewApi")
		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			super(context, interpolator, flywheel);
		}


		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}


	/**
	 * Pages are created from class names on demand. Tab taps and page swipes are mirrored onto
	 * each other so both always show the same index.
	 */
	private class TabsAdapter extends FragmentPagerAdapter
	implements ActionBar.TabListener, ViewPager.OnPageChangeListener  {

		private final Context mContext;
		private final ActionBar mActionBar;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;			
			}
		}

		public TabsAdapter(ActionBarActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());

			mContext = activity;        
			mActionBar = activity.getSupportActionBar();        
			mViewPager = pager;

			// Registering here means the pager is already bound before any tab exists. That is why
			// each addTab must call notifyDataSetChanged.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);

			// Replaces any tag set by the caller, such as FRAGMENT_CHAT_TAG, with the TabInfo.
			// onTabSelected finds the page by comparing this identity.
			tab.setTag(info);
			tab.setTabListener(this);

			mTabs.add(info);

			mActionBar.addTab(tab);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		/**
		 * The fragment is built by reflection from the stored class and args. FragmentPagerAdapter
		 * calls this only when it holds no fragment for the position.
		 */
		@Override
		public Fragment getItem(int position) {        
			TabInfo info = mTabs.get(position);

			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Rebuilds the options menu for the new page, then selects the matching tab.
		 */
		@Override
		public void onPageSelected(int position) {

			((GalreRel)mContext).supportInvalidateOptionsMenu();

			mActionBar.setSelectedNavigationItem(position);           
		}

		@Override
		public void onPageScrollStateChanged(int state) {                
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {       
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {            
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Object tag = tab.getTag();

			// Linear search by reference against the TabInfo set in addTab. The matching index
			// becomes the pager page.
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i) == tag) {
					mViewPager.setCurrentItem(i);
				}
			}
		}        
	}

	/**
	 * Waits 500 ms before deciding. Each dialog is shown only if the activity is not finishing by
	 * then.
	 */
	private void showSurfacingDialog() {

		Runnable theRunnable = new Runnable() {
			@Override
			public void run() {
				Dialog dialog = SurfacingStrategyUtil.getInstance().showSurfacingDialog(GalreRel.this);
				if (dialog != null && !isFinishing()) {
					dialog.show();
				}
				
				// The legacy-ID prompt is built only when SurfacingStrategyUtil grants a slot, and
				// shown only to legacy users. Its button closes the dialog and opens the legacy ID
				// setup screen.
				if (SurfacingStrategyUtil.getInstance().claimDailyLegacyPromptSlot()) {
					final Dialog dialogLegacy = DialogFactory.getInstance().getSetupGalreRelIdLegacy(GalreRel.this);
					dialogLegacy.findViewById(R.id.pop_galrerel_id_legacy_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogLegacy.dismiss();
							startActivity(new Intent(GalreRel.this, GalreRelIdLegacyUsersActivity.class));
						}
					});
					if (dialogLegacy != null && !isFinishing() && isLegacyUser()) {
						dialogLegacy.show();
					}
				}
			}
		};
		mHandler.postDelayed(theRunnable, 500);

	}

	/**
	 * Counts as legacy when the account has no ID or the ID contains the numeric user id. For
	 * example, user_id 123 with ID "user123" gives true. No account gives false.
	 */
	private boolean isLegacyUser() {
		if (AccountHelper.getHelper(this).hasAccount()) {
			Account account = AccountHelper.getHelper(this).getAccount();
			String gvid = account.getGalrerel_id();
			String userId = String.valueOf(account.getUser_id());

			if (gvid == null || gvid.length() == 0 || gvid.contains(userId)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Looks up one ContactsContract.Data row by _ID. Its MIME type picks the action, and DATA1
	 * holds either a value passed to the dial pad or an app user id.
	 */
	private void processAddressbookIntent(String contact_id){

		Uri uri = android.provider.ContactsContract.Data.CONTENT_URI;

		String[] projection = new String[] {
				android.provider.ContactsContract.Data.DATA1,
				android.provider.ContactsContract.Data.DATA2,
				android.provider.ContactsContract.Data.MIMETYPE};


		String selection = android.provider.ContactsContract.Data._ID + "=?";
		String[] selectionArgs = new String[] {contact_id};
		String order = android.provider.ContactsContract.Data.MIMETYPE + " " + "ASC";

		Cursor c = getContentResolver().query(
				uri,
				projection,
				selection,
				selectionArgs,
				order);

		// Only the first row is used. An empty result does nothing.
		if (c.moveToFirst()) {

			//GET DATA/MIMETYPE
			String data = c.getString(c.getColumnIndex(android.provider.ContactsContract.Data.DATA1));
			String type = c.getString(c.getColumnIndex(android.provider.ContactsContract.Data.MIMETYPE));

			// Chat, VoIP-call and video-call rows are resolved to a stored contact by user id, and
			// skipped if none is found. Call rows go to the dial pad as CALL_FROM_SHARE.
			if (type.equalsIgnoreCase("vnd.android.cursor.item/com.galrerel.android.call.action")){
				Intent intentd = new Intent(this, DialPadActivity.class);
				intentd.putExtra("CALL_FROM_SHARE", data);
				startActivity(intentd);
			}else if(type.equalsIgnoreCase("vnd.android.cursor.item/com.galrerel.android.chat.action")){
				Contact contact = ContactsHelper.getHelper(this).getContactByUserId(data);
				if (contact != null){
					sendSmsOrMessage(contact, contact.getAni());
				}
			}else if(type.equalsIgnoreCase("vnd.android.cursor.item/com.galrerel.android.voipcall.action")){
				Contact contact = ContactsHelper.getHelper(this).getContactByUserId(data);
				if (contact != null){
					call(contact, contact.getAni());
				}
			}else if(type.equalsIgnoreCase("vnd.android.cursor.item/com.galrerel.android.videocall.action")){
				Contact contact = ContactsHelper.getHelper(this).getContactByUserId(data);
				if (contact != null){
					videocall(contact);
				}
			}
		}

	}

	/**
	 * The menu is cleared on every rebuild, and onPageSelected triggers that rebuild on each page
	 * change.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Validates the blocked status for the user logged on.
	 */
	private void validateBlockedStatus() {

		// When both flags are set, the application block screen takes precedence over the account
		// block screen.
		if (Settings.getAppPrefs().isAccountBlocked() || Settings.getAppPrefs().isAppBlocked()) {
		    if (Settings.getAppPrefs().isAppBlocked()) {
		        final BlockApplicationDialog blockDialog = new BlockApplicationDialog();
		        blockDialog.showScreen(this);
		    } else {
		        final BlockAccountDialog blockDialog = new BlockAccountDialog();
		        blockDialog.showScreen(this);
		    }
		}
	}

}
