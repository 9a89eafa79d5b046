/*
 * Hosts a broadcast viewer screen built from a chat child fragment and a bottom panel child
 * fragment, both taken from the inflated layout and given the room id read from the "room"
 * argument. Connection and pause events arriving through the BaseLiveFragment overrides toggle a
 * status overlay and are forwarded to the bottom panel. The bottom panel's open and close requests
 * resize its container. Messages typed there pass to the host through BroadcastViewerEvents, whose
 * listener must be set before the first message is sent.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.Logger;

public class BroadcastViewerFragment extends BaseLiveFragment implements BroadcastViewerBottomFragment.BottomFragmentEvents{
    private static final String LOG_TAG = BroadcastViewerFragment.class.getSimpleName();

    private String mRoomId;
    /**
     * Events sent to the host of this fragment
     */
    public interface BroadcastViewerEvents {
        /**
         * Dispatches a chat message written in the broadcast
         * @param message
         */
        void dispatchMessage(String message);
    }
    private BroadcastViewerEvents mCallback;
    public void setFragmentEventListener(BroadcastViewerEvents callback) {mCallback = callback;}

    /**
     * Child fragments
     */
    private BroadcastChatFragment mChatFragment;
    /**
     * Receives this fragment as its listener, so its open, close and send events come back here.
     */
    private BroadcastViewerBottomFragment mBottomFragment;

    /**
     * Views
     */
    private View mBottomContainerView;
    /**
     * Overlay shown while connecting, disconnected or paused, with the two status text views
     * inside it.
     */
    private View mDisconnectedView;
    private TextView mTvConnectionStatus;
    private TextView mTvConnectionStatusSubtitle;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to place a view, so nothing is inflated.
        if (container == null) {
            return null;
        }
        // The arguments must hold the room id under "room"; it is handed to both child fragments.
        mRoomId = getArguments().getString("room");
        // layout
        View v = inflater.inflate(R.layout.layout_broadcast_viewer_main_fragment, container, false);
        mBottomContainerView = v.findViewById(R.id.lay_broadcast_container_bottom_fragment);
        // fragments
        mChatFragment = (BroadcastChatFragment)getChildFragmentManager().findFragmentById(R.id.broadcast_chat_fragment);
        mChatFragment.setRoomId(mRoomId);
        mBottomFragment = (BroadcastViewerBottomFragment)getChildFragmentManager().findFragmentById(R.id
                .broadcast_viewer_bottom_fragment);
        mBottomFragment.setBottomFragmentEventsListener(this);
        mBottomFragment.setRoomId(mRoomId);
        // Starts the bottom container collapsed; like every resize, the change lands 300 ms later.
        onOpenCloseRequest(false);

        mDisconnectedView = v.findViewById(R.id.lay_broadcast_disconnected);
        // Stays hidden until a connection state method shows it.
        mDisconnectedView.setVisibility(View.GONE);
        mTvConnectionStatus = (TextView)v.findViewById(R.id.tv_broadcast_status_title);
        mTvConnectionStatusSubtitle = (TextView)v.findViewById(R.id.tv_broadcast_status_subtitle);
        Logger.d(LOG_TAG, "on create view");
        return v;
    }

    /**
     * Broadcast connecting
     */
    @Override
    public void broadcastConnecting() {
        mDisconnectedView.setVisibility(View.VISIBLE);
        mTvConnectionStatus.setText(R.string.broadcast_connecting_upper);
        // The subtitle is cleared so text left by a disconnect or pause does not remain under the
        // connecting title.
        mTvConnectionStatusSubtitle.setText("");
    }

    /**
     * Broadcast Connected
     */
    @Override
    public void broadcastConnected() {
        // A first connection is handled the same way as a reconnection.
        broadcastReconnected();
    }

    /**
     * Broadcast Disconnected
     */
    @Override
    public void broadcastDisconnected() {
        mDisconnectedView.setVisibility(View.VISIBLE);
        mTvConnectionStatus.setText(R.string.broadcast_lost_connection_upper);
        mTvConnectionStatusSubtitle.setText(R.string.broadcast_try_reconnect);
        // Also resets the bottom panel's connected-users count to zero.
        mBottomFragment.onBroadcastDisconnected();
    }

    /**
     * Broadcast Reconnected
     */
    @Override
    public void broadcastReconnected() {
        mDisconnectedView.setVisibility(View.GONE);
        mBottomFragment.onBroadCastConnected();
    }

    /**
     * Broadcast Paused
     */
    @Override
    public void broadcastPaused() {
        mDisconnectedView.setVisibility(View.VISIBLE);
        mTvConnectionStatus.setText(R.string.broadcast_is_paused_upper);
        mTvConnectionStatusSubtitle.setText(R.string.broadcast_paused_subtitle);
        // The bottom panel hides the keyboard, asks to close and disables its input until
        // broadcastResumed.
        mBottomFragment.broadcastPaused();
    }

    /**
     * Broadcast Resumed
     */
    @Override
    public void broadcastResumed() {
        mDisconnectedView.setVisibility(View.GONE);
        mBottomFragment.broadcastResumed();
    }

    /**
     * Handle bottom fragment events
     * @param isOpen
     */
    @Override
    public void onOpenCloseRequest(boolean isOpen) {
        // Both branches post the layout change to the container's queue 300 ms ahead; posted
        // runnables run in order, so after quick toggles the last request posted decides the final
        // size.
        if (isOpen) {
            mBottomContainerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Opening lets the container fill its parent in both directions.
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    mBottomContainerView.setLayoutParams(p);
                    mBottomContainerView.requestLayout();
                }
            }, 300);
        } else {
            mBottomContainerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // close
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
                            getResources().getDisplayMetrics());
                    // Closing makes the container 90dp tall and pinned to the parent's bottom;
                    // e.g. at a display density of 2.0 that is 180 px, with any fraction dropped
                    // by the int cast.
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int)px);
                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mBottomContainerView.setLayoutParams(p);
                    mBottomContainerView.requestLayout();
                }
            }, 300);
        }
    }

    /**
     * Resend message request
     * @param message
     */
    @Override
    public void sendMessage(String message) {
        // Messages are passed on unchanged; the host's dispatchMessage decides where they go.
        mCallback.dispatchMessage(message);
    }
}
