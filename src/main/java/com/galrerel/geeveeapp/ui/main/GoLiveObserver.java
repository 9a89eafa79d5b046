/*
 * Keeps an incoming-broadcast count on screen in step with the broadcasts content provider. Once
 * observe registers it, each change notification rereads the counter and pushes it to the given
 * tab's badge and, when one exists, to the friends fragment's badge.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.ui.main.fragments.FriendsFragment;
import com.galrerel.geeveeapp.utils.TabsUtil;

public class GoLiveObserver extends ContentObserver {

	private ActionBar.Tab tabView;
	private Context mContext;
	
	public GoLiveObserver(Handler handler,ActionBar.Tab tabView,Context mContext) {
		super(handler);
		this.tabView=tabView;
		this.mContext=mContext;
	}

	public void observe(Context mContext){
		ContentResolver resolver = mContext.getContentResolver();
		// Passing false means only notifications for this exact URI or its ancestors reach
		// onChange, not ones for rows below it.
		resolver.registerContentObserver(BroadcastProvider.CONTENT_URI_BROADCASTS,false, this);
	}
	
	
	@Override
	public void onChange(boolean selfChange) {
		updateBroadcasts();
		
	}
	
	private void updateBroadcasts(){
		int count=BroadcastHelper.getHelper(mContext).getBroadcastIncomingCounter();

		TabsUtil.updateTabBadge(tabView, count);
		// The fragment is reached through a static field, so its badge is updated only while that
		// field is set.
		if(FriendsFragment.instance!=null){
			FriendsFragment.instance.updateNotificationsBadge(count);
		}
	}

	
	
}
