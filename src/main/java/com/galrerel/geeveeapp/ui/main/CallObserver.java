/*
 * Keeps a tab's badge equal to the number of missed calls. observe must be called to register the
 * instance on three call URIs. Each change re-queries the lost calls through CallHelper and sets
 * the badge to the row count.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.provider.CallProvider;
import com.galrerel.geeveeapp.utils.TabsUtil;

public class CallObserver extends ContentObserver {
	private ActionBar.Tab tabView;
	private Context mContext;
	
	public CallObserver(Handler handler, ActionBar.Tab callTab, Context context) {
		super(handler);
		this.tabView = callTab;
		mContext = context;
	}
	
	public void observe(Context context) {		        
		ContentResolver resolver = context.getContentResolver();				
		// false means only notifications for exactly these URIs arrive, not for paths below them.
		resolver.registerContentObserver(Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "callsall"), false, this);					
		resolver.registerContentObserver(Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "contactscalls"), false, this);
		//register lost call
		resolver.registerContentObserver(Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "callslosts"), false, this);
	}
	
	@Override
	public void onChange(boolean selfChange) {		
		updateCallsLost();
	}

	private void updateCallsLost() {
		int count = 0;
		// A null cursor or zero rows gives a badge of 0; the cursor is closed once it has been
		// counted.
		Cursor c = CallHelper.getHelper(mContext).getLostCalls();
		if (c != null) {
			if (c.getCount() > 0) {
				count = c.getCount();
			}
			c.close();
		}
	    TabsUtil.updateTabBadge(tabView, count);
	}
	
}
