/*
 * Runs the video-call screen: it inflates the call layout, stacks a remote VideoView under a local
 * SurfaceView preview, and passes call actions (connect, publish, hang up, add users) to the
 * VoipActivity_v2 parent. The three-argument constructor builds the controls, and configure must
 * then be called to store the call flags and build the caller strip. When the preview surface
 * changes, surfaceChanged either connects at once or starts local video, which connects after it
 * succeeds. The fields mbLocalVideoStarted, mbPublishVideo and mbMakeConnect are shared by these
 * callbacks and the video toggle. The local preview moves between four layout sizes: full, medium,
 * min and zero.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.addlive.platform.ADL;
import com.addlive.service.AudioOutputDevice;
import com.addlive.service.Device;
import com.addlive.service.ResponderAdapter;
import com.addlive.service.UIThreadResponder;
import com.addlive.service.VideoCaptureDevice;
import com.addlive.view.VideoView;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.components.HorizontalListView;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.User;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.UserStatus;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.UserStreamStatus;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Sounds;

import java.util.List;
import java.util.Map;

public class VideoCallView extends RelativeLayout implements SurfaceHolder.Callback,View.OnTouchListener {

	private static final String LOG_TAG = VideoCallView.class.getSimpleName();
	VoipActivity_v2 mParent;
	private TextView txtStatus, txtTimer;
	private ImageButton btnEndCall, btnFlipCamera, btnAddUsers;
	private ToggleButton btnSpeaker, btnMute, btnOffVideo;
	private VideoView remote;
	private SurfaceView local;
	private Handler mHandler = new Handler();
	private List<Device> devices;
	private int miCameraIndex;
	/**
	 * mbLocalVideoStarted stops startLocalVideo and activateVideo from starting capture twice.
	 * mbMakeConnect lets connect() act only once. mbPublishVideo follows the video toggle.
	 */
	private boolean mbLocalVideoStarted = false, mbPublishVideo = false,
			mbMakeConnect = false, isDeviceInitialized = false,mbOutgoingCall = false;

	/**
	 * These layout params hold the four local-preview states. onTouch and renderUser tell the
	 * states apart by comparing against these same instances.
	 */
	private RelativeLayout.LayoutParams params_fullscr, params,params_min,params_cero;
	private Animation anim_bottom;
	private View bottomView;
	/**
	 * Holds a copy of the user whose sink the remote view is showing. A fresh User means none is
	 * shown, which addUser and removeUser test with isEmpty.
	 */
	private User mCurrentRenderedUser = new User();
	private HorizontalListView grid;
	private ImageAdapter mAdapter;

	private AnimationDrawable mCallingAnim;
	
	public VideoCallView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public VideoCallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Wires every control to the parent activity and puts the two video views in the container.
	 * onConnecting must run after both text views are found, because it writes to them.
	 */
	public VideoCallView(Context context, VoipActivity_v2 parent) {
		super(context);

		mParent = parent;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_voip_videocall, this, true);

		txtStatus = (TextView) findViewById(R.id.txt_call_status);
		txtTimer = (TextView) findViewById(R.id.txt_timer);
		onConnecting();

		btnEndCall = (ImageButton) findViewById(R.id.btn_end_video_call);
		btnEndCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		});

		btnSpeaker = (ToggleButton) findViewById(R.id.btn_speaker);
		btnSpeaker
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setSpeaker(isChecked);
						Logger.d("View","Set BtnSpeaker "+isChecked);
					}

				});

		btnMute = (ToggleButton) findViewById(R.id.btn_mute_video_call);
		// Checked means audio is published, so the mute state is the inverse of this toggle (see
		// isCallMute).
		btnMute.setChecked(true);
		btnMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mParent.publishAudio(isChecked);
			}
		});

		btnFlipCamera = (ImageButton) findViewById(R.id.btn_flip_camera);
		btnFlipCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only indexes 0 and 1 are used. For example, if the front camera was found at
				// index 2, the first tap goes to 0 and the next tap goes to 1.
				if (devices != null && devices.size() > 1) {
					if (miCameraIndex == 0) {
						miCameraIndex = 1;
						ADL.getService()
								.setVideoCaptureDevice(
										new ResponderAdapter(),
										devices.get(miCameraIndex).getId());
					} else {
						miCameraIndex = 0;
						ADL.getService()
								.setVideoCaptureDevice(
										new ResponderAdapter(),
										devices.get(miCameraIndex).getId());
					}
				}
			}
		});

		btnAddUsers = (ImageButton) findViewById(R.id.btn_add_users);
		btnAddUsers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mParent.isCallOnHold()) {
					mParent.addContactsToCall();
				}
			}
		});

		btnOffVideo = (ToggleButton) findViewById(R.id.btn_off_video);

		remote = new VideoView(getContext());
		
		local = new SurfaceView(getContext());
		local.setId(666666);
		local.getHolder().addCallback(this);
		// Places the local preview surface above the remote video surface, so the small preview
		// stays visible over the full-screen remote picture.
		local.setZOrderMediaOverlay(true);
		
		int margin = mParent.getResources().getDimensionPixelSize(R.dimen.voip_video_margin);
		int width_min = mParent.getResources().getDimensionPixelSize(R.dimen.voip_video_width_min);
		int height_min = mParent.getResources().getDimensionPixelSize(R.dimen.voip_video_height_min);
		int widht_med = mParent.getResources().getDimensionPixelSize(R.dimen.voip_video_width_medium);
		int height_med = mParent.getResources().getDimensionPixelSize(R.dimen.voip_video_height_medium);
		
		params_fullscr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params_fullscr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_fullscr.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		local.setLayoutParams(params_fullscr);

		params = new RelativeLayout.LayoutParams(widht_med, height_med);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = margin;
		params.topMargin = margin;

		params_min = new RelativeLayout.LayoutParams(width_min,height_min);
		params_min.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_min.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_min.leftMargin = margin;
		params_min.topMargin = margin;
		
		// A 0x0 size hides the preview but keeps it in the container. onTouch detects this state
		// by a layout height of 0.
		params_cero = new RelativeLayout.LayoutParams(0,0);
		params_cero.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_cero.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		anim_bottom = AnimationUtils.loadAnimation(getContext(),R.anim.anim_alpha_in_out_10_seconds);
		// The animation shows the bottom controls when it starts and hides them again when it
		// ends. Each startAnimation call therefore briefly reveals the controls.
		anim_bottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bottomView.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomView.setVisibility(GONE);
				bottomView.clearAnimation();
			}
		});
		mCallingAnim = (AnimationDrawable) findViewById(R.id.img_calling).getBackground();
		mCallingAnim.setOneShot(false);
		mCallingAnim.start();
		// bottomView is assigned after the listener is created. The listener only reads it once an
		// animation runs, which happens later in createView or onTouch.
		bottomView = findViewById(R.id.voip_bottom_layout);
		
		local.setOnTouchListener(this);
		remote.setOnTouchListener(this);
		
		// Remote goes in at index 0 and local at index 1, so the preview is drawn above the remote
		// video. Both are added only when the container is empty or its first child is not this
		// view's remote.
		if(((RelativeLayout) findViewById(R.id.rela)).getChildCount() == 0){
			((RelativeLayout) findViewById(R.id.rela)).addView(remote,0,params_fullscr);
			((RelativeLayout) findViewById(R.id.rela)).addView(local,1,params_fullscr);
		}
		else if(!((RelativeLayout) findViewById(R.id.rela)).getChildAt(0).equals(remote)){
			((RelativeLayout) findViewById(R.id.rela)).addView(remote,0,params_fullscr);
			((RelativeLayout) findViewById(R.id.rela)).addView(local,1,params_fullscr);
		}
		
		findViewById(R.id.rela).invalidate();

	}

	/**
	 * The stored flags are read later by surfaceChanged and connect(). If the surface changes
	 * before this call, all flags are still false and connect() does nothing.
	 */
	public void configure(boolean outgoing_call, Map<Long, User> users,
			String scopeid, boolean publish_video, boolean makeConnect) {
		mbPublishVideo = publish_video;
		mbMakeConnect = makeConnect;
		mbOutgoingCall = outgoing_call;
		
		createView(outgoing_call, users, publish_video);
	}
	
	public void onConnecting(){
		txtStatus.setText(R.string.connecting_call);
		txtTimer.setVisibility(View.GONE);
	}
	public void onConnected(){
		txtStatus.setText(R.string.calling);
	}	

	/**
	 * Shows the controls that createView hid for outgoing calls and turns on the speaker. The
	 * contacts strip appears only when the adapter holds more than one remote user.
	 */
	@SuppressLint("InlinedApi")
	public void onCallEstablished() {
		btnMute.setVisibility(VISIBLE);
		btnSpeaker.setVisibility(VISIBLE);
		btnOffVideo.setVisibility(VISIBLE);
		btnFlipCamera.setVisibility(VISIBLE);
		btnAddUsers.setVisibility(VISIBLE);
		txtStatus.setText(R.string.calling);
		
		findViewById(R.id.lay_calling_video).setVisibility(View.GONE);
		findViewById(R.id.img_voipcaller).setVisibility(View.GONE);
		txtTimer.setVisibility(View.VISIBLE);
		
		btnSpeaker.setChecked(true);
		
		if(mAdapter != null)
			if(mAdapter.getCount() > 1)
				findViewById(R.id.layout_contacts).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.layout_contacts).setVisibility(View.INVISIBLE);
		
		Logger.d("View","Call Established");
	}

	@SuppressLint("InlinedApi")
	public void onSwitchToVideo() {
		txtStatus.setText(R.string.calling);
		
		findViewById(R.id.lay_calling_video).setVisibility(View.GONE);
		findViewById(R.id.img_voipcaller).setVisibility(View.GONE);
		txtTimer.setVisibility(View.VISIBLE);
	}

	public void onTimerChanged(String duration) {
		txtTimer.setText(duration);
	}

	public void onBusy(){
		txtStatus.setText(R.string.busy);
		Sounds.play(Sounds.VoipSounds.VOIP_BUSY);
	}

	public void onHold() {
		txtStatus.setText(R.string.voip_hold_text);
	}
	
	public void onUserDisconnected(){
		txtStatus.setText(R.string.call_reconnecting);
	}
	
	/**
	 * On an outgoing call, the in-call buttons are hidden until onCallEstablished, and hang-up is
	 * disabled for 1000 ms. Incoming calls can hang up immediately.
	 */
	private void createView(boolean outgoing_call, Map<Long, User> users,
			boolean publish) {
		setEnableVideoButton(true, publish);
		btnSpeaker.setChecked(true);
		
		if(outgoing_call){
			btnEndCall.setEnabled(false);
			btnMute.setVisibility(GONE);
			btnSpeaker.setVisibility(GONE);
			btnOffVideo.setVisibility(GONE);
			btnFlipCamera.setVisibility(GONE);
			btnAddUsers.setVisibility(GONE);
			
			btnEndCall.setEnabled(!outgoing_call);
			// hangup becomes available shortly after an outgoing call starts
			mHandler.postDelayed(new Runnable() {
				public void run() {
					btnEndCall.setEnabled(true);
				}
			}, 1000);
		}
		else
			btnEndCall.setEnabled(true);
		
		// The camera list is requested only once per view. UIThreadResponder delivers the result
		// on the UI thread, so the handler can safely change buttons.
		if(!isDeviceInitialized)
		{
			ADL.getService().getVideoCaptureDeviceNames(new UIThreadResponder<List<Device>>(mParent) {
				
				@Override
				protected void handleError(int code, String message) {
					Logger.e(LOG_TAG, "Failed to get video capture devices.");
				}

				@Override
				protected void handleResult(List<Device> result) {
					isDeviceInitialized = true;
					onGetVideoCaptureDeviceNames(result);

				}
			});
		}
		
		// makeUsersLayout creates mAdapter, so addUser, removeUser and readaptGrid do nothing
		// useful until configure has run.
		makeUsersLayout(users);
		
		bottomView.startAnimation(anim_bottom);
	}
	
	public void onResume() {
		remote.onResume();
	}

	public void onPause() {
		remote.onPause();
	}

	/**
	 * Resets the preview to full screen, clears the remote sink, and forgets the rendered user, so
	 * the next addUser with a sink renders again.
	 */
	public void onStop() {
		local.setLayoutParams(params_fullscr);
		remote.stop();
		remote.setSinkId("");	
		mCurrentRenderedUser = new User();
	}
	
	public void maximizeLocalSurface(){
		local.setLayoutParams(params_fullscr);
		local.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * The 10-pixel left and top padding applies only to the medium and min sizes. The full-screen
	 * and zero-size states reset padding to 0.
	 */
	public void resizeLocalSurfaceMedium(){
		local.setLayoutParams(params);
		local.setPadding(10, 10, 0, 0);
	}
	
	public void resizeLocalSurfaceMin(){
		local.setLayoutParams(params_min);
		local.setPadding(10, 10, 0, 0);
	}
	
	public void minimizeLocalSurface(){
		local.setLayoutParams(params_cero);
		local.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Stores the camera list and selects the front camera's index. If several ids match, the last
	 * one wins. With no front camera, the index stays 0 and the flip button is hidden.
	 */
	private void onGetVideoCaptureDeviceNames(List<Device> res) {
		devices = res;
		boolean bFoundFront = false;
		miCameraIndex = 0;
		for (int i = 0; i < devices.size(); i++) {
			Logger.d(LOG_TAG, "Camera Device Name: " + devices.get(i).getId());
			if (devices.get(i).getId()
					.equals(VideoCaptureDevice.FRONT_CAMERA.getId())) {
				miCameraIndex = i;
				Logger.d(LOG_TAG, "Found Front facing camera: " + i);
				bFoundFront = true;
			}
		}
		if (!bFoundFront) {
			btnFlipCamera.setVisibility(INVISIBLE);
		}
	}


	/**
	 * Turns video on in the middle of a call. After capture starts, it applies the chosen camera,
	 * hands the sink id to the parent, shrinks the preview to min and publishes video. Unlike
	 * startLocalVideo, it never calls connect().
	 */
	public void activateVideo() {
		if (!mbLocalVideoStarted) {
			mbLocalVideoStarted = true;
			Logger.e(LOG_TAG, "-------- ACTIVATING VIDEO ------");
			// The flag was set before this asynchronous call, so a second tap while the start is
			// pending does not request capture again.
			ADL.getService().startLocalVideo(
					new UIThreadResponder<String>(mParent) {
						@Override
						protected void handleResult(String result) {
							Logger.e(LOG_TAG,
									"-------- LOCAL VIDEO ACTIVATED ------");

							Logger.d(LOG_TAG, "Setting Video "
											+ "Capture Device...");
							if (devices != null && !devices.isEmpty())
								ADL.getService().setVideoCaptureDevice(
										new ResponderAdapter(),
										devices.get(miCameraIndex)
												.getId());
							mParent.setLocalVideoSink(result);
							resizeLocalSurfaceMin();
							mParent.publishVideo(true);
							btnOffVideo.setChecked(false);
						}

						@Override
						protected void handleError(int errCode,
								String errMessage) {
							Logger.e(LOG_TAG,
									"Failed to start local video. "
											+ errMessage);
						}
					}, local);
		}
	}

	/**
	 * Starts capture on the local surface for call setup. On success, the preview fills the screen
	 * and connect() runs, so connecting waits for local video in this path.
	 */
	public void startLocalVideo() {
		if (!mbLocalVideoStarted) {
			mbLocalVideoStarted = true;
			ADL.getService().startLocalVideo(
					new UIThreadResponder<String>(mParent) {
						@Override
						protected void handleResult(String result) {
							Logger.e(LOG_TAG,
									"-------- LOCAL VIDEO STARTED ------");

							Logger.d(LOG_TAG, "Setting Video "
											+ "Capture Device...");
							if (devices != null && !devices.isEmpty())
								ADL.getService().setVideoCaptureDevice(
										new ResponderAdapter(),
										devices.get(miCameraIndex)
												.getId());
							mParent.setLocalVideoSink(result);
							maximizeLocalSurface();
							btnOffVideo.setChecked(false);
							connect();
						}

						@Override
						protected void handleError(int errCode,
								String errMessage) {
							Logger.e(LOG_TAG,
									"Failed to start local video. "
											+ errMessage);
						}
					}, local);
		}
	}

	/**
	 * The sink id and the started flag are cleared only when the service reports success.
	 */
	public void stopLocalVideo() {
		ADL.getService().stopLocalVideo(
				new UIThreadResponder<Void>(mParent) {
					@Override
					protected void handleResult(Void result) {
						mParent.setLocalVideoSink("");
						mbLocalVideoStarted = false;
					}

					@Override
					protected void handleError(int errCode,
							String errMessage) {
						Logger.e(LOG_TAG, "Failed to stop local video");
					}
				});
	}

	/**
	 * Runs at most once per configure: outgoing calls use onConnect, and incoming ones use
	 * onConnectForVideo with the current publish flag.
	 */
	private void connect() {
		if (mbMakeConnect) {
			mbMakeConnect = false;
			
			if(mbOutgoingCall)
				mParent.onConnect(true, false, false);
			else
				mParent.onConnectForVideo(mbPublishVideo);
		}
	}

	/**
	 * Only the remote view reacts to a resolution change. A local resize request is ignored.
	 */
	public void resize(boolean bLocal, int nWidth, int nHeight) {
		if (!bLocal) {
			remote.resolutionChanged(nWidth, nHeight);
		}


	}

	/**
	 * Incoming calls that do not publish video connect straight away. All other cases start local
	 * video first, which connects on success. The guard flags make repeated surface changes
	 * harmless.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Logger.d(LOG_TAG, "SURFACE CHANGED");
		if (!mbOutgoingCall && !mbPublishVideo)
			connect();
		else
			startLocalVideo();
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Logger.d(LOG_TAG, "SURFACEVIEW CREATED...");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	/**
	 * Checked means video is off, so bPublish true leaves the toggle unchecked. The state is set
	 * before the listener is attached, so this initial setChecked does not trigger the listener.
	 */
	public void setEnableVideoButton(boolean bEnable, final boolean bPublish) {
		if (bEnable) {
			btnOffVideo.setChecked(!bPublish);
			btnOffVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Turning video on starts capture only if it was not started yet; otherwise
					// only the flag changes. Turning it off hides the preview at 0x0 and tells the
					// parent.
					mbPublishVideo = !isChecked;
					if (mbPublishVideo) {							
						if (!mbLocalVideoStarted)
							activateVideo();
					} else {
						minimizeLocalSurface();
						mParent.onDisableVideo();
					}
				}
			});
		} else {
			btnOffVideo.setOnCheckedChangeListener(null);
		}
	}

	/**
	 * Stops remote rendering and local capture before the parent hangs up.
	 */
	private void endCall() {
		remote.stop();
		stopLocalVideo();
		mParent.hangupCall();
	}

	/**
	 * The mute toggle is checked when audio is on, hence the inversion here and in setCallMute.
	 */
	public boolean isCallMute() {
		return !btnMute.isChecked();
	}
	
	public void setCallMute(boolean isMute)
	{
		btnMute.setChecked(!isMute);
	}
	
	public boolean isCallSpeakerActive() {
		return btnSpeaker.isChecked();
	}
	
	public boolean isVideoEnabled(){
		return !btnOffVideo.isChecked();
	}
	
	public boolean isCameraInitialized() {
		return isDeviceInitialized;
	}
	
	public void setCallSpeakerActive(boolean isSpeakerActive) {
		btnSpeaker.setChecked(isSpeakerActive);
	}
	
	/**
	 * -1 marks that no touch position has been recorded yet.
	 */
	private float lastX = -1, lastY = -1;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// An event counts as a real touch only when its coordinates differ from the previous
		// event, so repeated events at the same point are ignored. The method always returns
		// false, so the event keeps being dispatched.
		boolean isRealTouch = false;
		
		if (lastX == -1) {
			lastX = event.getX();
			lastY = event.getY();
			isRealTouch = true;
		}
		else if (lastX != event.getX() || lastY != event.getY()) {
			lastX = event.getX();
			lastY = event.getY();
			isRealTouch = true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN && isRealTouch)
		{
		
			// Tapping a full-screen preview shows the controls. Tapping the remote view while the
			// preview is hidden and y is above 120 brings back the medium preview when publishing.
			// Tapping the preview steps medium to min, then min to zero.
			if (v.equals(local) && v.getLayoutParams().height == LayoutParams.MATCH_PARENT && bottomView.getVisibility() != VISIBLE)
					bottomView.startAnimation(anim_bottom);
			else if (v.equals(remote) && local.getLayoutParams().height == 0 && event.getY() > 120.0f)
			{
				if(mbPublishVideo)
					local.setLayoutParams(params);									
				bottomView.startAnimation(anim_bottom);
			}
			else if (v.equals(remote) && bottomView.getVisibility() != VISIBLE)
				bottomView.startAnimation(anim_bottom);
			else if(v.equals(local) && v.getLayoutParams().equals(params))
			{
				if (mbPublishVideo) 
					v.setLayoutParams(params_min);
			}
			else if(v.equals(local) && v.getLayoutParams().equals(params_min))
			{
				if (mbPublishVideo) 
					v.setLayoutParams(params_cero);
			}
		}		
		return false;
	}

	public void enableHangup() {
		btnEndCall.setEnabled(true);
	}

	/**
	 * The first user who arrives with a video sink is rendered when nothing is shown yet.
	 * Otherwise the current selection is reapplied after the adapter changes.
	 */
	public void addUser(User u) {
		if (mAdapter != null) {
			mAdapter.addItem(u);

			if (mCurrentRenderedUser.isEmpty()) {
				if (!(TextUtils.isEmpty(u.videoSinkId))) {
					renderUser(u);
				} else {
					mAdapter.setSelected(mCurrentRenderedUser);
				}
			}			
			
			if(mAdapter.getCount() > 1)
				findViewById(R.id.layout_contacts).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.layout_contacts).setVisibility(View.INVISIBLE);
			
			readaptGrid();
		}
	}

	public void removeUser(User u) {
		if (mAdapter != null) {
			mAdapter.removeItem(u);

			// Users are matched by userid. If the removed user was on screen, the parent picks the
			// next one; if local video is off, the parent may fall back to audio.
			if (u.userid == mCurrentRenderedUser.userid) {
				if(isVideoEnabled())
					mParent.renderNextUserOrStopRemoteVideo();
				else 
					mParent.renderNextUserOrSwitchToAudio();						
			}
			else if (mCurrentRenderedUser.isEmpty()) {
				mParent.renderNextUserOrStopRemoteVideo();
			}else {				
				mAdapter.setSelected(mCurrentRenderedUser);
			}
			
			if(mAdapter.getCount() > 1)
				findViewById(R.id.layout_contacts).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.layout_contacts).setVisibility(View.INVISIBLE);
			
			readaptGrid();
		}
	}

	public void updateUser(User u) {
		if (mAdapter != null) {
			mAdapter.updateItem(u);
		}
	}

	public String getCurrentSinkId() {
		return remote.getSinkId();
	}
	
	public void setEmptyCurrentSinkId(){
		remote.stop();
		remote.setSinkId(null);		
	}

	/**
	 * The remote view is stopped before its sink changes and then restarted with the new sink. A
	 * copy of the user is kept. The preview drops to min unless it is already min or video is off.
	 */
	public void renderUser(User u) {
		remote.stop();
		remote.setSinkId(u.videoSinkId);
		remote.start();
		remote.onResume();
		mCurrentRenderedUser = new User(u);
		
		if(!local.getLayoutParams().equals(params_min) && isVideoEnabled()){
			resizeLocalSurfaceMin();
		}
		mAdapter.setSelected(u);
		mAdapter.notifyDataSetChanged();
	}
	
	public User getCurrentUser(){
		return mCurrentRenderedUser;
	}
	
	private void makeUsersLayout(final Map<Long, User> list) {
		
		// the local user is stored under key -1
		final User my = list.get(-1L);
		
		grid = (HorizontalListView) findViewById(R.id.grid_callers);
		grid.setHorizontalFadingEdgeEnabled(true);
		grid.setScrollbarFadingEnabled(true);
		
		// Ending a caller from the strip hangs up that user through the parent and then removes
		// them locally, which may switch the rendered stream.
		mAdapter = new ImageAdapter(mParent, new ImageAdapter.AdapterEvents() {
											
			@Override
			public void onEndClicked(Object o) {
				mParent.hangupUser((User) o, true);
				removeUser((User) o);
			}
		}, mParent.isOwner());
		
		final TextView tv = (TextView) findViewById(R.id.voip_calling_display);
		String names = "";
		
		for (User u : list.values()) {
			// This is an identity comparison against the local user's entry, so only remote users
			// are listed and named.
			if (u != my) { 
				names += u.name + ", ";
				mAdapter.addItem(u);
			}
		}
	
		grid.setAdapter(mAdapter);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {

				User user = (User) mAdapter.getItem(pos);
				
				// Only connected users can be selected. A user without a sink who publishes only
				// audio shows the audio-only label instead of changing the remote view.
				if (user.status.equals(UserStatus.connected)) {
					tv.setText(user.name);
					
					if (!TextUtils.isEmpty(user.videoSinkId)) {						
						renderUser(user);
						findViewById(R.id.tv_only_audio).setVisibility(GONE);
					}
					else if(user.stream.equals(UserStreamStatus.audio_published))
						findViewById(R.id.tv_only_audio).setVisibility(VISIBLE);						

					mAdapter.setSelected(user);
				}
			}
		});
		
		// Two entries means the local user plus one remote user. The name and photo are taken from
		// the stored contact, and that step is skipped if no contact matches the userid.
		if(list.size() == 2)
		{
			findViewById(R.id.layout_contacts).setVisibility(View.GONE);
			
			for(User u: list.values()){
				if(!(u == my))
				{
					ImageView imgCaller = (ImageView) findViewById(R.id.img_voipcaller);
					Contact c = ContactsHelper.getHelper(mParent).getFullContactByUserId(String.valueOf(u.userid));
					if (c == null)
						continue;
					
					tv.setText(c.getProfile().getDisplayName());
					String uri =c.getProfile().getMediumPhotoUri();
					if(uri != null){
						imgCaller.setImageBitmap(BitmapFactory.decodeFile(uri));
					}
				}
			}
		}
		else {
			findViewById(R.id.layout_contacts).setVisibility(View.VISIBLE);
			findViewById(R.id.img_voipcaller).setVisibility(View.GONE);
			
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			// The loop adds ", " after every name, and the substring removes the final character
			// of that joined text.
			tv.setText(
					names.substring(
							0,
							names.length() - 1));
			
			// After 2 s the strip scrolls to its end, and 2.6 s later it scrolls back to the
			// start, showing every caller once.
			grid.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					grid.scrollToEnd();
					grid.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							grid.scrollToStart();
						}
					}, 2600);
					
				}
			}, 2000);
		}
				
		readaptGrid();
	}

	/**
	 * The strip width follows the number of remote users: 1 uses the min dimension, 2 uses the
	 * medium one, and more fill the parent.
	 */
	private void readaptGrid()
	{
		if(mAdapter.getCount() == 1)
			grid.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.voip_grid_callers_size_min);
		else if(mAdapter.getCount() == 2)
			grid.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.voip_grid_callers_size_med);
		else grid.getLayoutParams().width = LayoutParams.MATCH_PARENT;
	}

	/**
	 * true routes call audio to the loudspeaker and false to the phone earpiece speaker.
	 */
	private void setSpeaker(boolean on) {
		ADL.getService().setAudioOutputDevice(
				ADL.r(),
				on ? AudioOutputDevice.LOUD_SPEAKER
						: AudioOutputDevice.PHONE_SPEAKER);
	}

}
