/*
 * Shows the number of incoming contacts on the friends tab badge and on FriendsFragment's
 * notifications badge. observe registers the instance on the incoming-contacts URI. Each change
 * recounts the contacts through ContactsHelper and pushes the same number to both places.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.main.fragments.FriendsFragment;
import com.galrerel.geeveeapp.utils.TabsUtil;

public class FriendsObserver extends ContentObserver {

	private ActionBar.Tab tabView;
	private Context mContext;
	public FriendsObserver(Handler handler, ActionBar.Tab friendsTab,Context context) {
		super(handler);
		this.tabView = friendsTab;
		mContext = context;
	}
	
    public void observe(Context context) {		        
        ContentResolver resolver = context.getContentResolver();				
        // false limits notifications to this exact URI.
        resolver.registerContentObserver(Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsincominglist"), false, this);

    }
    
    @Override
    public void onChange(boolean selfChange) {    	
    	updateInvitesNumbers();
    }

	private void updateInvitesNumbers() {
		int count = ContactsHelper.getHelper(mContext).countGalreRelContactsIncoming();
	    TabsUtil.updateTabBadge(tabView, count);
	    // The static instance is null when no fragment has set it; in that case only the tab badge
	    // is updated.
	    if(FriendsFragment.instance != null){
	    	FriendsFragment.instance.updateNotificationsBadge(count);
	    }
	}

}
