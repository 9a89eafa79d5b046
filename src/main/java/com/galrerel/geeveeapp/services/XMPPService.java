/*
 * Keeps the app's XMPP session in an Android service and hands bound clients one of five AIDL
 * binders, chosen by the bind intent's action. Connect and disconnect work runs as tasks on a
 * one-thread scheduled executor, so the tasks execute one at a time in submission order. Two
 * AtomicBooleans carry the connecting and connected state, which binder threads, the executor and
 * the alarm receiver all read. Events from the adapter and the message and presence managers
 * arrive through a single XMPPServiceCallback and are fanned out to the registered remote
 * callbacks. A failed connection arms an AlarmManager broadcast with a doubling delay, and the
 * inner receiver turns that broadcast back into a connect attempt. A delayed disconnect holds a
 * partial wake lock until the disconnect task runs or a client releases it.
 */
package com.galrerel.geeveeapp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.EventsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.httpfiletransfer.HttpFileTransferManager;
import com.galrerel.geeveeapp.services.xmpp.GalrerelXMPPException;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IVOIPCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcast;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcastCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChatCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPServiceCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPVoip;
import com.galrerel.geeveeapp.ui.chat.ChatPushMessageActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.LogWriter;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.xmpp.MessagesManager;
import com.galrerel.geeveeapp.xmpp.PresenceManager;
import com.galrerel.geeveeapp.xmpp.SubscriptionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class XMPPService extends Service {

	/**
	 * Codes returned by getConnectionState. An authenticated adapter reports AUTHENTICATED even
	 * while mIsConnecting is still set. CONNECTING is reported only when the adapter is not
	 * authenticated.
	 */
	public static final int OFFLINE = 0;
	public static final int CONNECTING = 1;
	public static final int AUTHENTICATED = 2;

	/**
	 * Boolean extras read by onStartCommand. When both EXTRA_DISCONNECT and EXTRA_CONNECT are
	 * true, only the disconnect branch runs.
	 */
	public static final String EXTRA_DISCONNECT = "disconnect";
	public static final String EXTRA_CONNECT = "connect";
	/**
	 * Together with the app being in the background, this extra makes the connect send pending
	 * events and then disconnect.
	 */
	public static final String EXTRA_FROM_RECEIVER = "from_receiver";

	/**
	 * Each action selects the binder that onBind returns. Any other action makes onBind return
	 * null.
	 */
	public static final String ACTION_SERVICE = "com.galrerel.geeveeapp.XMPPSERVICE";
	public static final String ACTION_CHAT = "com.galrerel.geeveeapp.XMPPSERVICE.CHAT";
	public static final String ACTION_UPDATE_ROSTER = "com.galrerel.geeveeapp.XMPPSERVICE.ROSTER";
	public static final String ACTION_VOIP = "com.galrerel.geeveeapp.XMPPSERVICE.VOIP";
	public static final String ACTION_BROADCAST = "com.galrerel.geeveeapp.XMPPSERVICE.BROADCAST";

	/**
	 * When this extra is present on an ACTION_SERVICE bind, onBind returns the service binder
	 * without starting a connection.
	 */
	public static final String EXTRA_NO_ACTION = "no_action";

	final private String LOG_TAG = "XMPPService";

	/**
	 * Set by ConnectionThread after the adapter reports a connection. Cleared by connectionFailed
	 * and connectionClosed. The broadcast binder reports this flag directly.
	 */
	private AtomicBoolean mIsConnected = new AtomicBoolean(false);
	/**
	 * doConnect skips while this flag is set. It is set just before the connect task is queued and
	 * cleared on success, on failure and when the connection closes.
	 */
	private AtomicBoolean mIsConnecting = new AtomicBoolean(false);

	/**
	 * Delays in milliseconds. Reconnect retries start at 2000 and double up to 20000.
	 * DISCONNECT_AFTER is how long a non-immediate disconnect waits.
	 */
	private static final int RECONNECT_AFTER = 2000;
	private static final int DISCONNECT_AFTER = 4000;
	private static final int RECONNECT_MAXIMUM = 20000;
	/**
	 * Action of the broadcast that AlarmManager fires for a scheduled reconnect. It is matched by
	 * the receiver that onCreate registers.
	 */
	private static final String RECONNECT_ALARM = "com.galrerel.geeveeapp.RECONNECT_ALARM";

	/**
	 * Delay before the next scheduled reconnect. It is reset to RECONNECT_AFTER on a successful
	 * connect and on a connect start command.
	 */
	private int mReconnectTimeout = RECONNECT_AFTER;
	/**
	 * getConnectionStateString joins mLastConnectionError with mReconnectInfo. It returns null
	 * while no error is recorded.
	 */
	private String mLastConnectionError = null;
	private String mReconnectInfo = "";

	/**
	 * Has a single worker thread, so a disconnect task queued before a connect task always
	 * finishes first.
	 */
	ScheduledThreadPoolExecutor mThreadPool;

	private XMPPAdapter mXMPPAdapter;
	private HttpFileTransferManager mFileTransferManager;
	private MessagesManager mMessagesManager;
	private PresenceManager mPresenceManager;

	private SubscriptionManager mSubscriptionManager;

	private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
	private PendingIntent mPAlarmIntent;
	private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
	/**
	 * Each task is a single reused instance. setConnectionData overwrites the ConnectionThread's
	 * fields before every submission. performDisconnect relies on this same instance to remove a
	 * queued connect from the pool.
	 */
	private ConnectionThread mConnectingThread = new ConnectionThread();
	private DisconnectThread mDisconnectThread = new DisconnectThread();
	/**
	 * Handle to the pending delayed disconnect. doConnect cancels it, and releases the wake lock
	 * taken for the delay when the cancel succeeds.
	 */
	private ScheduledFuture<?> mDisconnectFuture = null;

	private XMPPServiceCallback mServiceCallback;
	/**
	 * RemoteCallbackList drops callbacks whose process has died. Iterating a list must be
	 * bracketed by beginBroadcast and finishBroadcast.
	 */
	private RemoteCallbackList<IXMPPServiceCallback> mXMPPServiceCallbacks = new RemoteCallbackList<IXMPPServiceCallback>();
	private RemoteCallbackList<IXMPPChatCallback> mChatCallbacks = new RemoteCallbackList<IXMPPChatCallback>();
	private RemoteCallbackList<IVOIPCallback> mVoipCallbacks = new RemoteCallbackList<IVOIPCallback>();
	/**
	 * Holds a single broadcast callback. Registering a new one replaces the previous one.
	 */
	private IXMPPBroadcastCallback mBroadcastCallback;

	/**
	 * Partial wake lock acquired only by a delayed performDisconnect. It is released by the
	 * disconnect task, by a successful cancel in doConnect, or by a client connecting or
	 * registering a chat or VoIP callback.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	private IXMPPService.Stub mXMPPServiceStub;
	private IXMPPRoster.Stub mXMPPRosterStub;
	private IXMPPChat.Stub mXMPPChatStub;
	private IXMPPVoip.Stub mXMPPVoipStub;
	private IXMPPBroadcast.Stub mXmppBroadcastStub;

	/**
	 * Every recognised action except ACTION_SERVICE carrying EXTRA_NO_ACTION first tries to
	 * connect, then returns the matching stub. The stubs exist from onCreate onwards.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder rtnBinder = null;
		if (intent.getAction().equals(ACTION_SERVICE)) {

			// Lets a client bind only to query or control state without triggering a connect.
			if (!intent.hasExtra(EXTRA_NO_ACTION)) {
				doConnect(false);
			}
			rtnBinder = mXMPPServiceStub;
		} else if (intent.getAction().equals(ACTION_CHAT)) {
			doConnect(false);
			rtnBinder = mXMPPChatStub;
		}

		else if (intent.getAction().equals(ACTION_VOIP)) {
			doConnect(false);
			rtnBinder = mXMPPVoipStub;
		}

		else if (intent.getAction().equals(ACTION_BROADCAST)) {
			doConnect(false);
			rtnBinder = mXmppBroadcastStub;
		}

		else if (intent.getAction().equals(ACTION_UPDATE_ROSTER)) {
			doConnect(false);
			rtnBinder = mXMPPRosterStub;
		}

		return rtnBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Returning the default false means the system calls onBind again for later binds, not
	 * onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * The order of steps matters. The adapter must exist before the managers read its connection.
	 * The chat stub must exist before HttpFileTransferManager receives it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Uses one thread, so connect and disconnect tasks never overlap.
		mThreadPool = new ScheduledThreadPoolExecutor(1);

		createAdapter();

		createServiceStub();

		createServiceChatStub();

		createRosterStub();

		createVoipStub();

		createBroadcastStub();

		mFileTransferManager = new HttpFileTransferManager(getApplicationContext(), mXMPPChatStub);

		// The callback comes from getServiceCallback, so the adapter and every manager share one
		// instance.
		mMessagesManager = MessagesManager.getInstance(this, getServiceCallback());

		// Listeners are attached here and attached again in ConnectionThread.run before each
		// connect.
		mMessagesManager.startListeningMessages(mXMPPAdapter.getConnection());

		mPresenceManager = new PresenceManager(this, getServiceCallback());
		mPresenceManager.startListeningPresences(mXMPPAdapter.getConnection());

		mSubscriptionManager = new SubscriptionManager(this, mXMPPAdapter.getConnection());

		// register for reconnection broadcasts
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The PendingIntent built just above with FLAG_UPDATE_CURRENT is armed by connectionFailed
		// and cancelled on success and in onDestroy. The receiver is registered on the application
		// context, so onDestroy unregisters it there.
		getApplicationContext().registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister reconnection broadcasts
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancels any pending reconnect alarm so no connect fires after the service is gone.
		mgr.cancel(mPAlarmIntent);
		// kill() unregisters every service callback and stops further registrations.
		mXMPPServiceCallbacks.kill();
		// force=true bypasses the mIsConnecting check and pulls a queued connect task before
		// queuing the disconnect.
		performDisconnect(true, true);
		getApplicationContext().unregisterReceiver(mAlarmReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			boolean disconnect = intent.getBooleanExtra(EXTRA_DISCONNECT, false);
			boolean connect = intent.getBooleanExtra(EXTRA_CONNECT, false);
			final boolean receiver = intent.getBooleanExtra(EXTRA_FROM_RECEIVER, false);
			// An explicit disconnect request takes priority over any connect extra.
			if (disconnect) {
				performDisconnect(true, true);
			} else if (connect) {
				// An explicit connect restarts the backoff from the first delay.
				mReconnectTimeout = RECONNECT_AFTER;
				// doConnect does nothing while the adapter is authenticated, so a connected
				// service drops its session before a fresh connect can take effect.
				if (mIsConnected.get()) {
					performDisconnect(true, true);
					// Only a start from the receiver while the app is in the background asks to
					// disconnect after sending. Queued behind the disconnect, so it finds the adapter logged out.
					mThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							doConnect(receiver && GalreRelApplication.isAppInBackground());
						}
					});
				} else {
					doConnect(receiver && GalreRelApplication.isAppInBackground());
				}
			}
		}
		// START_STICKY lets the system recreate a killed service and call onStartCommand with a
		// null intent, which the null check above handles.
		return Service.START_STICKY;
	}

	private void createAdapter() {
		// Enable Smack debugging when the app's debug logging is on.
		System.setProperty("smack.debugEnabled", "" + Logger.DEBUG_ENABLE);
		
		// A NullPointerException while reading the stored account is printed, and mXMPPAdapter is
		// then left unassigned.
		try {
			Account account = AccountHelper.getHelper(this).getAccount();
			// The numeric user id, turned into a string, is the login name.
			mXMPPAdapter = new XMPPAdapter(String.valueOf(account.getUser_id()), account.getPassword(), this, getServiceCallback());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the connection thread if the account is valid and not yet authenticated. When the
	 * app is in the background and should disconnect after sending, it only connects if there
	 * are pending events or messages.
	 */
	private void doConnect(boolean disconnect_after_send) {
		// The flag is not set atomically with the check, so the guard only blocks calls made after
		// mIsConnecting is already true.
		if (!mIsConnecting.get()) {
			Account account = AccountHelper.getHelper(this).getAccount();
			// A connect needs a positive stored user id and an adapter that is not yet
			// authenticated.
			if (account.getUser_id() > 0 && !mXMPPAdapter.isAuthenticated()) {
				// The connect goes ahead when the push chat screen is visible, a call is active,
				// the app is in the foreground, or no disconnect-after-send was asked. Otherwise
				// it goes ahead only if events or chat messages are pending. For example, in the
				// background with the flag true and nothing pending, nothing happens and
				// mIsConnecting stays false.
				if(ChatPushMessageActivity.IS_VISIBLE || VoipActivity_v2.IN_CALL || !GalreRelApplication.isAppInBackground() || !disconnect_after_send || (disconnect_after_send && (EventsHelper.getHelper(this).hasEventsPending() || ChatMessagesHelper.getHelper(this).hasMessagesPending()))){
					// Set before queuing, so later calls skip until the task clears the flag.
					mIsConnecting.set(true);
					// Credentials are reread from the account on each attempt and stored in the
					// shared task.
					mConnectingThread.setConnectionData(disconnect_after_send, String.valueOf(account.getUser_id()), account.getPassword());
					// Frees the wake lock only when a pending delayed disconnect was actually
					// cancelled. If the disconnect task had already started, it releases the lock
					// itself.
					if (mDisconnectFuture != null && mDisconnectFuture.cancel(false) && mWakeLock != null && mWakeLock.isHeld()) {
						mWakeLock.release();
						mWakeLock = null;
					}
					// The task runs on the executor thread, behind any task queued earlier.
					mThreadPool.execute(mConnectingThread);
				}
			}
		}
	}

	/**
	 * Disconnects from the XMPP server, either immediately or after a delay while holding a
	 * partial wake lock.
	 */
	public void performDisconnect(boolean now, boolean force) {
		// Without force, nothing happens while a connect is in progress.
		if (!mIsConnecting.get() || force) {
			// now takes effect only together with force. For example, performDisconnect(true,
			// false) and every binder disconnect() call, which passes now=false, take the delayed
			// path.
			if (now && force) {
				// remove only drops a connect task still waiting in the queue. A running connect
				// finishes before the disconnect starts.
				mThreadPool.remove(mConnectingThread);
				mThreadPool.execute(mDisconnectThread);
			} else {
				// Replaces any earlier pending delayed disconnect, so repeated calls move the
				// disconnect to 4000 ms after the latest call.
				if (mDisconnectFuture != null) {
					mDisconnectFuture.cancel(false);
				}
				mDisconnectFuture = mThreadPool.schedule(mDisconnectThread, DISCONNECT_AFTER, TimeUnit.MILLISECONDS);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A new lock is acquired only when none is held, so repeated delayed calls do not
				// stack acquisitions.
				if (mWakeLock == null || !mWakeLock.isHeld()) {
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XMPPService");
					mWakeLock.acquire();
				}
			}
		}
	}

	// used to connect to the server
	private final class ConnectionThread extends Thread {

		private boolean disconnect;
		private String user;
		private String pass;

		public ConnectionThread() {
		}

		/**
		 * Called under doConnect's guard before each submission. The values take effect on the
		 * task's next run.
		 */
		public void setConnectionData(boolean disconnect_after, String user, String pass) {
			this.disconnect = disconnect_after;
			this.user = user;
			this.pass = pass;
		}

		/**
		 * Overridden so start() runs on the caller's thread. The service only submits this object
		 * to mThreadPool, which calls run().
		 */
		@Override
		public void start() {
			run();
		}

		@Override
		public void run() {
			// Credentials are pushed into the adapter before connecting, so an account change
			// takes effect on the next attempt.
			mXMPPAdapter.setUser(user);
			mXMPPAdapter.setPass(pass);
			try {

				// Listeners are attached to the adapter's current connection before doConnect is
				// called on it.
				mMessagesManager.startListeningMessages(mXMPPAdapter.getConnection());

				mPresenceManager.startListeningPresences(mXMPPAdapter.getConnection());

				boolean connected = mXMPPAdapter.doConnect();

				// Background send-and-disconnect path. It marks the service connected and sends
				// pending events with the disconnect flag. It skips cancelling the alarm, the
				// connected broadcast and fetching offline file messages.
				if (disconnect && GalreRelApplication.isAppInBackground() && connected) {
					mIsConnected.set(true);
					mIsConnecting.set(false);
					mMessagesManager.sendEvents(disconnect);
				} else if (!connected) {
					connectionFailed("Inconsistency in Smackable.doConnect()");
				} else {
					mIsConnected.set(true);
					mReconnectTimeout = RECONNECT_AFTER;

					// A scheduled reconnect is no longer needed once connected.
					AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
					mgr.cancel(mPAlarmIntent);

					connectionEstablished();
					// mIsConnecting is cleared only after clients have been told the connection is
					// up.
					mIsConnecting.set(false);

					// Offline file transfer messages are fetched before pending events are sent.
					mMessagesManager.getOfflineFileTransferMessages();

					mMessagesManager.sendEvents(disconnect);
				}
			} catch (GalrerelXMPPException e) {
				// The flags are reset before connectionFailed, which resets them again and may
				// schedule a retry.
				mIsConnected.set(false);
				mIsConnecting.set(false);
				connectionFailed(e.toString());
				Logger.e(LOG_TAG, "GalrerelXMPPException in doConnect(): " + e.toString());
			}

		}

	}

	// used to disconnect from the server
	private final class DisconnectThread extends Thread {
		@Override
		public void start() {
			run();
		}

		@Override
		public void run() {
			// connectionClosed runs after the adapter disconnects. It marks contacts offline and
			// tells every client connected=false without scheduling a reconnect.
			mXMPPAdapter.doDisconnect();
			connectionClosed();
			// Releases the wake lock acquired by a delayed performDisconnect once the disconnect
			// has run.
			synchronized (mWakeLock) {
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}
		}
	}

	// broadcast to aidl interfaces
	private synchronized void broadcastConnectionStatus(boolean isConnected) {
		// Broadcast the new connection status to all clients that have
		// registered a service, chat or voip callback
		final int serviceCount;
		// Every broadcast method is synchronized on the service because a RemoteCallbackList
		// allows one broadcast at a time. Each beginBroadcast is paired with finishBroadcast
		// before the next one on the same list.
		serviceCount = mXMPPServiceCallbacks.beginBroadcast();
		for (int i = 0; i < serviceCount; i++) {
			try {

				mXMPPServiceCallbacks.getBroadcastItem(i).connectionStatusChanged(isConnected);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mXMPPServiceCallbacks.finishBroadcast();

		final int chatCount;
		// Chat clients also receive connection status, so a chat screen can react without a
		// service callback.
		chatCount = mChatCallbacks.beginBroadcast();

		for (int i = 0; i < chatCount; i++) {
			try {
				mChatCallbacks.getBroadcastItem(i).connectionStatusChanged(isConnected);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mChatCallbacks.finishBroadcast();

		final int voipCount;
		// VoIP clients are told last. A RemoteException from one client does not stop the rest of
		// the loop.
		voipCount = mVoipCallbacks.beginBroadcast();

		for (int i = 0; i < voipCount; i++) {
			try {

				mVoipCallbacks.getBroadcastItem(i).connectionStatusChanged(isConnected);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mVoipCallbacks.finishBroadcast();

	}

	// broadcast to aidl interfaces
	private synchronized void broadcastComposingNotification(boolean cancelled) {

		// Only the cancelled flag reaches chat clients. The sender passed to composingNotification
		// in the service callback is not forwarded.
		final int count;
		count = mChatCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mChatCallbacks.getBroadcastItem(i).composingNotification(cancelled);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());

			}
		}

		mChatCallbacks.finishBroadcast();

	}

	// broadcast to aidl interfaces
	private synchronized void broadcastPrivateMessageNotification(String fromUser) {

		final int count;
		// Forwards the sender of a private message to every registered chat callback.
		count = mChatCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mChatCallbacks.getBroadcastItem(i).privateMessage(fromUser);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mChatCallbacks.finishBroadcast();

	}

	// broadcast to aidl interfaces
	private synchronized void broadcastMessageNotification(String fromUser, boolean isGroupchat) {

		final int count;
		// Forwards the sender and the group-chat flag to every chat callback.
		count = mChatCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mChatCallbacks.getBroadcastItem(i).message(fromUser, isGroupchat);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mChatCallbacks.finishBroadcast();

	}

	private synchronized void broadcastUserConnected(String from, boolean is) {
		final int count;
		// Reports a contact's presence change to chat callbacks.
		count = mChatCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mChatCallbacks.getBroadcastItem(i).userConnected(from, is);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mChatCallbacks.finishBroadcast();

	}

	// broadcast to aidl interfaces
	private synchronized void broadcastWebRTCMessage(String fromUser, String base64, String ID) {

		final int count;
		// Only the payload and the ID reach VoIP clients. fromUser is not passed on.
		count = mVoipCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mVoipCallbacks.getBroadcastItem(i).webrtcMessage(base64, ID);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mVoipCallbacks.finishBroadcast();

	}

	// broadcast to aidl interfaces
	private synchronized void broadcastAckMessage(String xmllibid) {

		final int count;
		// Forwards the acknowledged message ID to VoIP callbacks.
		count = mVoipCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mVoipCallbacks.getBroadcastItem(i).ackMessage(xmllibid);

			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				Logger.e(LOG_TAG, "caught RemoteException: " + e.getMessage());
			}
		}

		mVoipCallbacks.finishBroadcast();

	}

	// called on connection error
	private void connectionFailed(String reason) {
		Logger.d(LOG_TAG, "connectionFailed: " + reason);

		// The reason is kept for getConnectionStateString until a connect succeeds or the branches
		// below clear it.
		mLastConnectionError = reason;

		mIsConnecting.set(false);
		mIsConnected.set(false);

		// Contacts and typing flags are reset in the providers before clients are notified.
		setStatusOffline();

		broadcastConnectionStatus(false);

		// In this branch no retry is scheduled and the recorded error is dropped.
		if (!ConnectionDeviceUtils.getInstance().isConnected() && mReconnectTimeout > RECONNECT_MAXIMUM) {
			mReconnectInfo = "";
			mLastConnectionError = null;
		} else {
			// A retry is scheduled only while the app is in the foreground. In the background the
			// error is cleared, so getConnectionStateString returns null.
			if (!GalreRelApplication.isAppInBackground()) {
				// The message shows the delay before doubling. For example, the first failure
				// shows " RECONNECT IN 2 seconds.".
				mReconnectInfo = " RECONNECT IN " + (mReconnectTimeout / 1000) + " seconds.";
				Logger.d(LOG_TAG, "Connection Failed: registering reconnect in " + (mReconnectTimeout / 1000) + "s");

				AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

				// RTC_WAKEUP wakes the device when the delay expires, and the broadcast reaches
				// ReconnectAlarmReceiver.
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mReconnectTimeout, mPAlarmIntent);

				// Worked sequence of delays: 2000, 4000, 8000, 16000, then 32000 capped to 20000.
				// Every later failure waits 20 seconds.
				mReconnectTimeout = mReconnectTimeout * 2;
				if (mReconnectTimeout > RECONNECT_MAXIMUM) {
					mReconnectTimeout = RECONNECT_MAXIMUM;
				}				
			} else {
				mReconnectInfo = "";
				mLastConnectionError = null;
			}
		}
		
		try {
			// A cleared error is written as the text "null" by string concatenation.
			LogWriter.Log(LOG_TAG, "-- CONNECTION ERROR -- \n\n" + mLastConnectionError + "\n\n" + mReconnectInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// called on connection close
	private void connectionClosed() {

		// Mirrors connectionFailed but records no error and schedules no reconnect.
		mIsConnecting.set(false);
		mIsConnected.set(false);

		setStatusOffline();
		broadcastConnectionStatus(false);
	}

	private void setStatusOffline() {
		ContentValues values = new ContentValues();
		values.put("online_status", 0);
		// A null selection updates every contact row, setting all of them offline.
		getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, null, null);

		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put("typing", 0);
		// A null selection clears the typing flag on every chat row.
		getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, null, null);
	}

	// called on connection open
	private void connectionEstablished() {

		// Clearing the error makes getConnectionStateString return null while connected.
		mLastConnectionError = null;
		mReconnectTimeout = RECONNECT_AFTER;
		broadcastConnectionStatus(true);
		try {
			LogWriter.Log(LOG_TAG, "----------------------------\n-- CONNECTION ESTABLISHED --\n----------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created lazily on the first call, which happens in onCreate. The adapter and all managers
	 * then hold the same instance.
	 */
	private XMPPServiceCallback getServiceCallback() {
		if (mServiceCallback == null) {
			mServiceCallback = new XMPPServiceCallback() {

				@Override
				public void disconnectOnError() {
					// An error reported by the adapter takes the same path as a failed connect,
					// including the backoff reconnect.
					connectionFailed("Connection closed");
				}

				@Override
				public boolean isBoundTo(String jabberID) {
					// Reports true for any ID.
					return true;
				}

				// Roster changes are ignored here.
				@Override
				public void rosterChanged() {
				}

				@Override
				public void message(String fromUser, boolean isGroupchat) {
					broadcastMessageNotification(fromUser, isGroupchat);

				}

				@Override
				public void composingNotification(String fromUser, boolean cancelled) {
					broadcastComposingNotification(cancelled);
				}

				@Override
				public void privateMessage(String fromUser) {
					broadcastPrivateMessageNotification(fromUser);
				}

				@Override
				public void resendFile(String xmppID) {
					// File events from the message layer are delegated to HttpFileTransferManager,
					// which also holds the chat stub.
					mFileTransferManager.resendFile(xmppID);
				}

				@Override
				public void deleteFileFromServer(String from, String fileName, String xmlLibID) {
					mFileTransferManager.deleteFileFromServer(from, fileName, xmlLibID);
				}

				@Override
				public void autoDownloadFile(String xmlLibID, boolean version2) {
					mFileTransferManager.receiveFile(xmlLibID, version2);
				}

				@Override
				public void webRTCMessage(String from, String base64, String ID) {
					broadcastWebRTCMessage(from, base64, ID);

				}

				@Override
				public void ackMessage(String xmllibid) {
					broadcastAckMessage(xmllibid);
				}

				@Override
				public void userConnected(String from, boolean is) {
					broadcastUserConnected(from, is);
				}

			};
		}
		return mServiceCallback;

	}

	private void createServiceChatStub() {
		// Binder methods run on Binder threads, not on mThreadPool. They call the managers
		// directly and do not wait for a connection.
		mXMPPChatStub = new IXMPPChat.Stub() {

			@Override
			public void sendMessage(String user, String text, int ttl, boolean isPrivate) throws RemoteException {
				mMessagesManager.sendMessage(user, text, ttl, isPrivate);
			}

			@Override
			public void sendComposingMessage(String toUser) throws RemoteException {
				mMessagesManager.sendComposingNotification(toUser);
			}

			@Override
			public boolean isAuthenticated() throws RemoteException {
				return mXMPPAdapter.isAuthenticated();
			}

			@Override
			public void addAutodestroyMessage(String jid, String xmlID, int ttl, boolean isFile) throws RemoteException {
				mMessagesManager.addAutoDestroyMessage(jid, xmlID, ttl, isFile);
			}

			@Override
			public void sendDeletedNotification(String jid, String xmlId) throws RemoteException {
				mMessagesManager.sendDeletedNotification(jid, xmlId);
			}

			@Override
			public void sendCancelComposingMessage(String toUser) throws RemoteException {
				mMessagesManager.sendCancelledNotification(toUser);
			}

			@Override
			public void resendMessage(String jid, String xmlID, String text, int ttl, boolean isprivate) throws RemoteException {
				mMessagesManager.resendMessage(jid, xmlID, text, ttl, isprivate);

			}

			@Override
			public void sendNudgeMessage(String jid, boolean isprivate) throws RemoteException {
				mMessagesManager.sendNudgeMessage(jid, isprivate);
			}

			@Override
			public void sendLocationMessage(String jid, String coords, String imagePath, int ttl, boolean isprivate) throws RemoteException {
				mMessagesManager.sendLocationMessage(jid, coords, imagePath, ttl, isprivate);
			}

			@Override
			public void sendFile(String jid, String filePath, int timeToLive, boolean isprivate, String textWithLinks) throws RemoteException {
				mFileTransferManager.sendFile(jid, filePath, timeToLive, isprivate, textWithLinks);
			}

			@Override
			public void resendFile(String xmlId) throws RemoteException {
				mFileTransferManager.resendFile(xmlId);
			}

			@Override
			public void receiveFile(String xmlId) throws RemoteException {
				mFileTransferManager.receiveFile(xmlId, true);
			}

			@Override
			public void cancelFileTransference(String sid) throws RemoteException {
				mFileTransferManager.cancelFileTransference(sid);
			}

			@Override
			public void setActiveJID(String jid, boolean isPrivateMode, boolean isRoom) throws RemoteException {
				mMessagesManager.setActiveJID(jid, isPrivateMode, isRoom);
				mFileTransferManager.setActiveJid(jid, isPrivateMode);
			}

			@Override
			public void sendReceiptNotification(String jid, String xmlId) throws RemoteException {
				// An XMPPException from the receipt is swallowed, so the caller sees no error.
				try {
					mMessagesManager.sendDisplayedNotification(jid, xmlId);
				} catch (XMPPException e) {
				}
			}

			@Override
			public void sendAllReceiptNotifications(String jid) throws RemoteException {
				mMessagesManager.sendAllDisplayedNotifications(jid, false, true);
			}

			@Override
			public void registerChatCallback(IXMPPChatCallback cb) throws RemoteException {
				// A null callback is ignored.
				if (cb != null)
					mChatCallbacks.register(cb);
				// Registering a chat callback frees a held wake lock, but a pending delayed
				// disconnect stays scheduled.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}

			@Override
			public void unregisterChatCallback(IXMPPChatCallback cb) throws RemoteException {
				if (cb != null)
					mChatCallbacks.unregister(cb);
			}

			@Override
			public void sendVideoFile(String jid, String filePath, int timeToLive, boolean isprivate, boolean trimmed, boolean compressed) throws RemoteException {
				// The single recipient is wrapped in a list because sendVideoFile takes many
				// recipients.
				List<String> users = new ArrayList<String>();
				users.add(jid);
				mFileTransferManager.sendVideoFile(users, filePath, timeToLive, isprivate, trimmed, compressed);
			}

		};
	}

	private void createServiceStub() {
		mXMPPServiceStub = new IXMPPService.Stub() {
			public void registerRosterCallback(IXMPPServiceCallback cb) throws RemoteException {
				if (cb != null)
					mXMPPServiceCallbacks.register(cb);
			}

			public void unregisterRosterCallback(IXMPPServiceCallback cb) throws RemoteException {
				if (cb != null)
					mXMPPServiceCallbacks.unregister(cb);
			}

			// Example: an authenticated adapter gives AUTHENTICATED even while mIsConnecting is
			// true. Otherwise CONNECTING is reported, or OFFLINE when neither holds.
			public int getConnectionState() throws RemoteException {
				return mXMPPAdapter.isAuthenticated() ? AUTHENTICATED : mIsConnecting.get() ? CONNECTING : OFFLINE;
			}

			@Override
			public String getConnectionStateString() throws RemoteException {
				// Returns null when no error is recorded. Otherwise it returns the error followed
				// by any reconnect info, for example "Connection closed RECONNECT IN 2 seconds.".
				return (mLastConnectionError != null ? mLastConnectionError + mReconnectInfo : null);
			}

			@Override
			public void disconnect(boolean forceDisconnect) throws RemoteException {
				// Always takes the delayed path. forceDisconnect only decides whether the
				// disconnect is scheduled even while a connect is running.
				performDisconnect(false, forceDisconnect);
			}

			@Override
			public void connect(boolean disconnectAfterSend) throws RemoteException {
				// The wake lock is released before connecting. doConnect may also cancel a pending
				// delayed disconnect.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
				doConnect(disconnectAfterSend);
			}

			@Override
			public void setMyStatus(String status) throws RemoteException {
				// Status changes are dropped silently when not authenticated.
				if (mXMPPAdapter.isAuthenticated()) {
					try {
						mXMPPAdapter.setStatus(status);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void broadcastMessage(List<String> jids, String text, boolean isprivate) throws RemoteException {
				// Sends one message per recipient with ttl 0 and the same privacy flag.
				Iterator<String> iterador = jids.iterator();
				while (iterador.hasNext()) {
					String jid = iterador.next();
					mMessagesManager.sendMessage(jid, text, 0, isprivate);
				}

			}

			@Override
			public void broadcastFile(List<String> jids, String filePath, int timeToLive, String textWithLinks) throws RemoteException {
				Iterator<String> iterador = jids.iterator();
				while (iterador.hasNext()) {
					String jid = iterador.next();
					// Files are broadcast as non-private.
					mFileTransferManager.sendFile(jid, filePath, timeToLive, false, textWithLinks);
				}
			}

			@Override
			public void sendPushMessageReply(String jid, String message, boolean isPrivate, boolean isGroupChat) throws RemoteException {
				mMessagesManager.sendPushMessageReply(jid, message, isPrivate, isGroupChat);
				// Receipts for the chat are sent only when receipts are enabled in the chat
				// preferences.
				if (Settings.getChatPrefs().isReceiptEnabled()) {
					mMessagesManager.sendAllDisplayedNotifications(jid, isPrivate, false);
				}

			}

			@Override
			public void broadcastMap(List<String> jids, String coords, String imagePath) throws RemoteException {
				Iterator<String> iterador = jids.iterator();
				while (iterador.hasNext()) {
					String jid = iterador.next();
					// Location broadcasts use ttl 0 and are never private.
					mMessagesManager.sendLocationMessage(jid, coords, imagePath, 0, false);
				}

			}

			@Override
			public void setConnectionMode() throws RemoteException {
				if (mXMPPAdapter.isAuthenticated()) {
					mXMPPAdapter.setConnectionMode();
				}
				
			}

			@Override
			public void broadcastVideoFile(List<String> jids, String filePath, int timeToLive, boolean compressed) throws RemoteException {
				// Passes isprivate false and trimmed true for every recipient.
				mFileTransferManager.sendVideoFile(jids, filePath, timeToLive, false, true, compressed);
			}
		};
	}

	private void createRosterStub() {

		// Each method returns SubscriptionManager's boolean result unchanged.
		mXMPPRosterStub = new IXMPPRoster.Stub() {

			@Override
			public boolean unsubscribe(String jid) throws RemoteException {
				return mSubscriptionManager.unsubscribe(jid);
			}

			@Override
			public boolean subscribe(String jid, String displayName) throws RemoteException {
				return mSubscriptionManager.subscribe(jid, displayName);
			}

			@Override
			public boolean blockContact(String jid, boolean block) throws RemoteException {
				return mSubscriptionManager.block(jid, block);
			}

			@Override
			public boolean accept(String jid, String nick) throws RemoteException {
				return mSubscriptionManager.accept(jid, nick);
			}

			@Override
			public boolean createGroupChat(String groupid, String users, String subject, int count) throws RemoteException {
				return mSubscriptionManager.createGroupChat(groupid, users, subject, count);
			}

			@Override
			public boolean deleteGroupChat(String jid) throws RemoteException {
				return mSubscriptionManager.deleteGroupChat(jid);
			}

			@Override
			public boolean leaveGroup(String jid, String user) throws RemoteException {
				return mSubscriptionManager.leaveGroup(jid, user);
			}

			@Override
			public boolean kickUsersFromGroup(String jid, String users) throws RemoteException {
				return mSubscriptionManager.kickUsersFromGroup(jid, users);
			}

			@Override
			public boolean addUsersToGroup(String jid, String users) throws RemoteException {
				return mSubscriptionManager.addUsersToGroup(jid, users);
			}
			
		};
	}

	private void createVoipStub() {
		mXMPPVoipStub = new IXMPPVoip.Stub() {

			@Override
			public String sendWebRTCMessage(String to, String base64) throws RemoteException {
				// Returns null when the adapter is not authenticated or the send throws
				// XMPPException.
				String xmllibID = null;
				if (mXMPPAdapter.isAuthenticated()) {
					try {
						xmllibID = mMessagesManager.sendWebRTCMessage(to, base64);
					} catch (XMPPException e) {

					}
				}
				return xmllibID;
			}

			@Override
			public void sendWebRTCCleanMessage(String jid) throws RemoteException {
				if (mXMPPAdapter.isAuthenticated()) {
					try {
						mMessagesManager.sendWebRTCCleanMessage(jid);
					} catch (XMPPException e) {

					}
				}
			}

			@Override
			public void unregisterVoipCallback(IVOIPCallback cb) throws RemoteException {
				// Leaving a call while the app is in the background drops the connection at once.
				mVoipCallbacks.unregister(cb);
				if (GalreRelApplication.isAppInBackground()) {
					performDisconnect(true, true);
				}
			}

			@Override
			public void registerVoipCallback(IVOIPCallback cb) throws RemoteException {
				// Entering a call in the background opens a full connection and frees any held
				// wake lock.
				mVoipCallbacks.register(cb);
				if (GalreRelApplication.isAppInBackground()) {
					doConnect(false);
				}
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}

			@Override
			public String sendMultipleWebRTCMessage(String to, String body) throws RemoteException {
				// Returns null unless authenticated and the send succeeds.
				String result = null;
				if (mXMPPAdapter.isAuthenticated()) {
					try {
						result = mMessagesManager.sendMultipleWebRTCMessage(to, body);
					} catch (XMPPException e) {

					}
				}
				return result;
			}

		};
	}

	private void createBroadcastStub() {
		mXmppBroadcastStub = new IXMPPBroadcast.Stub() {

			@Override
			public boolean isXmppConnected() throws RemoteException {
				// Reports the service flag, not adapter authentication. The flag is also true
				// after a background send-and-disconnect connect.
				return mIsConnected.get();
			}

			@Override
			public void unregisterBroadcastCallback(IXMPPBroadcastCallback cb) throws RemoteException {
				// The argument is ignored. The single slot is cleared, but the reference already
				// handed to MessagesManager is not changed here.
				mBroadcastCallback = null;
			}

			@Override
			public String sendBroadcastMessageSequentially(String jids, String body) throws RemoteException {
				return mMessagesManager.sendBroadcastMessageSequentially(jids, body);
			}

			@Override
			public void sendChatMessage(String jid, String body) throws RemoteException {
				mMessagesManager.sendBroadcastTextMessage(jid, body);

			}

			@Override
			public void registerBroadcastCallback(IXMPPBroadcastCallback cb) throws RemoteException {
				// The callback is stored and passed to MessagesManager, which uses it for
				// sequential broadcast sends.
				mBroadcastCallback = cb;
				mMessagesManager.registerBroadcastCallback(mBroadcastCallback);

			}
		};
	}

	/**
	 * Runs when the reconnect alarm fires. It starts a full connect (disconnect-after-send false)
	 * only when neither connecting nor connected.
	 */
	private class ReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (!mIsConnecting.get() && !mIsConnected.get()) {
				doConnect(false);
			} else {
				Logger.e(LOG_TAG, "Reconnect attempt, but connecting or connected...");
			}
		}
	}

}
