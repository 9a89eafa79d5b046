/*
 * Watches the chats content provider on behalf of a chat room showing one chat id. After observe
 * registers it, each notification looks the chat up again and, if it is gone, finishes the hosting
 * chat room activity. unregisterObserver stops the callbacks through the context given at
 * construction.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;

public class GroupChatMessagesObserver extends ContentObserver {

    private Context mContext;
    private long id;


    public GroupChatMessagesObserver(Handler handler, Context mContext,long id) {
        super(handler);
        this.mContext = mContext;
        this.id=id;

    }

    public void observe(Context mContext) {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.registerContentObserver(ChatProvider.CONTENT_URI_CHATS, false, this);
    }


    @Override
    public void onChange(boolean selfChange) {

        updateGroup();

    }

    // Closes the open chat room once its chat no longer exists
    private void updateGroup() {

        Chat chat=ChatsHelper.getHelper(mContext).getChat(id);

        // A missing row and a chat whose id is 0 are both treated as deleted.
        if(chat==null || chat.getId()==0){
            if(mContext instanceof ChatRoomActivity){
                // The activity is finished only while its window has focus; otherwise this change
                // is ignored and nothing is closed.
                boolean isopen=((ChatRoomActivity)mContext).hasWindowFocus();
                if(isopen){
                    ((ChatRoomActivity) mContext).finish();
                }

            }
        }

    }



    public void unregisterObserver() {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.unregisterContentObserver(this);

    }
}
