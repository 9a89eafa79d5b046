package com.galrerel.geeveeapp.ui.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.addlive.platform.ADL;
import com.addlive.service.ConnectionDescriptor;
import com.addlive.service.MediaType;
import com.addlive.service.UIThreadResponder;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.services.RunningCallService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IVOIPCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPVoip;
import com.galrerel.geeveeapp.ui.voip.views.AudioCallView;
import com.galrerel.geeveeapp.ui.voip.views.BlackView;
import com.galrerel.geeveeapp.ui.voip.views.HoldCallView;
import com.galrerel.geeveeapp.ui.voip.views.IncomingCallView;
import com.galrerel.geeveeapp.ui.voip.views.OutgoingCallView;
import com.galrerel.geeveeapp.ui.voip.views.VideoCallView;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.VoipUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of every VoIP call, audio or video, one-to-one or conference (up to ten people). The
 * call is set up with the JSON messages of VoipUtils, sent through XMPPService's voip binder and
 * received through an IVOIPCallback; the media go through the AddLive scope named by the call's
 * roomId. A callee who joins the scope announces it with "query"; whoever did not yet count it as
 * connected answers with a "query" of its own, so every participant learns who is in the call.
 *
 * The participants are kept in mUsers, the own user under the key -1 and every other one under its
 * user id, which is how the views in ui.voip.views read the map.
 */
public class VoipActivity_v2 extends Activity {

	private static final String LOG_TAG = VoipActivity_v2.class.getSimpleName();

	/**
	 * True while a call is running or ringing; a new "calling" then gets a busy answer instead of a
	 * screen.
	 */
	public static boolean IN_CALL = false;

	public enum Mode {
		INCOMING_CALL, OUTGOING_CALL, IN_CALL
	}

	public enum CallType {
		audio, video
	}

	public enum UserStatus {
		calling, connected, hold, disconnected
	}

	public enum UserStreamStatus {
		none, audio_published, video_published
	}

	public static class User {
		public String videoSinkId;
		public boolean invitedByMe;
		public long userid;
		public String name;
		public String imageuri;
		public UserStatus status = UserStatus.calling;
		public UserStreamStatus stream = UserStreamStatus.none;

		/**
		 * The empty user: nobody has the user id 0.
		 */
		public User() {
			this("", false, 0, "", null);
		}

		public User(String videoSinkId, boolean invitedByMe, long userid, String name, String imageuri) {
			this.videoSinkId = videoSinkId;
			this.invitedByMe = invitedByMe;
			this.userid = userid;
			this.name = name;
			this.imageuri = imageuri;
		}

		public User(User u) {
			this(u.videoSinkId, u.invitedByMe, u.userid, u.name, u.imageuri);
			status = u.status;
			stream = u.stream;
		}

		public boolean isEmpty() {
			return userid == 0;
		}

		/**
		 * A participant is one user id, whatever its state, so the adapters find the stored entry
		 * of an updated copy.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof User && ((User) o).userid == userid;
		}

		@Override
		public int hashCode() {
			return (int) (userid ^ (userid >>> 32));
		}
	}

	private static final long MY_KEY = -1L;
	private static final long NO_ANSWER_TIMEOUT = 60000;
	private static final int REQUEST_ADD_CONTACTS = 1;
	private static final String ACTION_VOIP = "com.galrerel.geeveeapp.XMPPSERVICE.VOIP";
	private static final String XMPP_SERVICE = "com.galrerel.geeveeapp.services.XMPPService";
	// Sent by RunningCallService when the call is hung up while a phone call holds the line.
	private static final String ACTION_KILL = "com.galrerel.geeveeapp.action.kill";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();

	private Mode mMode;
	private CallType mCallType;
	private String mScopeId;
	private String mMyVoip;
	private String mOwnerId;
	private Call mCall;
	private long mEstablishedAt;

	private boolean mCallActive = false;
	private boolean mStarted = false;
	private boolean mAdlReady = false;
	private boolean mAnswering = false;
	private boolean mAnswerWithVideo = false;
	private boolean mCallingSent = false;
	private boolean mConnectedToScope = false;
	private boolean mEstablished = false;
	private boolean mOnHold = false;
	private boolean mAudioPublished = true;
	private boolean mXmppConnected = true;
	private boolean mPickingContacts = false;
	private boolean mBound = false;
	private boolean mKillRegistered = false;

	private IXMPPVoip mVoip;

	private FrameLayout mContainer;
	private OutgoingCallView mOutgoingView;
	private AudioCallView mAudioView;
	private VideoCallView mVideoView;

	private SoundPool mRingPool;
	private int mRingStream = 0;
	private ToneGenerator mRingback;
	private PowerManager.WakeLock mProximityLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		mContainer = new FrameLayout(this);
		setContentView(mContainer);
		Sounds.getInstanceFor(this);

		Intent intent = getIntent();
		mMode = (Mode) intent.getSerializableExtra("mode");
		// A running call is brought back by its notification into the instance that holds it;
		// without one there is no call to show.
		if (mMode == null || mMode == Mode.IN_CALL) {
			finish();
			return;
		}

		Account account = AccountHelper.getHelper(this).getAccount();
		mMyVoip = String.valueOf(account.getUser_id());
		ContactProfile myProfile = ContactsProfileHelper.getHelper(this).getProfile(account.getUser_id());
		User me = new User("", false, account.getUser_id(),
				myProfile != null && myProfile.getDisplayName() != null ? myProfile.getDisplayName() : account.getGalrerel_id(),
				myProfile != null ? myProfile.getMediumPhotoUri() : null);
		me.status = UserStatus.connected;
		mUsers.put(MY_KEY, me);

		boolean read = mMode == Mode.INCOMING_CALL ? readIncomingCall(intent.getStringExtra("body"))
				: readOutgoingCall(intent.getStringExtra("voip_number"), (CallType) intent.getSerializableExtra("call_type"));
		if (!read) {
			finish();
			return;
		}

		IN_CALL = true;
		mCallActive = true;
		addCallToLog(intent.getStringExtra("xmlid"));

		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mKillReceiver, new IntentFilter(ACTION_KILL), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mKillReceiver, new IntentFilter(ACTION_KILL));
		}
		mKillRegistered = true;

		if (mMode == Mode.INCOMING_CALL) {
			IncomingCallView v = new IncomingCallView(this);
			v.configure(mCallType == CallType.video ? IncomingCallView.Mode.VIDEO_CALL : IncomingCallView.Mode.AUDIO_CALL, this, mUsers);
			showView(v);
			startRinging();
			mHandler.postDelayed(mMissedCallTimeout, NO_ANSWER_TIMEOUT);
		} else {
			showOutgoingView();
		}

		Intent service = new Intent(ACTION_VOIP);
		service.setClassName(getPackageName(), XMPP_SERVICE);
		mBound = bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Logger.e(LOG_TAG, "XMPP service not bound");
			onCallFailed();
			return;
		}

		ADL.initialize(this, new UIThreadResponder<Void>(this) {
			@Override
			protected void handleResult(Void result) {
				mAdlReady = true;
				onReady();
			}

			@Override
			protected void handleError(int errCode, String errMessage) {
				Logger.e(LOG_TAG, "AddLive not initialized: " + errMessage);
				onCallFailed();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPickingContacts = false;
		// Back on screen: the ongoing-call notification goes away.
		stopService(new Intent(this, RunningCallService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null)
			mVideoView.onResume();
	}

	@Override
	protected void onPause() {
		if (mVideoView != null)
			mVideoView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mCallActive && !isFinishing() && !mPickingContacts) {
			VoipUtils.putCallInBackground(this, mOnHold ? RunningCallService.ServiceAction.hold
					: RunningCallService.ServiceAction.background, mCall.getDisplayText());
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving the screen does not end the call; the notification brings it back.
		if (mCallActive)
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (mCallActive) {
			boolean ringing = mMode == Mode.INCOMING_CALL && !mAnswering;
			send(activeRemoteIds(), ringing ? VoipUtils.getJsonStringToDeclineCall(mScopeId, mMyVoip)
					: VoipUtils.getJsonStringToHangupCall(mScopeId, mMyVoip));
			endCall(mEstablished ? CallTable.CallStatus.FINISHED : CallTable.CallStatus.NOT_CONNECTED);
		}
		if (mVoip != null) {
			try {
				mVoip.unregisterVoipCallback(mVoipCallback);
			} catch (RemoteException e) {
				Logger.e(LOG_TAG, "unregisterVoipCallback: " + e.getMessage());
			}
			mVoip = null;
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		if (mKillRegistered) {
			unregisterReceiver(mKillReceiver);
			mKillRegistered = false;
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPickingContacts = false;
		if (requestCode == REQUEST_ADD_CONTACTS && resultCode == RESULT_OK && data != null) {
			addUsersToCall(data.getStringExtra("users"));
		}
	}

	// ---------------------------------------------------------------- setting the call up

	/**
	 * The "calling" message: the room, the call type, the caller and owner, and the participants
	 * ({userid, name}, the callee itself among them). The caller is already in the room.
	 */
	private boolean readIncomingCall(String body) {
		try {
			JSONObject o = new JSONObject(body);
			mScopeId = o.getString("roomId");
			mCallType = "video".equals(o.optString("callType")) ? CallType.video : CallType.audio;
			long callerId = o.getLong("callerId");
			mOwnerId = o.optString("ownerId", String.valueOf(callerId));

			Map<Long, User> users = o.has("users") ? VoipUtils.getUsers(mMyVoip, o) : new LinkedHashMap<Long, User>();
			if (!users.containsKey(callerId))
				users.put(callerId, userFromContacts(callerId));
			for (User u : users.values()) {
				ContactProfile p = ContactsProfileHelper.getHelper(this).getProfile(u.userid);
				if (p != null)
					u.imageuri = p.getMediumPhotoUri();
				mUsers.put(u.userid, u);
			}
			users.get(callerId).status = UserStatus.connected;
			users.get(callerId).stream = UserStreamStatus.audio_published;
			return true;
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Wrong call message: " + body);
			return false;
		}
	}

	/**
	 * voip_number holds the user ids to call, comma separated.
	 */
	private boolean readOutgoingCall(String voips, CallType callType) {
		mCallType = callType != null ? callType : CallType.audio;
		mScopeId = mMyVoip + "_" + System.currentTimeMillis();
		mOwnerId = mMyVoip;
		if (voips != null) {
			for (String s : voips.split(",")) {
				s = s.trim();
				if (s.length() == 0 || s.equals(mMyVoip))
					continue;
				try {
					User u = userFromContacts(Long.parseLong(s));
					u.invitedByMe = true;
					mUsers.put(u.userid, u);
				} catch (NumberFormatException e) {
					Logger.e(LOG_TAG, "Wrong voip number: " + s);
				}
			}
		}
		return mUsers.size() > 1;
	}

	private User userFromContacts(long userid) {
		Contact c = ContactsHelper.getHelper(this).getFullContactByUserId(String.valueOf(userid));
		ContactProfile p = c != null ? c.getProfile() : null;
		String name = p != null && p.getDisplayName() != null ? p.getDisplayName() : String.valueOf(userid);
		return new User("", false, userid, name, p != null ? p.getMediumPhotoUri() : null);
	}

	/**
	 * Runs once both the voip binder and AddLive are there.
	 */
	private void onReady() {
		if (mStarted || !mAdlReady || mVoip == null || !mCallActive)
			return;
		mStarted = true;
		if (mMode == Mode.OUTGOING_CALL) {
			if (mCallType == CallType.video)
				showVideoView(true, true, true);
			else
				onConnect(true, false, false);
		} else if (mAnswering) {
			answer(mAnswerWithVideo);
		}
	}

	private void showOutgoingView() {
		if (mCallType == CallType.video) {
			// The video view needs AddLive: black until onReady.
			showView(new BlackView(this));
		} else {
			OutgoingCallView v = new OutgoingCallView(this);
			v.configure(this, mUsers);
			showView(v);
			mOutgoingView = v;
		}
	}

	/**
	 * Joins the call's AddLive scope. The caller then sends "calling"; a callee announces itself.
	 */
	public void onConnect(boolean publishAudio, final boolean publishVideo, final boolean answering) {
		if (!mCallActive || mConnectedToScope)
			return;
		final String scope = mScopeId;
		mAudioPublished = publishAudio;
		ConnectionDescriptor descriptor = new ConnectionDescriptor();
		descriptor.setScopeId(scope);
		descriptor.setAutopublishAudio(publishAudio);
		descriptor.setAutopublishVideo(publishVideo);

		ADL.getService().connect(new UIThreadResponder<Void>(this) {
			@Override
			protected void handleResult(Void result) {
				if (!mCallActive || !scope.equals(mScopeId)) {
					ADL.getService().disconnect(ADL.<Void>r(), scope);
					return;
				}
				mConnectedToScope = true;
				me().stream = publishVideo ? UserStreamStatus.video_published
						: mAudioPublished ? UserStreamStatus.audio_published : UserStreamStatus.none;
				if (answering)
					onCallAnswered();
				else
					sendCallingMessage();
			}

			@Override
			protected void handleError(int errCode, String errMessage) {
				Logger.e(LOG_TAG, "Connect to " + scope + " failed: " + errMessage);
				onCallFailed();
			}
		}, descriptor);
	}

	/**
	 * A video callee joins once its preview is up.
	 */
	public void onConnectForVideo(boolean publishVideo) {
		onConnect(true, publishVideo, true);
	}

	private void sendCallingMessage() {
		JSONArray users = usersToJson();
		String body = mCallType == CallType.video ? VoipUtils.getJsonStringToMakeVideoCall(mScopeId, mMyVoip, users)
				: VoipUtils.getJsonStringToMakeAudioCall(mScopeId, mMyVoip, users);
		if (send(activeRemoteIds(), body) == null) {
			onCallFailed();
			return;
		}
		mCallingSent = true;
		updateCallLog(CallTable.CallStatus.CALLING, false);
		if (mOutgoingView != null)
			mOutgoingView.onConnected();
		else if (mVideoView != null)
			mVideoView.onConnected();
		startRingback();
		mHandler.postDelayed(mNoAnswerTimeout, NO_ANSWER_TIMEOUT);
	}

	// ---------------------------------------------------------------- answering

	/**
	 * The callee answers, with its camera on or not.
	 */
	public void startCall(boolean video) {
		if (!mCallActive || mMode != Mode.INCOMING_CALL || mAnswering)
			return;
		mAnswering = true;
		mAnswerWithVideo = video;
		stopRinging();
		mHandler.removeCallbacks(mMissedCallTimeout);
		if (mStarted)
			answer(video);
		else
			onReady();
	}

	private void answer(boolean video) {
		if (mCallType == CallType.video) {
			// The video view joins the scope itself once its surface is ready.
			showVideoView(false, video, true);
		} else {
			AudioCallView v = new AudioCallView(this);
			v.configure(false, this, mUsers, mScopeId);
			showView(v);
			mAudioView = v;
			onConnect(true, false, true);
		}
	}

	public void declineCall() {
		if (!mCallActive)
			return;
		send(activeRemoteIds(), VoipUtils.getJsonStringToDeclineCall(mScopeId, mMyVoip));
		endCall(CallTable.CallStatus.NOT_CONNECTED);
		finish();
	}

	private void onCallAnswered() {
		sendQuery(activeRemoteIds());
		onCallEstablished();
	}

	private void onCallEstablished() {
		if (mEstablished)
			return;
		mEstablished = true;
		mMode = Mode.IN_CALL;
		stopRingback();
		mHandler.removeCallbacks(mNoAnswerTimeout);
		mEstablishedAt = System.currentTimeMillis();
		updateCallLog(CallTable.CallStatus.ESTABLISHED, false);

		if (mCallType == CallType.video) {
			if (mVideoView == null)
				showVideoView(false, true, false);
			mVideoView.onCallEstablished();
			if (!TextUtils.isEmpty(me().videoSinkId) && mVideoView.isVideoEnabled()) {
				publishVideo(true);
				mVideoView.resizeLocalSurfaceMin();
			}
		} else {
			if (mAudioView == null) {
				AudioCallView v = new AudioCallView(this);
				v.configure(false, this, mUsers, mScopeId);
				showView(v);
				mAudioView = v;
			}
			mAudioView.onCallEstablished();
			acquireProximityLock();
		}
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
		mHandler.post(mTimerTick);
		mHandler.postDelayed(mUnansweredInvites, NO_ANSWER_TIMEOUT);
	}

	// ---------------------------------------------------------------- signalling in

	private final IVOIPCallback.Stub mVoipCallback = new IVOIPCallback.Stub() {
		@Override
		public void connectionStatusChanged(final boolean isConnected) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onConnectionStatusChanged(isConnected);
				}
			});
		}

		@Override
		public void webrtcMessage(final String body, String ID) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onSignallingMessage(body);
				}
			});
		}

		@Override
		public void ackMessage(String xmllibid) throws RemoteException {
			Logger.d(LOG_TAG, "Ack " + xmllibid);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mVoip = IXMPPVoip.Stub.asInterface(service);
			try {
				mVoip.registerVoipCallback(mVoipCallback);
			} catch (RemoteException e) {
				Logger.e(LOG_TAG, "registerVoipCallback: " + e.getMessage());
			}
			onReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mVoip = null;
		}
	};

	private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mCallActive)
				return;
			send(activeRemoteIds(), mMode == Mode.INCOMING_CALL && !mAnswering
					? VoipUtils.getJsonStringToDeclineCall(mScopeId, mMyVoip)
					: VoipUtils.getJsonStringToHangupCall(mScopeId, mMyVoip));
			onNoRemoteUsersLeft();
		}
	};

	private void onSignallingMessage(String body) {
		if (!mCallActive || body == null)
			return;
		JSONObject o;
		try {
			o = new JSONObject(body);
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Wrong signalling message: " + body);
			return;
		}
		String event = o.optString("event");
		if ("calling".equals(event)) {
			onRemoteCalling(o);
		} else if ("query".equals(event)) {
			onRemoteQuery(o.optLong("userId"));
		} else if ("update".equals(event)) {
			onRemoteUpdate(o.optJSONArray("users"));
		} else if (mScopeId.equals(o.optString("roomId"))) {
			long userid = o.optLong("userId");
			if ("kick".equals(event) && userid == me().userid) {
				onKicked();
				return;
			}
			User u = mUsers.get(userid);
			if (u == null || userid == me().userid)
				return;
			if ("hang_up".equals(event) || "decline".equals(event) || "kick".equals(event))
				onRemoteLeft(u);
			else if ("busy".equals(event))
				onRemoteBusy(u);
			else if ("hold".equals(event))
				onRemoteHold(u);
		}
	}

	/**
	 * Somebody calls while this call runs: another room gets a busy answer.
	 */
	private void onRemoteCalling(JSONObject o) {
		String roomId = o.optString("roomId");
		if (roomId.equals(mScopeId))
			return;
		List<String> caller = new ArrayList<String>();
		caller.add(o.optString("callerId"));
		send(caller, VoipUtils.getJsonStringToBusyCall(roomId, mMyVoip));
	}

	/**
	 * A participant is in the call (it answered, resumed or came back online). A participant not
	 * yet counted as connected is told that this side is in the call too.
	 */
	private void onRemoteQuery(long userid) {
		User u = mUsers.get(userid);
		if (u == null || userid == me().userid)
			return;
		boolean wasConnected = u.status == UserStatus.connected;
		u.status = UserStatus.connected;
		u.stream = UserStreamStatus.audio_published;
		updateUserInViews(u);
		if (!mConnectedToScope)
			return;
		if (!mEstablished)
			onCallEstablished();
		if (!wasConnected) {
			List<String> to = new ArrayList<String>();
			to.add(String.valueOf(userid));
			sendQuery(to);
		}
	}

	/**
	 * Participants were added to the call by another one.
	 */
	private void onRemoteUpdate(JSONArray users) {
		if (users == null)
			return;
		boolean added = false;
		for (int i = 0; i < users.length(); i++) {
			try {
				User u = VoipUtils.getUser(users.getJSONObject(i));
				if (u.userid == me().userid || mUsers.containsKey(u.userid))
					continue;
				ContactProfile p = ContactsProfileHelper.getHelper(this).getProfile(u.userid);
				if (p != null)
					u.imageuri = p.getMediumPhotoUri();
				mUsers.put(u.userid, u);
				addUserToViews(u);
				added = true;
			} catch (JSONException e) {
				Logger.e(LOG_TAG, "Wrong user in update: " + e.getMessage());
			}
		}
		if (added)
			updateCallLogParticipants();
	}

	private void onRemoteLeft(User u) {
		mUsers.remove(u.userid);
		removeUserFromViews(u);
		if (!hasActiveRemoteUsers() || (mMode == Mode.INCOMING_CALL && !hasConnectedRemoteUsers()))
			onNoRemoteUsersLeft();
	}

	private boolean hasConnectedRemoteUsers() {
		for (User u : remoteUsers()) {
			if (u.status == UserStatus.connected || u.status == UserStatus.hold)
				return true;
		}
		return false;
	}

	private void onRemoteBusy(User u) {
		u.status = UserStatus.disconnected;
		u.stream = UserStreamStatus.none;
		updateUserInViews(u);
		if (hasActiveRemoteUsers())
			return;
		if (mEstablished)
			onNoRemoteUsersLeft();
		else
			onCallBusy();
	}

	private void onRemoteHold(User u) {
		u.status = UserStatus.hold;
		u.stream = UserStreamStatus.none;
		updateUserInViews(u);
		if (allRemoteOnHold()) {
			if (mAudioView != null)
				mAudioView.onHold();
			else if (mVideoView != null)
				mVideoView.onHold();
		}
	}

	private void onConnectionStatusChanged(boolean connected) {
		if (!mCallActive)
			return;
		mXmppConnected = connected;
		if (!connected) {
			if (mAudioView != null)
				mAudioView.onUserDisconnected();
			else if (mVideoView != null)
				mVideoView.onUserDisconnected();
		} else if (mEstablished && !mOnHold) {
			sendQuery(activeRemoteIds());
		}
	}

	// ---------------------------------------------------------------- ending

	private void onNoRemoteUsersLeft() {
		if (mEstablished) {
			endCall(CallTable.CallStatus.FINISHED);
			Sounds.play(Sounds.VoipSounds.VOIP_DISCONNECTED);
			finish();
		} else if (mMode == Mode.INCOMING_CALL) {
			onMissedCall();
		} else {
			// declined
			endCall(CallTable.CallStatus.NOT_CONNECTED);
			Sounds.play(Sounds.VoipSounds.VOIP_DISCONNECTED);
			finish();
		}
	}

	private void onKicked() {
		endCall(mEstablished ? CallTable.CallStatus.FINISHED : CallTable.CallStatus.LOST);
		Sounds.play(Sounds.VoipSounds.VOIP_DISCONNECTED);
		finish();
	}

	private void onMissedCall() {
		endCall(CallTable.CallStatus.LOST);
		finish();
	}

	private void onCallBusy() {
		endCall(CallTable.CallStatus.BUSY);
		showHoldView().onBusy();
	}

	private void onCallFailed() {
		if (!mCallActive)
			return;
		if (mCallingSent) {
			send(activeRemoteIds(), VoipUtils.getJsonStringToHangupCall(mScopeId, mMyVoip));
			sendClean(activeRemoteIds());
		}
		endCall(CallTable.CallStatus.FAILED);
		showHoldView().onCallFailed();
	}

	public void hangupCall() {
		if (!mCallActive) {
			finish();
			return;
		}
		List<String> to = activeRemoteIds();
		send(to, VoipUtils.getJsonStringToHangupCall(mScopeId, mMyVoip));
		if (!mEstablished && mMode == Mode.OUTGOING_CALL)
			sendClean(to);
		endCall(mEstablished ? CallTable.CallStatus.FINISHED : CallTable.CallStatus.NOT_CONNECTED);
		finish();
	}

	/**
	 * Takes a participant out of the call; with notify every participant, that one included, is
	 * told to drop it.
	 */
	public void hangupUser(User user, boolean notify) {
		if (!mCallActive || mUsers.get(user.userid) == null)
			return;
		if (notify)
			send(activeRemoteIds(), VoipUtils.getJsonStringToKickUser(mScopeId, String.valueOf(user.userid)));
		mUsers.remove(user.userid);
		if (!hasActiveRemoteUsers())
			hangupCall();
	}

	/**
	 * Stops what runs for the call and writes its end into the call log. The screen stays until
	 * the caller finishes it or shows the hold view.
	 */
	private void endCall(int status) {
		if (!mCallActive)
			return;
		mCallActive = false;
		IN_CALL = false;
		stopRinging();
		stopRingback();
		releaseProximityLock();
		mHandler.removeCallbacks(mMissedCallTimeout);
		mHandler.removeCallbacks(mNoAnswerTimeout);
		mHandler.removeCallbacks(mTimerTick);
		mHandler.removeCallbacks(mUnansweredInvites);
		if (mVideoView != null && ADL.getService() != null) {
			mVideoView.onStop();
			mVideoView.stopLocalVideo();
		}
		if (mConnectedToScope) {
			ADL.getService().disconnect(ADL.<Void>r(), mScopeId);
			mConnectedToScope = false;
		}
		if (mEstablished)
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		stopService(new Intent(this, RunningCallService.class));
		updateCallLog(status, mEstablished);
	}

	/**
	 * From the hold view after busy, no answer or a failure: the same people again.
	 */
	public void recall() {
		if (mCallActive)
			return;
		for (User u : remoteUsers()) {
			u.status = UserStatus.calling;
			u.stream = UserStreamStatus.none;
		}
		mMode = Mode.OUTGOING_CALL;
		mCallActive = true;
		IN_CALL = true;
		mEstablished = false;
		mCallingSent = false;
		mOnHold = false;
		addCallToLog(null);
		showOutgoingView();
		mStarted = false;
		onReady();
	}

	private HoldCallView showHoldView() {
		HoldCallView v = new HoldCallView(this);
		v.configure(this, mUsers, mMode);
		showView(v);
		return v;
	}

	private final Runnable mMissedCallTimeout = new Runnable() {
		@Override
		public void run() {
			if (mCallActive && mMode == Mode.INCOMING_CALL && !mAnswering)
				onMissedCall();
		}
	};

	private final Runnable mNoAnswerTimeout = new Runnable() {
		@Override
		public void run() {
			if (!mCallActive || mEstablished)
				return;
			List<String> to = activeRemoteIds();
			send(to, VoipUtils.getJsonStringToHangupCall(mScopeId, mMyVoip));
			sendClean(to);
			endCall(CallTable.CallStatus.NO_ANSWER);
			showHoldView().onUserNoAnswer();
		}
	};

	/**
	 * Whoever was invited and has not joined a minute later is shown disconnected.
	 */
	private final Runnable mUnansweredInvites = new Runnable() {
		@Override
		public void run() {
			List<String> gone = new ArrayList<String>();
			for (User u : remoteUsers()) {
				if (u.status == UserStatus.calling) {
					u.status = UserStatus.disconnected;
					updateUserInViews(u);
					gone.add(String.valueOf(u.userid));
				}
			}
			sendClean(gone);
		}
	};

	private final Runnable mTimerTick = new Runnable() {
		@Override
		public void run() {
			if (!mCallActive || !mEstablished)
				return;
			if (mXmppConnected && !allRemoteOnHold()) {
				String duration = TimeUtils.getTimeString(System.currentTimeMillis() - mEstablishedAt);
				if (mAudioView != null)
					mAudioView.onTimerChanged(duration);
				else if (mVideoView != null)
					mVideoView.onTimerChanged(duration);
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	// ---------------------------------------------------------------- in the call

	public boolean isOwner() {
		return mMyVoip != null && mMyVoip.equals(mOwnerId);
	}

	public boolean isCallOnHold() {
		return mOnHold;
	}

	public void holdAudioCall() {
		if (!mCallActive || mOnHold)
			return;
		mOnHold = true;
		me().status = UserStatus.hold;
		if (mConnectedToScope)
			ADL.getService().unpublish(ADL.<Void>r(), mScopeId, MediaType.AUDIO);
		send(activeRemoteIds(), VoipUtils.getJsonStringToHoldCall(mScopeId, mMyVoip));
	}

	public void resumeCall() {
		if (!mCallActive || !mOnHold)
			return;
		mOnHold = false;
		me().status = UserStatus.connected;
		if (mConnectedToScope && mAudioPublished)
			ADL.getService().publish(ADL.<Void>r(), mScopeId, MediaType.AUDIO);
		sendQuery(activeRemoteIds());
	}

	public void publishAudio(boolean publish) {
		mAudioPublished = publish;
		if (!mConnectedToScope || mOnHold)
			return;
		if (publish)
			ADL.getService().publish(ADL.<Void>r(), mScopeId, MediaType.AUDIO);
		else
			ADL.getService().unpublish(ADL.<Void>r(), mScopeId, MediaType.AUDIO);
		if (me().stream != UserStreamStatus.video_published)
			me().stream = publish ? UserStreamStatus.audio_published : UserStreamStatus.none;
	}

	public void publishVideo(boolean publish) {
		if (!mConnectedToScope)
			return;
		if (publish)
			ADL.getService().publish(ADL.<Void>r(), mScopeId, MediaType.VIDEO);
		else
			ADL.getService().unpublish(ADL.<Void>r(), mScopeId, MediaType.VIDEO);
		me().stream = publish ? UserStreamStatus.video_published
				: mAudioPublished ? UserStreamStatus.audio_published : UserStreamStatus.none;
	}

	/**
	 * The sink of the own camera ("" once it stops); in a running call a started camera is
	 * published.
	 */
	public void setLocalVideoSink(String sink) {
		me().videoSinkId = sink != null ? sink : "";
		if (mEstablished && !TextUtils.isEmpty(sink) && mVideoView != null && mVideoView.isVideoEnabled())
			publishVideo(true);
	}

	public void onDisableVideo() {
		publishVideo(false);
	}

	/**
	 * The audio call turns into a video call on this side.
	 */
	public void onSwitchToVideo() {
		if (!mCallActive || !mEstablished)
			return;
		mCallType = CallType.video;
		releaseProximityLock();
		showVideoView(false, true, false);
		mVideoView.onSwitchToVideo();
		mVideoView.onCallEstablished();
	}

	public void renderNextUserOrStopRemoteVideo() {
		User next = nextRenderableUser();
		if (next != null)
			mVideoView.renderUser(next);
		else if (mVideoView != null)
			mVideoView.setEmptyCurrentSinkId();
	}

	/**
	 * With no video left to show, the call goes on as an audio call.
	 */
	public void renderNextUserOrSwitchToAudio() {
		User next = nextRenderableUser();
		if (next != null) {
			mVideoView.renderUser(next);
			return;
		}
		if (!mCallActive || mVideoView == null)
			return;
		mCallType = CallType.audio;
		mVideoView.stopLocalVideo();
		publishVideo(false);
		AudioCallView v = new AudioCallView(this);
		v.configure(false, this, mUsers, mScopeId);
		showView(v);
		mAudioView = v;
		v.onCallEstablished();
		acquireProximityLock();
	}

	private User nextRenderableUser() {
		if (mVideoView == null)
			return null;
		User current = mVideoView.getCurrentUser();
		for (User u : remoteUsers()) {
			if (u.status == UserStatus.connected && !TextUtils.isEmpty(u.videoSinkId) && u.userid != current.userid)
				return u;
		}
		return null;
	}

	public void addContactsToCall() {
		if (!mCallActive)
			return;
		mPickingContacts = true;
		Intent i = new Intent(this, AddContactToCallActivity.class);
		i.putExtra("count", mUsers.size());
		i.putExtra("voips", TextUtils.join(",", remoteIds(remoteUsers())));
		startActivityForResult(i, REQUEST_ADD_CONTACTS);
	}

	/**
	 * users is AddContactToCallActivity's result: [{userid, name}]. The new ones get "calling"
	 * with everybody in it, the others an "update".
	 */
	private void addUsersToCall(String users) {
		if (!mCallActive || users == null)
			return;
		List<String> others = activeRemoteIds();
		List<User> added = new ArrayList<User>();
		try {
			JSONArray a = new JSONArray(users);
			for (int i = 0; i < a.length(); i++) {
				User u = VoipUtils.getUser(a.getJSONObject(i));
				if (u.userid == me().userid || mUsers.containsKey(u.userid))
					continue;
				ContactProfile p = ContactsProfileHelper.getHelper(this).getProfile(u.userid);
				if (p != null)
					u.imageuri = p.getMediumPhotoUri();
				u.invitedByMe = true;
				mUsers.put(u.userid, u);
				added.add(u);
				addUserToViews(u);
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "Wrong users to add: " + users);
		}
		if (added.isEmpty())
			return;
		JSONArray all = usersToJson();
		send(remoteIds(added), mCallType == CallType.video ? VoipUtils.getJsonStringToMakeVideoCall(mScopeId, mMyVoip, all)
				: VoipUtils.getJsonStringToMakeAudioCall(mScopeId, mMyVoip, all));
		send(others, VoipUtils.getJsonStringToUpdateCall(all));
		updateCallLogParticipants();
		mHandler.removeCallbacks(mUnansweredInvites);
		mHandler.postDelayed(mUnansweredInvites, NO_ANSWER_TIMEOUT);
	}

	// ---------------------------------------------------------------- views

	private void showView(View v) {
		mContainer.removeAllViews();
		mContainer.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mOutgoingView = null;
		mAudioView = null;
		mVideoView = null;
	}

	private void showVideoView(boolean outgoing, boolean publishVideo, boolean makeConnect) {
		VideoCallView v = new VideoCallView(this, this);
		v.configure(outgoing, mUsers, mScopeId, publishVideo, makeConnect);
		showView(v);
		mVideoView = v;
	}

	private void addUserToViews(User u) {
		if (mAudioView != null)
			mAudioView.addUser(u);
		else if (mVideoView != null)
			mVideoView.addUser(u);
	}

	private void removeUserFromViews(User u) {
		if (mAudioView != null)
			mAudioView.removeUser(u);
		else if (mVideoView != null)
			mVideoView.removeUser(u);
	}

	private void updateUserInViews(User u) {
		if (mAudioView != null)
			mAudioView.updateUser(u);
		else if (mVideoView != null)
			mVideoView.updateUser(u);
	}

	// ---------------------------------------------------------------- participants

	private User me() {
		return mUsers.get(MY_KEY);
	}

	private List<User> remoteUsers() {
		List<User> list = new ArrayList<User>();
		for (Map.Entry<Long, User> e : mUsers.entrySet()) {
			if (e.getKey() != MY_KEY)
				list.add(e.getValue());
		}
		return list;
	}

	private boolean hasActiveRemoteUsers() {
		for (User u : remoteUsers()) {
			if (u.status != UserStatus.disconnected)
				return true;
		}
		return false;
	}

	private boolean allRemoteOnHold() {
		boolean held = false;
		for (User u : remoteUsers()) {
			if (u.status == UserStatus.connected || u.status == UserStatus.calling)
				return false;
			held |= u.status == UserStatus.hold;
		}
		return held;
	}

	private List<String> activeRemoteIds() {
		List<User> active = new ArrayList<User>();
		for (User u : remoteUsers()) {
			if (u.status != UserStatus.disconnected)
				active.add(u);
		}
		return remoteIds(active);
	}

	private static List<String> remoteIds(List<User> users) {
		List<String> ids = new ArrayList<String>();
		for (User u : users)
			ids.add(String.valueOf(u.userid));
		return ids;
	}

	private JSONArray usersToJson() {
		JSONArray a = new JSONArray();
		try {
			for (User u : mUsers.values()) {
				JSONObject o = new JSONObject();
				o.put("userid", u.userid);
				o.put("name", u.name);
				a.put(o);
			}
		} catch (JSONException e) {
			Logger.e(LOG_TAG, "usersToJson: " + e.getMessage());
		}
		return a;
	}

	// ---------------------------------------------------------------- signalling out

	/**
	 * One user gets the message at its JID, several through the webrtc fan-out. Null when nothing
	 * was sent.
	 */
	private String send(List<String> voips, String body) {
		if (mVoip == null || voips.isEmpty() || TextUtils.isEmpty(body))
			return null;
		try {
			if (voips.size() == 1)
				return mVoip.sendWebRTCMessage(voips.get(0) + XMPPAdapter.BARE_ADDRESS, body);
			return mVoip.sendMultipleWebRTCMessage(jids(voips), body);
		} catch (RemoteException e) {
			Logger.e(LOG_TAG, "send: " + e.getMessage());
			return null;
		}
	}

	private void sendQuery(List<String> voips) {
		send(voips, VoipUtils.getJsonStringToQueryCall(mMyVoip));
	}

	/**
	 * The server drops the call messages it still keeps for these users.
	 */
	private void sendClean(List<String> voips) {
		if (mVoip == null || voips.isEmpty())
			return;
		try {
			mVoip.sendWebRTCCleanMessage(jids(voips));
		} catch (RemoteException e) {
			Logger.e(LOG_TAG, "sendClean: " + e.getMessage());
		}
	}

	private static String jids(List<String> voips) {
		StringBuilder sb = new StringBuilder();
		for (String v : voips) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(v).append(XMPPAdapter.BARE_ADDRESS);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- call log

	private void addCallToLog(String xmlid) {
		mCall = new Call();
		mCall.setCall_direction(mMode.ordinal());
		mCall.setDate(new Date().getTime());
		mCall.setType(mCallType.ordinal());
		mCall.setStatus(mMode == Mode.INCOMING_CALL ? CallTable.CallStatus.CALLING : CallTable.CallStatus.CONNECTING);
		mCall.setPhone(TextUtils.join(",", remoteIds(remoteUsers())));
		mCall.setPhone_region("");
		mCall.setPhone_type("4");
		mCall.setDisplayText(remoteNames());
		mCall.setConference(mUsers.size() > 2);
		mCall.setXmlid(xmlid);
		for (User u : remoteUsers()) {
			mCall.addContact(contactOf(u));
			ContactsHelper.getHelper(this).updateLastTimeContacted(String.valueOf(u.userid));
		}
		mCall.setId_call(CallHelper.getHelper(this).insertCall(mCall));
	}

	/**
	 * An established call dates from its answer; an ended one that was established gets its end.
	 */
	private void updateCallLog(int status, boolean ended) {
		mCall.setStatus(status);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		if (status == CallTable.CallStatus.ESTABLISHED) {
			mCall.setDate(mEstablishedAt);
			cv.put("date", mEstablishedAt);
		}
		if (ended) {
			mCall.setEnd_date(new Date().getTime());
			cv.put("end_date", mCall.getEnd_date());
		}
		CallHelper.getHelper(this).updateCall(cv, "_id=?", new String[]{String.valueOf(mCall.getId_call())});
	}

	private void updateCallLogParticipants() {
		List<String> logged = Arrays.asList(mCall.getPhone().split(","));
		ArrayList<Contact> added = new ArrayList<Contact>();
		for (User u : remoteUsers()) {
			if (!logged.contains(String.valueOf(u.userid)))
				added.add(contactOf(u));
		}
		CallHelper.getHelper(this).insertCallContacts(mCall.getId_call(), added);
		mCall.setPhone(TextUtils.join(",", remoteIds(remoteUsers())));
		mCall.setDisplayText(remoteNames());
		mCall.setConference(mUsers.size() > 2);
		ContentValues cv = new ContentValues();
		cv.put("phone", mCall.getPhone());
		cv.put("display_text", mCall.getDisplayText());
		cv.put("is_conference", mCall.isConference() ? 1 : 0);
		CallHelper.getHelper(this).updateCall(cv, "_id=?", new String[]{String.valueOf(mCall.getId_call())});
	}

	/** The participant as the call log links it: user id and display name. */
	private static Contact contactOf(User u) {
		Contact contact = new Contact();
		contact.setUserId(u.userid);
		ContactProfile cp = new ContactProfile();
		cp.setDisplayName(u.name);
		contact.setProfile(cp);
		return contact;
	}

	private String remoteNames() {
		List<String> names = new ArrayList<String>();
		for (User u : remoteUsers())
			names.add(u.name);
		return TextUtils.join(", ", names);
	}

	// ---------------------------------------------------------------- tones and screen

	private void startRinging() {
		mRingPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
		mRingPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (soundPool == mRingPool)
					mRingStream = soundPool.play(sampleId, 1f, 1f, 1, -1, 1f);
			}
		});
		mRingPool.load(this, R.raw.ringtone_incoming, 1);
	}

	private void stopRinging() {
		if (mRingPool != null) {
			if (mRingStream > 0)
				mRingPool.stop(mRingStream);
			mRingStream = 0;
			mRingPool.release();
			mRingPool = null;
		}
	}

	private void startRingback() {
		try {
			mRingback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
			mRingback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			Logger.e(LOG_TAG, "No ringback tone: " + e.getMessage());
			mRingback = null;
		}
	}

	private void stopRingback() {
		if (mRingback != null) {
			mRingback.stopTone();
			mRingback.release();
			mRingback = null;
		}
	}

	/**
	 * In an audio call at the ear the screen goes off.
	 */
	private void acquireProximityLock() {
		if (Build.VERSION.SDK_INT < 21 || mProximityLock != null)
			return;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
			mProximityLock.acquire();
		}
	}

	private void releaseProximityLock() {
		if (mProximityLock != null) {
			if (mProximityLock.isHeld())
				mProximityLock.release();
			mProximityLock = null;
		}
	}
}
