/*
 * Keeps a tab's badge equal to the number of unread chat messages. Once observe has registered the
 * instance on the chats list URI, each change recounts them through ChatsHelper and updates the
 * badge.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.utils.TabsUtil;

public class ChatMessagesObserver extends ContentObserver {
	private ActionBar.Tab tabView;
	private Context mContext;
	
	public ChatMessagesObserver(Handler handler, ActionBar.Tab chatTab, Context context) {
		super(handler);
		tabView = chatTab;
		mContext = context;
	}

	public void observe(Context context) {		        
		ContentResolver resolver = context.getContentResolver();				
		// false limits notifications to this exact URI.
		resolver.registerContentObserver(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), false, this);
	}
	
	@Override
	public void onChange(boolean selfChange) {		
		updateMessagesNumbers();
	}

	private void updateMessagesNumbers() {
		// The count is taken in full on every change, whatever selfChange says.
		int count = ChatsHelper.getHelper(mContext).countUnreadMessages();
	    TabsUtil.updateTabBadge(tabView, count);
	}

}
