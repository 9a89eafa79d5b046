/*
 * Shows incoming chat push messages in a window over the lock screen, one message at a time, and
 * lets the user reply, open the chat room or dismiss the window. onCreate stores the first message
 * from the intent extras as entry 1 of a map, onNewIntent appends later ones, and horizontal
 * swipes move the displayed index through that map. The activity binds to the XMPP service in
 * onResume, and the binder callback turns the Send button on and off with the connection state. A
 * reply runs on its own thread in SendReplyTask, which posts the restored inputs and a toast back
 * to the UI thread. The static IS_VISIBLE flag is raised in onCreate and onNewIntent and cleared
 * in onDestroy, or by Close when the app is in the background.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPServiceCallback;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;

import io.renmefen.emoji.EmojiconEditText;
import io.renmefen.emoji.EmojiconTextView;

import java.util.HashMap;
import java.util.concurrent.Executor;

public class ChatPushMessageActivity extends Activity {
	
	private final static String LOG_TAG = "PUSH";
	/**
	 * Static, so other code can test it without a reference to the activity; it is set in onCreate
	 * and onNewIntent and cleared in onDestroy and by Close while the app is backgrounded.
	 */
	public static boolean IS_VISIBLE = false;
	/**
	 * Keys of the intent extras read in onCreate and onNewIntent; the VOIP extra holds the JID
	 * that a reply is sent to.
	 */
	public static String USER = "user";
	public static String MESSAGE = "message";
	public static String VOIP = "voip";
	public static String XMLID = "xmlid";

	private Button btnSend, btnChat, btnClose;
	private TextView txtUser, txtMessages;
	private EmojiconTextView txtMessage;
	private EmojiconEditText etText;

	private IXMPPServiceCallback mCallback;
	private ServiceConnection mServiceConnection;
	private XMPPServiceAdapter mServiceAdapter;

	private ProgressBar progressBar;

	private String mUser;
	private String mMessage;
	private String mSendMessage;
	private String mJid;
	private String xmlid;
	private Intent mServiceIntent;
	
	private float currentXPosition;
	
	private boolean mbGoToChat = false;

	/**
	 * Pushes keyed by arrival position starting at 1; keys run without gaps from 1 to
	 * mTotalMessages, and mIndexMessage is the key of the entry shown.
	 */
	private HashMap<Integer, PushData> map;
	
	int mTotalMessages = 0;
	int mIndexMessage = 0;
	
	PrivacySettings settings;
	
	PowerManager.WakeLock wl;
	
	long mMyVoip;
	
	/**
	 * Each execute call starts a new thread; tasks are neither pooled nor queued.
	 */
	private Executor threadPool = new Executor() {
		@Override
		public void execute(Runnable r) {
			new Thread(r).start();
		}
	};
	
	/**
	 * One received push: sender name, reply JID (voip), text and message id.
	 */
	private class PushData {
		
		private String username;
		private String voip;
		private String message;
		private String xmlid;

		public PushData( String username, String voip, String message, String xmlid ) {
			this.username = username;
			this.voip = voip;
			this.message = message;
			this.xmlid = xmlid;
		}
		
		public String getUsername() { return username; }
		public String getVoip() { return voip; }
		public String getMessage() { return message; }
		public String getXmlid() { return xmlid; }
		public void setXmlid( String xmlid ) { this.xmlid = xmlid; }

		/**
		 * Combines the outer activity, xmlid and voip.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((xmlid == null) ? 0 : xmlid.hashCode());
			result = prime * result + ((voip == null) ? 0 : voip.hashCode());
			return result;
		}

		/**
		 * Entries match when they belong to the same activity and have equal xmlid, with two nulls
		 * counting as equal; voip is not compared, and message blocks a match only when this one
		 * is null and the other is not. map.containsValue in onNewIntent depends on this.
		 */
		@Override
		public boolean equals( Object obj ) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PushData))
				return false;
			PushData other = (PushData) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (message == null && other.message != null)
				return false;
			if (xmlid == null) {
				if (other.xmlid != null)
					return false;
			} else if (!xmlid.equals(other.xmlid))
				return false;
			return true;
		}

		private ChatPushMessageActivity getOuterType() {
			return ChatPushMessageActivity.this;
		}

	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// Lets the window appear on a locked device and dismisses a non-secure keyguard.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		                      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );

		// Changes the window attributes in place to top-left gravity, full width and content
		// height.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		IS_VISIBLE = true;
		setContentView( R.layout.layout_chat_push_window );
		
		settings = PrivacySettingsHelper.getHelper( this ).getPrivacySettings();
		
		Account account = AccountHelper.getHelper( this ).getAccount();
		mMyVoip = account.getUser_id();

		txtUser = (TextView) findViewById( R.id.push_window_user_text );
		txtMessage = (EmojiconTextView) findViewById( R.id.push_window_received_text );
		txtMessages = (TextView) findViewById( R.id.push_window_messages );
		etText = (EmojiconEditText) findViewById( R.id.push_window_edit_text );
		btnSend = (Button) findViewById( R.id.push_window_btn_send );
		btnClose = (Button) findViewById( R.id.push_window_btn_close );
		btnChat = (Button) findViewById( R.id.push_window_btn_chat );
		progressBar = (ProgressBar) findViewById( R.id.push_window_progress_bar );
		progressBar.setVisibility( View.INVISIBLE );
		
		Intent intent = getIntent();
		
		map = new HashMap<Integer, ChatPushMessageActivity.PushData>();

		mUser = intent.getStringExtra( USER );
		mMessage = intent.getStringExtra( MESSAGE );
		mJid = intent.getStringExtra( VOIP );
		xmlid = intent.getStringExtra( XMLID );
		
		// The first push is entry 1 and is shown as "1/1".
		mTotalMessages = 1;
		mIndexMessage = 1;

		map.put( mTotalMessages, new PushData( mUser, mJid, mMessage, xmlid ) );
		
		if ( mMessage != null ) {
			
			// The nudge text is drawn as an icon by getSpannableForNudge rather than shown as
			// words.
			if ( mMessage.equals( "Nudge!!!" ) )
				txtMessage.setText( getSpannableForNudge( mMessage ) );
			else
				txtMessage.setText( mMessage );
			
		}
		
		txtMessages.setText( mIndexMessage + "/" + mTotalMessages );
		txtUser.setText( mUser );

		btnClose.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				ChatUtils.deleteNotification();

				// The connection is dropped only when the app is in the background; with the app
				// in the foreground, Close only removes the notification and finishes.
				if ( GalreRelApplication.isAppInBackground() ) {
					if ( mServiceAdapter != null ) {
						IS_VISIBLE = false;
						mServiceAdapter.disconnect( true );
					}
				}

				finish();
			}
		} );

		btnChat.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				// Tells onPause to keep the connection and tells onNewIntent to finish instead of
				// adding new pushes.
				mbGoToChat = true;
				GalreRelApplication.setAppInBackground( false, false );
				
				Intent i = new Intent( ChatPushMessageActivity.this, ChatRoomActivity.class );
				i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				i.putExtra( "user", mJid );
				
				ChatUtils.deleteNotification();
				
				// GalreRel is the parent, so Back from the chat room returns to the main screen.
				TaskStackBuilder.create( ChatPushMessageActivity.this ).addParentStack( GalreRel.class )
						.addNextIntentWithParentStack( i ).startActivities();

				finish();

			}
		} );

		btnSend.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {

				mSendMessage = etText.getText().toString();

				// Empty input does nothing, and the notification stays.
				if ( !mSendMessage.equals( "" ) ) {

					ChatUtils.deleteNotification();

					sendPushText();

				}

			}
		} );

		// Stays disabled until onServiceConnected or the connection callback reports a usable
		// connection.
		btnSend.setEnabled( false );

		PowerManager mManager = (PowerManager) getSystemService( Context.POWER_SERVICE );

		// With the screen off, a partial wake lock keeps the CPU running for 12000 ms (12 s), and
		// the delayed runnable then releases it.
		if ( !mManager.isScreenOn() ) {

			wl = mManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "ChatPushMessageActivity" );
			wl.acquire();
			
			Handler mhandler = new Handler();
			
			mhandler.postDelayed( new Runnable() {

				@Override
				public void run() {

					wl.release();

				}

			} , 12000 );


			Logger.i( LOG_TAG, "SCREEN IS OFF!" );

		} else {

			Logger.i( LOG_TAG, "SCREEN IS ON!" );

		}

		// The callback must exist before onServiceConnected registers it; binding itself starts in
		// onResume.
		createServiceCallback();
		registerXMPPService();
		
		makeSounds( mMessage );

	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		
		Logger.i( LOG_TAG, "New Intent..." );
		IS_VISIBLE = true;
		
		// Once the user has gone to the chat room, a new push closes this window instead of being
		// queued.
		if ( mbGoToChat ) {
			
			if ( !isFinishing() )
				finish();
			
		} else {
		
			mUser = intent.getStringExtra( USER );
			mMessage = intent.getStringExtra( MESSAGE );
			mJid = intent.getStringExtra( VOIP );
			xmlid = intent.getStringExtra( XMLID );
			
			PushData value = new PushData( mUser, mJid, mMessage, xmlid );
			
			// A push equal to a stored one by xmlid is dropped silently. Otherwise it gets the
			// next key while the shown index stays the same: with 2 entries and entry 1 shown, the
			// new push becomes key 3 and the label reads "1/3".
			if ( !map.containsValue( value ) ) {
			
				mTotalMessages++;
				map.put( mTotalMessages, value );
				txtMessages.setText( mIndexMessage + "/" + mTotalMessages );
				
				makeSounds( mMessage );
			
			}
			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.i( LOG_TAG, "Resume..." );

		// Binds only once, because bindXMPPService creates mServiceIntent on its first call and
		// skips later calls.
		bindXMPPService();
		
		mDisconnectHandler.removeCallbacks( mDisconnectRunnable );

		if ( mServiceAdapter != null ) {

			// Reconnects on resume when the bound service is not authenticated, for example after
			// onPause dropped the connection.
			if ( !mServiceAdapter.isAuthenticated() )
				mServiceAdapter.connect( false );

		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.i( LOG_TAG, "Pause..." );

		// The connection is kept when leaving for the chat room, and when the close button
		// finishes the window while the app is in the foreground; any other pause drops it.
		if ( !mbGoToChat && ( !isFinishing() || GalreRelApplication.isAppInBackground() ) ) {
			
			if ( mServiceAdapter != null )
				mServiceAdapter.disconnect( true );
			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		IS_VISIBLE = false;
		// The IllegalArgumentException thrown when the service was never bound is caught inside
		// unbindXMPPService.
		unbindXMPPService();

		Logger.i( LOG_TAG, "Destroy..." );

	}

	private void createServiceCallback() 
	{
		// The binder calls back off the main thread, so the button change is posted with
		// runOnUiThread.
		mCallback = new IXMPPServiceCallback.Stub() {

			@Override
			public void connectionStatusChanged(final boolean isConnected) throws RemoteException 
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						btnSend.setEnabled( isConnected );
					}
				});
				
			}

		};
	}

	private void registerXMPPService() 
	{
		mServiceConnection = new ServiceConnection() 
		{
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				// Called when the service process goes away unexpectedly, not on a normal unbind.
				mServiceAdapter.unregisterUICallback(mCallback);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				// Wraps the binder and registers the UI callback before checking the state; a
				// connection state of 0 triggers connect(false).
				mServiceAdapter = new XMPPServiceAdapter(IXMPPService.Stub.asInterface(service));
				mServiceAdapter.registerUICallback(mCallback);
				if(mServiceAdapter.getConnectionState() == 0 )
				{
					mServiceAdapter.connect(false);
				}
				btnSend.setEnabled( mServiceAdapter.isAuthenticated() );
			}
		};
	}
	
	private void unbindXMPPService()
	{
	    try 
	    {
	    	unbindService(mServiceConnection);
	    } 
	    catch ( IllegalArgumentException e )
	    {
	        Logger.e( LOG_TAG, "Service wasn't bound!" );
	    }
	}

	private void bindXMPPService()
	{
		// mServiceIntent is never reset, so later calls do not bind again.
		if(mServiceIntent == null)
		{
			mServiceIntent = new Intent(ChatPushMessageActivity.this, XMPPService.class);
			mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
			bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private Handler mDisconnectHandler = new Handler();
	private Runnable mDisconnectRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
		}
	};
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    // Back is consumed, so the popup cannot be dismissed with Back; other keys return false.
	    switch (keycode) {
	        case KeyEvent.KEYCODE_BACK:
	            return e.getAction() == KeyEvent.ACTION_DOWN;
	    }

	    return false;
	}
	
	// Swiping right shows the previous message, swiping left the next one.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch ( event.getAction() ) {
		
			case MotionEvent.ACTION_DOWN: {

				currentXPosition = event.getX();
				break;
				
			}
			
			case MotionEvent.ACTION_UP: {

				// Releasing to the right of the press shows the previous message; any other
				// release, including a tap with no movement, shows the next one.
				float posx = event.getX();
				
				if ( currentXPosition < posx ) {
					
					goBack();
					
				} else {
					
					goForward();
					
				}
				
			}
		
		}
		
		return false;
		
	}
	
	private void goBack() {
		
		// Stops at the first entry; for example, from "2/3" it moves to "1/3", and at "1/3"
		// nothing changes.
		if ( mIndexMessage > 1 ) {
			
			mIndexMessage --;
			
			mMessage = map.get( mIndexMessage ).getMessage();
			
			if ( "Nudge!!!".equals( mMessage ) )
				txtMessage.setText( getSpannableForNudge( mMessage ) );
			else
				txtMessage.setText( mMessage );
			
			txtMessages.setText( mIndexMessage + "/" + mTotalMessages );
			
			txtUser.setText( map.get( mIndexMessage ).getUsername() );
			
		}
		
	}
	
	private void goForward() {
		
		// Stops at the newest entry, so at "3/3" a left swipe does nothing.
		if ( mIndexMessage < mTotalMessages ) {
			
			mIndexMessage ++;
			
			mMessage = map.get( mIndexMessage ).getMessage();
			
			if ( "Nudge!!!".equals( mMessage ) )
				txtMessage.setText( getSpannableForNudge( mMessage ) );
			else
				txtMessage.setText( mMessage );
			
			txtMessages.setText( mIndexMessage + "/" + mTotalMessages );
			
			txtUser.setText( map.get( mIndexMessage ).getUsername() );
			
		}
		
	}
	
	private void makeSounds( String message ) {

		// Vibration follows the push-vibration privacy setting. The nudge sound plays whatever the
		// push-sound setting is, while other messages play the push sound only when it is allowed.
		if ( settings.isAllow_push_vibration() )
			ChatUtils.vibrate();
		
		if ( message != null && message.equals( "Nudge!!!" ) ) {
			
			Sounds.play( Sounds.ChatSounds.MESSAGE_NUDGE );
			
		} else {
			
			if ( settings.isAllow_push_sounds() ) {
				
				Sounds.play( Sounds.ChatSounds.MESSAGE_PUSH );
				
			}
			
		}
		
	}
	
	/**
	 * Runs on a worker thread: result and mToastText are written here and then read by the
	 * runnable posted to the UI thread.
	 */
	private class SendReplyTask implements Runnable {

		boolean result = false;
		String mToastText;
		
		public SendReplyTask() {}

		@Override
		public void run() {

			try {
				// Any exception, including one from a missing service adapter, ends with the
				// not-sent toast. The last argument marks group chat when the JID contains "muc".
				mServiceAdapter.sendPushMessageReply( mJid, mSendMessage, false, mJid.contains( "muc" ) );
				result = true;
				mToastText = getString( R.string.message_sent_succefully );
			} catch ( Exception e ) {
				try {
					mToastText = getString( R.string.message_not_sent );
				} catch ( Exception e1 ) {
					e1.printStackTrace();
					return;
				}
			}
			
			try {

                // The outgoing sound plays only after a successful send and only when the app is
                // not muted.
                if ( !Settings.getAppPrefs().isAppMute() ) {
                    if ( result ) {
                        Sounds.play( Sounds.ChatSounds.MESSAGE_OUT );
                    }
                }
                
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// The text is cleared only on success, so failed text stays in the field
						// for another try.
						if ( result )
							etText.setText( "" );
						
				        progressBar.setVisibility( View.INVISIBLE );
				        
				        etText.setEnabled( true );
						btnSend.setVisibility( View.VISIBLE );
						
						btnClose.setEnabled( true );
						
		                Toast.makeText( ChatPushMessageActivity.this, mToastText, Toast.LENGTH_SHORT ).show();

					}
				});
                

            } catch ( Exception e ) {
                e.printStackTrace();
            }
			
		}

	}

	private void sendPushText() {

		// The reply goes to the JID of the message currently shown, not to the latest push.
		mJid = map.get( mIndexMessage ).getVoip();
		
		// Inputs stay locked until SendReplyTask restores them.
		progressBar.setVisibility( View.VISIBLE );
		
		etText.setEnabled( false );
		btnSend.setVisibility( View.INVISIBLE );
		
		btnClose.setEnabled( false );
		
		threadPool.execute( new SendReplyTask() );

	}
	
	private Spannable getSpannableForNudge( String text ) {

		SpannableStringBuilder ssb = new SpannableStringBuilder( text );

		ImageSpan span = new ImageSpan( this, R.drawable.ico_send_nudge_chat_bottom );
	
		// The image span covers the whole text, so the icon replaces all of its characters.
		ssb.setSpan( span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		return ssb;

	}
	
	
}
