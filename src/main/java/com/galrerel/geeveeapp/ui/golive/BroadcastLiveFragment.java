/*
 * Hosts the live broadcast screen: a top bar with chat, camera and stop controls, a connection
 * overlay, and two child fragments declared in the layout, a chat panel and the bottom panel. It
 * reads the room id from the "room" argument, hands it to both children and registers itself as
 * the bottom panel's listener, so open and close requests are applied here by resizing the bottom
 * container while add-user and kick events pass on to BroadcastLiveEvents. The broadcast methods
 * switch between connecting, lost-connection and live states and keep the bottom panel's status
 * light in step. A listener must be set before any control is used.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.Logger;

public class BroadcastLiveFragment extends BaseLiveFragment implements BroadcastLiveBottomFragment.BottomFragmentEvents{
	
	private static final String LOG_TAG = BroadcastLiveFragment.class.getSimpleName();

	/**
	 * Both children are looked up by id through the child fragment manager, so the inflated layout
	 * must declare them.
	 */
	private BroadcastLiveBottomFragment mBottomFragment;
	private BroadcastChatFragment mChatFragment;
	
	private View mTopView;
	
	private View mDisconnectedView;
	private TextView mTvConnectionStatus;
	private TextView mTvConnectionStatusSubtitle;
	
	private ImageButton btnStopChat;
	private ImageButton btnChangeCamera;
	private Button btnStopBroadcast;
	
	private View mBottomContainerView;
	
	private BroadcastLiveEvents mCallback;
	private Animation mAnimForBottomFragmentDown;
	
	public static interface BroadcastLiveEvents{
		public void onAddUsersRequest();
		public void onCameraChanged();
		public void onChatStateChanged();
		public void onBroadcastStopped();
		public void onUserKicked(String userId);
	}
	
	public void setFragmentEventsListener(BroadcastLiveEvents listener)
	{
		this.mCallback = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(LOG_TAG, "on create");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d(LOG_TAG, "on activity created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
        if (container == null) {
            return null;
        }else{
        	v = inflater.inflate(R.layout.layout_broadcast_live_main_fragment, container,false);
        	mBottomContainerView = v.findViewById(R.id.lay_broadcast_container_bottom_fragment);

        	// Arguments must carry a "room" string; with no arguments set, getArguments returns
        	// null and this line throws.
        	mChatFragment = (BroadcastChatFragment)getChildFragmentManager().findFragmentById(R.id.broadcast_live_fragment_chat);
        	mChatFragment.setRoomId(getArguments().getString("room"));
        	mBottomFragment = (BroadcastLiveBottomFragment)getChildFragmentManager().findFragmentById(R.id.broadcast_live_fragment_bottom);
        	mBottomFragment.setBottomFragmentEventsListener(this);
        	mBottomFragment.setRoomId(getArguments().getString("room"));
        	// Starts with the bottom panel collapsed to its 45dp strip.
        	onOpenCloseRequest(false);

            mDisconnectedView = v.findViewById(R.id.lay_broadcast_disconnected);
            mTvConnectionStatus = (TextView)v.findViewById(R.id.tv_broadcast_status_title);
            mTvConnectionStatusSubtitle = (TextView)v.findViewById(R.id.tv_broadcast_status_subtitle);
            mTopView = v.findViewById(R.id.lay_broadcast_top);
            // The overlay stays hidden until broadcastConnecting or broadcastDisconnected shows
            // it.
            mDisconnectedView.setVisibility(View.GONE);
            
            btnStopChat = (ImageButton)v.findViewById(R.id.btn_stop_chat);
            btnChangeCamera = (ImageButton)v.findViewById(R.id.btn_flip_camera);
            btnStopBroadcast = (Button)v.findViewById(R.id.btn_stop);
            
            btnStopChat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCallback.onChatStateChanged();
					mChatFragment.switchChatVisibility();
				}
			});
            // Flips the selected state on press and returns false so the click listener above
            // still runs; each tap therefore toggles the icon exactly once.
            btnStopChat.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						btnStopChat.setSelected(!btnStopChat.isSelected());
					}
					return false;
				}
			});
            
            btnChangeCamera.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						mCallback.onCameraChanged();
				}
			});
            
            btnStopBroadcast.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After reporting the stop, hides the top bar and overlay, tears down the chat
					// view, shows the end summary in the bottom panel and expands that panel to
					// fill the screen.
					mCallback.onBroadcastStopped();
					mTopView.setVisibility(View.GONE);
					mDisconnectedView.setVisibility(View.GONE);
					
					mChatFragment.onDestroyView();
					updateBroadcastStatus();
					onOpenCloseRequest(true);
				}
			});
            
            Logger.d(LOG_TAG, "on create view");
        }
        
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		setAnimations();
	}
	
	public void broadcastConnecting()
	{
		mDisconnectedView.setVisibility(View.VISIBLE);
		mTvConnectionStatus.setText(R.string.broadcast_connecting_upper);
		mTvConnectionStatusSubtitle.setText("");
		mTopView.setVisibility(View.GONE);
	}
	
	/**
	 * A first connection is shown the same way as a reconnection.
	 */
	public void broadcastConnected()
	{
		broadcastReconnected();
	}
	
	public void broadcastDisconnected()
    {
    	// Shows the overlay with a retry message, hides the top bar and switches the bottom
    	// panel's light to not live.
    	mDisconnectedView.setVisibility(View.VISIBLE);
		mTvConnectionStatus.setText(R.string.broadcast_lost_connection_upper);
		mTvConnectionStatusSubtitle.setText(R.string.broadcast_try_reconnect);
		mTopView.setVisibility(View.GONE);
		mBottomFragment.onBroadcastDisconnected();
    }
    
    public void broadcastReconnected()
    {
    	// Hides the overlay, restores the top bar and switches the bottom panel's light back to
    	// live.
    	mDisconnectedView.setVisibility(View.GONE);
    	mTopView.setVisibility(View.VISIBLE);
    	mBottomFragment.onBroadCastConnected();
    }
    
    public void broadcastPaused()
    {
    	
    }
    
    public void broadcastResumed()
    {
    	
    }
    
    private void setAnimations()
    {
    	
    }
    
    @Override
    public void onAddUsersRequest() {
    	mCallback.onAddUsersRequest();
    }
    
    private void updateBroadcastStatus()
    {
    	mBottomFragment.broadcastFinished();
    }

    @Override
    public void onOpenCloseRequest(boolean open) {
    	// Open fills the parent; closed is a strip pinned to the bottom whose height converts 45dp
    	// to pixels, for example 45 times density 2.0 gives 90px, truncated by the int cast.
    	if(open)
        {
            RelativeLayout.LayoutParams p;
            p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            mBottomContainerView.setLayoutParams(p);
            mBottomContainerView.requestLayout();
            
        }else{
        	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)px);
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mBottomContainerView.setLayoutParams(p);
            mBottomContainerView.requestLayout();
        }
    }
    
	@Override
	public void onUserKicked(String userid) {
		mCallback.onUserKicked(userid);
	}

}
