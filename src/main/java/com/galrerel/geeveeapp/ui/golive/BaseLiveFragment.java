/*
 * Declares the broadcast connection-state callbacks that each concrete live fragment must
 * implement: connecting, connected, paused, resumed, reconnected and disconnected.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.support.v4.app.Fragment;

/**
 * Common actions/etc to all broadcast fragments
 */
public abstract class BaseLiveFragment extends Fragment {
	
	public abstract void broadcastReconnected();
	
	public abstract void broadcastResumed();
	
	public abstract void broadcastPaused();
	
	public abstract void broadcastDisconnected();
	
	public abstract void broadcastConnecting();
	
	public abstract void broadcastConnected();
	
}
