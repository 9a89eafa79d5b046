/*
 * Runs one live broadcast session, for either its owner or a viewer, and chooses the path from the
 * launch extras in onCreate. On the owner path it writes the broadcast's row and user list through
 * BroadcastProvider, sends each state change to the broadcast's users as an XMPP message, and
 * drives the camera through the media engine. On the viewer path it joins the same media scope and
 * reacts to the service's callbacks. Every outgoing message goes through enqueue: it waits in
 * mPendingEvents until the service connects, then runs one at a time on the single mSender thread.
 * onStop pauses the owner's broadcast and onRestart resumes it, and the fragment in the container
 * is looked up on each use rather than held.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.addlive.platform.ADL;
import com.addlive.service.AddLiveService;
import com.addlive.service.ConnectionDescriptor;
import com.addlive.service.Device;
import com.addlive.service.MediaType;
import com.addlive.service.UIThreadResponder;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.BroadcastsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPBroadcastAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcast;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcastCallback;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.utils.BroadcastUtils;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Go Live. The owner ("owner" true) makes a broadcast (subject and users, then the camera goes
 * live), or goes live again with an existing one: "relaunch" starts it again, "resume" takes up a
 * paused one. A viewer ("owner" false) watches the broadcast of "room". The broadcast's events
 * (BroadcastUtils) reach its users through the XMPP service; the video goes through the media
 * engine, in the scope named by the room id.
 */
public class BroadcastMainFragmentActivity extends BaseFragmentActivity implements
		BroadcastCreateBroadcastFragment.BroadcastCreationEvents,
		AddUsersToBroadcastFragment.UsersFragmentEvents,
		BroadcastLiveFragment.BroadcastLiveEvents,
		BroadcastViewerFragment.BroadcastViewerEvents {

	private static final String LOG_TAG = BroadcastMainFragmentActivity.class.getSimpleName();

	/** Users picked for a broadcast wait in this room until they are part of it. */
	private static final String TEMP_ROOM = "-1";

	/**
	 * Fragment tags. TAG_CREATE is looked up again in onUsersAdded to refresh the create form.
	 */
	private static final String TAG_CREATE = "create";
	private static final String TAG_USERS = "users";
	private static final String TAG_LIVE = "live";
	private static final String TAG_VIEWER = "viewer";

	/**
	 * Set once from the "owner" extra, which defaults to viewer when missing. It decides which
	 * lifecycle steps and callbacks apply.
	 */
	private boolean isOwner;
	/**
	 * Empty for a new owner broadcast until onBroadcastCreated builds it. It is also the media
	 * scope id and the key of every database update and query here.
	 */
	private String mRoomId;
	/** Owner: the camera is on the air. */
	private boolean isLive = false;
	/** Owner: the broadcast is paused while this screen is away. */
	private boolean isHeld = false;
	/**
	 * Milliseconds since the epoch when the current run went live. onBroadcastStopped subtracts it
	 * from the clock to get the duration.
	 */
	private long mStartTime;

	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	/**
	 * Volatile because the connection sets it on the main thread and queued events read it on the
	 * mSender thread.
	 */
	private volatile XMPPBroadcastAdapter mServiceAdapter;
	/** Events waiting for the service; each waits for its Ack, so they go out one after the other. */
	private final ArrayList<Runnable> mPendingEvents = new ArrayList<Runnable>();
	/**
	 * One thread keeps events in the order they were enqueued and keeps the sends, which wait for
	 * their Ack, off the main thread.
	 */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();

	private FrameLayout mVideoContainer;
	private SurfaceView mLocalVideo;
	private List<Device> mCameras;
	/**
	 * Index into mCameras of the capture device in use. It starts at the first device the engine
	 * lists.
	 */
	private int mCameraIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screens keep no state for a rotation, and the camera stays as it started.
		lockScreenOrientation(this);
		setContentView(R.layout.layout_broadcast_main_activity);
		mVideoContainer = (FrameLayout) findViewById(R.id.broadcast_video_container);

		isOwner = getIntent().getBooleanExtra("owner", false);
		mRoomId = getIntent().getStringExtra("room");

		mServiceIntent = new Intent(getApplicationContext(), XMPPService.class);
		mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.BROADCAST");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mServiceAdapter = new XMPPBroadcastAdapter(IXMPPBroadcast.Stub.asInterface(service));
				// Only viewers register the callback, since only they react to the owner's
				// started, stopped, paused and resumed events.
				if (!isOwner) {
					mServiceAdapter.registerBroadcastUICallback(mBroadcastCallback);
				}
				synchronized (mPendingEvents) {
					// Events queued before the connection go to mSender in the order they were
					// queued, and the list is then cleared under the same lock that enqueue takes.
					for (Runnable event : mPendingEvents) {
						mSender.execute(event);
					}
					mPendingEvents.clear();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.i(LOG_TAG, "Broadcast service disconnected");
			}
		};
		// Bound for the whole screen: the pause sent when it goes away must still reach the users.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// With no room, a new broadcast is made from the create form. With a room, "resume" keeps
		// the stored start date, while relaunch starts the clock over.
		if (isOwner) {
			if (TextUtils.isEmpty(mRoomId)) {
				// Picks left over from a broadcast that was never made are dropped.
				getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, "broadcast_room_id=?",
						new String[] { TEMP_ROOM });
				BroadcastCreateBroadcastFragment create = new BroadcastCreateBroadcastFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.broadcast_fragment_container, create, TAG_CREATE).commit();
			} else if (getIntent().getBooleanExtra("resume", false)) {
				// COL_DATE holds the first go-live time, so a resumed broadcast's duration counts
				// from its first start. readBroadcastLong gives 0 when no row matches.
				mStartTime = readBroadcastLong(BroadcastsTable.COL_DATE);
				setBroadcastStatus(BroadcastsTable.BroadcastStatus.LIVE);
				sendToUsers(BroadcastUtils.getJsonStringToResume(mRoomId));
				goLive();
			} else {
				// "relaunch": the list has already set it live again from now on.
				mStartTime = System.currentTimeMillis();
				sendToUsers(BroadcastUtils.getJsonStringToStart(mRoomId));
				goLive();
			}
		} else {
			Bundle args = new Bundle();
			args.putString("room", mRoomId);
			BroadcastViewerFragment viewer = new BroadcastViewerFragment();
			viewer.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.broadcast_fragment_container, viewer, TAG_VIEWER).commit();
			startMedia();
		}
	}

	/**
	 * The screens tell this activity what happens on them; they are handed it as they attach.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Fragments that the fragment manager recreates also pass through here, so each one gets
		// its listener again without onCreate having to find it.
		if (fragment instanceof BroadcastCreateBroadcastFragment) {
			((BroadcastCreateBroadcastFragment) fragment).setBroadcastCreationEventsListener(this);
		} else if (fragment instanceof AddUsersToBroadcastFragment) {
			((AddUsersToBroadcastFragment) fragment).setFragmentEventListener(this);
		} else if (fragment instanceof BroadcastLiveFragment) {
			((BroadcastLiveFragment) fragment).setFragmentEventsListener(this);
		} else if (fragment instanceof BroadcastViewerFragment) {
			((BroadcastViewerFragment) fragment).setFragmentEventListener(this);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an owner whom onStop paused is resumed. isHeld stays false for a broadcast that was
		// stopped or never went live, so returning to the screen then does nothing.
		if (isOwner && isHeld) {
			isHeld = false;
			isLive = true;
			setBroadcastStatus(BroadcastsTable.BroadcastStatus.LIVE);
			sendToUsers(BroadcastUtils.getJsonStringToResume(mRoomId));
			// Publishing is only asked for while the engine is still connected to the room; the
			// scope is not rejoined here.
			if (ADL.isInitialized() && ADL.getService().isConnected(mRoomId)) {
				ADL.getService().publish(ADL.<Void>r(), mRoomId, MediaType.VIDEO);
				ADL.getService().publish(ADL.<Void>r(), mRoomId, MediaType.AUDIO);
			}
			BaseLiveFragment screen = liveScreen();
			if (screen != null) {
				screen.broadcastResumed();
			}
		}
	}

	/**
	 * An owner who leaves the screen while on the air pauses the broadcast; it is taken up on
	 * return, or later from the Go Live list.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// isLive is already false after onBroadcastStopped, so ending a broadcast and then leaving
		// does not mark it paused.
		if (isOwner && isLive) {
			isLive = false;
			isHeld = true;
			setBroadcastStatus(BroadcastsTable.BroadcastStatus.PAUSED);
			sendToUsers(BroadcastUtils.getJsonStringToHold(mRoomId));
			if (ADL.isInitialized() && ADL.getService().isConnected(mRoomId)) {
				ADL.getService().unpublish(ADL.<Void>r(), mRoomId, MediaType.VIDEO);
				ADL.getService().unpublish(ADL.<Void>r(), mRoomId, MediaType.AUDIO);
			}
			BaseLiveFragment screen = liveScreen();
			if (screen != null) {
				screen.broadcastPaused();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Media is torn down first. For a viewer, the callback is then unregistered while the
		// adapter can still reach the service, and only after that is the service unbound.
		stopMedia();
		// mServiceAdapter is null if the service never connected; in that case no callback was
		// ever registered.
		if (mServiceAdapter != null && !isOwner) {
			mServiceAdapter.unregisterBroadcastUICallback(mBroadcastCallback);
		}
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, "Service wasn't bound!");
		}
		// Events already handed over still go out.
		mSender.shutdown();
		super.onDestroy();
	}

	// ------------------------------------
	// Owner: making the broadcast
	// ------------------------------------

	@Override
	public void onEditUsers() {
		// Users picked for a broadcast not yet made are stored under TEMP_ROOM, and
		// joinPickedUsers later moves them into the real room.
		showUserPicker(TEMP_ROOM);
	}

	@Override
	public void onBroadcastCreated(String subject, int counter) {
		// The room id is the user id, an underscore and the current milliseconds; for example,
		// user 42 at time 123456 gives "42_123456". It names the database row, the XMPP events and
		// the media scope.
		mRoomId = AccountHelper.getHelper(this).getAccount().getUser_id() + "_" + System.currentTimeMillis();
		mStartTime = System.currentTimeMillis();

		ContentValues cv = new ContentValues();
		cv.put(BroadcastsTable.COL_BROADCAST_ROOMID, mRoomId);
		cv.put(BroadcastsTable.COL_BROADCAST_OWNER_JID, myJid());
		cv.put(BroadcastsTable.COL_SUBJECT, subject);
		cv.put(BroadcastsTable.COL_BROADCAST_TYPE, BroadcastsTable.BroadcastType.OUTGOING);
		cv.put(BroadcastsTable.COL_DATE, mStartTime);
		cv.put(BroadcastsTable.COL_STATUS, BroadcastsTable.BroadcastStatus.LIVE);
		cv.put(BroadcastsTable.COL_TOTAL_USERS, counter);
		// The row must exist before joinPickedUsers, which reads its COL_ID to tie users to it and
		// then overwrites COL_TOTAL_USERS with the real count.
		getContentResolver().insert(BroadcastProvider.CONTENT_URI_BROADCASTS, cv);

		int count = joinPickedUsers();
		// The invitation is queued before the start, and the single sender sends them in that
		// order.
		sendToUsers(BroadcastUtils.getJsonStringToInvite(mRoomId, subject, String.valueOf(count)));
		sendToUsers(BroadcastUtils.getJsonStringToStart(mRoomId));
		goLive();
	}

	@Override
	public void onUsersAdded() {
		// Takes the picker off the back stack, so the live screen or the create form shows again.
		getSupportFragmentManager().popBackStackImmediate();
		if (isLive) {
			// Users added on the air get the invitation and the start; everyone gets the new size.
			String added = BroadcastUsersHelper.getHelper(this).buildUserListForXmppMessage(TEMP_ROOM);
			int count = joinPickedUsers();
			send(added, BroadcastUtils.getJsonStringToInvite(mRoomId, readBroadcastString(BroadcastsTable.COL_SUBJECT),
					String.valueOf(count)));
			send(added, BroadcastUtils.getJsonStringToStart(mRoomId));
			// count is the new total of the whole room. For example, 3 users plus 2 added gives 5,
			// and the newly added users receive this update as well.
			sendToUsers(BroadcastUtils.getJsonStringToUpdate(mRoomId, count));
		} else {
			// Before going live, the create form only needs to redraw its picks.
			BroadcastCreateBroadcastFragment create = (BroadcastCreateBroadcastFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_CREATE);
			if (create != null) {
				create.updateResults();
			}
		}
	}

	/**
	 * The back stack entry lets onUsersAdded return to the previous screen with
	 * popBackStackImmediate.
	 */
	private void showUserPicker(String room) {
		Bundle args = new Bundle();
		args.putString("room", room);
		AddUsersToBroadcastFragment users = new AddUsersToBroadcastFragment();
		users.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.broadcast_fragment_container, users, TAG_USERS)
				.addToBackStack(null).commit();
	}

	/**
	 * Moves the picked users into the broadcast; picked groups only stood for their members.
	 * Returns the broadcast's number of users.
	 */
	private int joinPickedUsers() {
		BroadcastUsersHelper users = BroadcastUsersHelper.getHelper(this);
		// Groups are deleted before the move and the count, so the total covers individual users
		// only.
		users.deleteTempGroupsInBroadcast();
		ContentValues cv = new ContentValues();
		cv.put("broadcast_room_id", mRoomId);
		// readBroadcastLong returns 0 when the row is missing, so the broadcast row must be
		// inserted before this runs.
		cv.put("broadcast_id", readBroadcastLong(BroadcastsTable.COL_ID));
		getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, cv, "broadcast_room_id=?",
				new String[] { TEMP_ROOM });
		// Counts everyone now in the room, including users joined earlier, so each call returns
		// the full total.
		int count = users.countUsersInBroadcast(mRoomId);
		ContentValues total = new ContentValues();
		total.put(BroadcastsTable.COL_TOTAL_USERS, count);
		getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, total, "broadcast_room_id=?",
				new String[] { mRoomId });
		return count;
	}

	private void goLive() {
		// Set before the media starts, so an onStop while the media is still connecting still
		// pauses the broadcast.
		isLive = true;
		Bundle args = new Bundle();
		args.putString("room", mRoomId);
		BroadcastLiveFragment live = new BroadcastLiveFragment();
		live.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.broadcast_fragment_container, live, TAG_LIVE).commit();
		startMedia();
	}

	// ------------------------------------
	// Owner: on the air
	// ------------------------------------

	@Override
	public void onAddUsersRequest() {
		showUserPicker(mRoomId);
	}

	@Override
	public void onCameraChanged() {
		// Needs at least two devices; with only one, or before the list has arrived, the tap does
		// nothing. The index wraps: with 2 cameras, 0 goes to 1 and 1 goes back to 0.
		if (mCameras != null && mCameras.size() > 1) {
			mCameraIndex = (mCameraIndex + 1) % mCameras.size();
			ADL.getService().setVideoCaptureDevice(ADL.<Void>r(), mCameras.get(mCameraIndex).getId());
		}
	}

	@Override
	public void onChatStateChanged() {
		// The live screen shows or hides its chat itself; the broadcast goes on the same.
		Logger.d(LOG_TAG, "Chat switched on the live screen");
	}

	@Override
	public void onBroadcastStopped() {
		isLive = false;
		// Wall-clock milliseconds since mStartTime. For example, a start at 1000 and a stop at
		// 61000 give 60000.
		long duration = System.currentTimeMillis() - mStartTime;
		// Stored before the live screen shows its summary, which reads it.
		ContentValues cv = new ContentValues();
		cv.put(BroadcastsTable.COL_STATUS, BroadcastsTable.BroadcastStatus.ENDED);
		cv.put(BroadcastsTable.COL_DURATION, duration);
		getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?",
				new String[] { mRoomId });
		sendToUsers(BroadcastUtils.getJsonStringToStop(mRoomId, duration));
		stopMedia();
	}

	@Override
	public void onUserKicked(String userId) {
		// Only the user's own row is removed; a row with isroom set under the same id stays.
		getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS,
				"broadcast_room_id=? AND user_id=? AND isroom=?", new String[] { mRoomId, userId, "0" });
		// The kicked user is told directly by bare JID, since the user is no longer in the list
		// sendToUsers reads. The new count then goes to those who remain.
		send(userId + XMPPAdapter.BARE_ADDRESS, BroadcastUtils.getJsonStringToDelete(mRoomId));
		int count = BroadcastUsersHelper.getHelper(this).countUsersInBroadcast(mRoomId);
		ContentValues total = new ContentValues();
		total.put(BroadcastsTable.COL_TOTAL_USERS, count);
		getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, total, "broadcast_room_id=?",
				new String[] { mRoomId });
		sendToUsers(BroadcastUtils.getJsonStringToUpdate(mRoomId, count));
	}

	// ------------------------------------
	// Viewer
	// ------------------------------------

	/**
	 * The viewer's line goes to the owner and the other users, and into this device's chat.
	 */
	@Override
	public void dispatchMessage(String message) {
		final AccountHelper account = AccountHelper.getHelper(this);
		// The line is stored locally first, so it shows in this device's chat even when the
		// broadcast row is missing and nothing is sent.
		ContentValues cv = new ContentValues();
		cv.put("broadcast_room_id", mRoomId);
		cv.put("user_id", String.valueOf(account.getAccount().getUser_id()));
		cv.put("name", account.getMyDisplayName());
		cv.put("message", message);
		getContentResolver().insert(BroadcastProvider.CONTENT_URI_BROADCASTS_MESSAGES, cv);

		Broadcast broadcast = BroadcastHelper.getHelper(this).getBroadcast(mRoomId);
		if (broadcast == null) {
			return;
		}
		String to = broadcast.getOwnerJid();
		String others = BroadcastUsersHelper.getHelper(this).buildUserListForXmppMessage(mRoomId);
		// others is null when the room lists no other users, and then only the owner receives the
		// line. Otherwise the recipients are comma-separated; the owner plus two users gives three
		// JIDs.
		if (others != null) {
			to += "," + others;
		}
		final String jids = to;
		final String body = message;
		enqueue(new Runnable() {
			@Override
			public void run() {
				// Runs on mSender only after the service has connected, so mServiceAdapter is set
				// here.
				mServiceAdapter.sendChatMessage(jids, body);
			}
		});
	}

	/**
	 * Service calls may arrive off the main thread, so each handler passes its work to
	 * onViewerEvent, which runs it on the UI thread.
	 */
	private final IXMPPBroadcastCallback.Stub mBroadcastCallback = new IXMPPBroadcastCallback.Stub() {

		@Override
		public void broadcastStarted(final String roomId) {
			onViewerEvent(roomId, new Runnable() {
				@Override
				public void run() {
					// Joins the scope when the owner starts again. connectMedia returns early if
					// the scope is already connected.
					startMedia();
				}
			});
		}

		@Override
		public void broadcastStopped(String roomId) {
			onViewerEvent(roomId, new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BroadcastMainFragmentActivity.this, R.string.broadcast_ended_upper, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}

		@Override
		public void broadcastPaused(String roomId) {
			onViewerEvent(roomId, new Runnable() {
				@Override
				public void run() {
					BaseLiveFragment screen = liveScreen();
					if (screen != null) {
						screen.broadcastPaused();
					}
				}
			});
		}

		@Override
		public void broadcastResumed(String roomId) {
			onViewerEvent(roomId, new Runnable() {
				@Override
				public void run() {
					BaseLiveFragment screen = liveScreen();
					if (screen != null) {
						screen.broadcastResumed();
					}
				}
			});
		}
	};

	/** The service reports every broadcast; only this one's events count here. */
	private void onViewerEvent(String roomId, Runnable action) {
		// Events for a different room are dropped, and so is any event that arrives before mRoomId
		// is set.
		if (mRoomId != null && mRoomId.equals(roomId)) {
			runOnUiThread(action);
		}
	}

	// ------------------------------------
	// Media
	// ------------------------------------

	private void startMedia() {
		// The engine is initialized once and then reused by later screens, which connect directly.
		if (ADL.isInitialized()) {
			connectMedia();
		} else {
			ADL.initialize(getApplicationContext(), new UIThreadResponder<Void>(this) {
				@Override
				protected void handleResult(Void result) {
					connectMedia();
				}

				@Override
				protected void handleError(int errCode, String errMessage) {
					Logger.e(LOG_TAG, "Media engine not initialized: " + errMessage);
					mediaDisconnected();
				}
			});
		}
	}

	/**
	 * The owner shows the camera and publishes it and the microphone to the room's scope; a viewer
	 * joins the scope to receive them.
	 */
	private void connectMedia() {
		// Returns when the screen is finishing, because the connection would outlive it. It also
		// returns when the room is already connected, so repeated starts do not connect twice.
		if (isFinishing() || ADL.getService().isConnected(mRoomId)) {
			return;
		}
		BaseLiveFragment screen = liveScreen();
		if (screen != null) {
			screen.broadcastConnecting();
		}
		if (!isOwner) {
			connectScope(false);
			return;
		}
		// The preview surface is added to the container before startLocalVideo is given it to
		// render into.
		mLocalVideo = new SurfaceView(this);
		mVideoContainer.addView(mLocalVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The steps chain in order: list the devices, start the preview, select the camera at
		// mCameraIndex, then connect and publish. Any failure marks the screen disconnected and
		// ends the chain.
		ADL.getService().getVideoCaptureDeviceNames(new UIThreadResponder<List<Device>>(this) {
			@Override
			protected void handleResult(List<Device> result) {
				mCameras = result;
				ADL.getService().startLocalVideo(new UIThreadResponder<String>(BroadcastMainFragmentActivity.this) {
					@Override
					protected void handleResult(String sink) {
						ADL.getService().setVideoCaptureDevice(ADL.<Void>r(), mCameras.get(mCameraIndex).getId());
						connectScope(true);
					}

					@Override
					protected void handleError(int errCode, String errMessage) {
						Logger.e(LOG_TAG, "Failed to start local video. " + errMessage);
						mediaDisconnected();
					}
				}, mLocalVideo);
			}

			@Override
			protected void handleError(int errCode, String errMessage) {
				Logger.e(LOG_TAG, "Failed to get video capture devices. " + errMessage);
				mediaDisconnected();
			}
		});
	}

	private void connectScope(boolean publish) {
		ConnectionDescriptor descriptor = new ConnectionDescriptor();
		descriptor.setScopeId(mRoomId);
		// publish is true for the owner, so audio and video go out as soon as the scope is joined;
		// a viewer connects without publishing.
		descriptor.setAutopublishAudio(publish);
		descriptor.setAutopublishVideo(publish);
		ADL.getService().connect(new UIThreadResponder<Void>(this) {
			@Override
			protected void handleResult(Void result) {
				BaseLiveFragment screen = liveScreen();
				if (screen != null) {
					screen.broadcastConnected();
					// A viewer may join while the owner has the broadcast paused.
					if (!isOwner && readBroadcastLong(BroadcastsTable.COL_STATUS) == BroadcastsTable.BroadcastStatus.PAUSED) {
						screen.broadcastPaused();
					}
				}
			}

			@Override
			protected void handleError(int errCode, String errMessage) {
				Logger.e(LOG_TAG, "Failed to connect to the broadcast. " + errMessage);
				mediaDisconnected();
			}
		}, descriptor);
	}

	private void mediaDisconnected() {
		BaseLiveFragment screen = liveScreen();
		if (screen != null) {
			screen.broadcastDisconnected();
		}
	}

	private void stopMedia() {
		// A second call does nothing. The scope is disconnected only while it is connected, and
		// the preview is stopped and removed only while mLocalVideo is set, which this method
		// clears.
		if (ADL.isInitialized()) {
			AddLiveService service = ADL.getService();
			if (service.isConnected(mRoomId)) {
				service.disconnect(ADL.<Void>r(), mRoomId);
			}
			if (mLocalVideo != null) {
				service.stopLocalVideo(ADL.<Void>r());
			}
		}
		if (mLocalVideo != null) {
			mVideoContainer.removeView(mLocalVideo);
			mLocalVideo = null;
		}
	}

	/** The live or viewer screen while its views are up. */
	private BaseLiveFragment liveScreen() {
		// Looked up on each call rather than kept, so a detached fragment is never returned. null
		// also covers the create screen and the user picker.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.broadcast_fragment_container);
		if (fragment instanceof BaseLiveFragment && fragment.getView() != null) {
			return (BaseLiveFragment) fragment;
		}
		return null;
	}

	// ------------------------------------
	// Events and the broadcast's record
	// ------------------------------------

	private void sendToUsers(String body) {
		// The recipient list is read when the event is queued, so it goes to the users in the
		// database at that moment.
		send(BroadcastUsersHelper.getHelper(this).buildUserListForXmppMessage(mRoomId), body);
	}

	/** users: comma-separated jids; null when there is nobody to tell. */
	private void send(final String users, final String body) {
		if (users == null) {
			return;
		}
		enqueue(new Runnable() {
			@Override
			public void run() {
				// A null return means the service got no Ack; the event is logged and not retried.
				if (mServiceAdapter.sendBroadcastMessageSequentially(users, body) == null) {
					Logger.e(LOG_TAG, "Broadcast event not acknowledged: " + body);
				}
			}
		});
	}

	private void enqueue(Runnable event) {
		synchronized (mPendingEvents) {
			// The adapter is checked under the lock that onServiceConnected uses to drain the
			// list, so an event either waits in the list or goes straight to mSender.
			if (mServiceAdapter == null) {
				mPendingEvents.add(event);
				return;
			}
		}
		mSender.execute(event);
	}

	private void setBroadcastStatus(int status) {
		ContentValues cv = new ContentValues();
		cv.put(BroadcastsTable.COL_STATUS, status);
		getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?",
				new String[] { mRoomId });
	}

	private long readBroadcastLong(String column) {
		Cursor c = BroadcastHelper.getHelper(this).query(new String[] { column }, "broadcast_room_id=?",
				new String[] { mRoomId }, null);
		// Reads one column of this room's row and gives 0 when no row matches. The cursor is
		// closed before returning.
		long value = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return value;
	}

	private String readBroadcastString(String column) {
		Cursor c = BroadcastHelper.getHelper(this).query(new String[] { column }, "broadcast_room_id=?",
				new String[] { mRoomId }, null);
		// Gives null when no row matches.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private String myJid() {
		// The bare JID built from the user id, the same form used for a kicked user's address.
		return AccountHelper.getHelper(this).getAccount().getUser_id() + XMPPAdapter.BARE_ADDRESS;
	}
}
