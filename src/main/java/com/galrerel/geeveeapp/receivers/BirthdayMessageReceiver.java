/*
 * Once per day, adds a birthday notice to the chat of every contact the profile helper returns,
 * and creates the chat row if none exists. The stored day is updated before the query runs, so a
 * second broadcast on the same day finds todayLong not greater and does nothing. For each cursor
 * row it inserts an advice-type message, points the chat's last_message_id at it, sets
 * messages_unread to 1, and notifies the list and last chat URIs so observers refresh.
 */
package com.galrerel.geeveeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class BirthdayMessageReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        long todayLong = TimeUtils.getLongForToDay();

        if (todayLong > Settings.getAppPrefs().getBirthdayShown()) {
            Settings.getAppPrefs().setBirthdayShown(todayLong);
            Cursor c = ContactsProfileHelper.getHelper(context).getBirthdayContacts();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        // The chat key is the numeric user_id followed by
                        // XMPPAdapter.BARE_ADDRESS; the same string is matched against xmpp_user
                        // below.
                        String userId = c.getLong(c.getColumnIndex("user_id")) + XMPPAdapter.BARE_ADDRESS;
                        String displayName = c.getString(c.getColumnIndex("display_name"));
                        String message_body = context.getString(R.string.chat_message_birthday, displayName);
                        Mensaje birthday_message = new Mensaje(userId, 0, message_body, new Date().getTime(), 3);
                        birthday_message.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
                        long id = ChatMessagesHelper.getHelper(context).insert(ChatMessagesHelper.getHelper(context).composeValues(birthday_message));
                        if (!ChatsHelper.getHelper(context).existsChatForUser(userId)){
                            final ContentValues cv = new ContentValues();
                            cv.put("xmpp_user", userId);
                            // StringUtils.parseName returns the part of the address before "@",
                            // which gives back the plain user id.
                            cv.put("user_id", StringUtils.parseName(userId));
                            cv.put("is_room", false);
                            cv.put("last_message_id", id);
                            cv.put("messages_unread", 1);
                            context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);
                        }else{
                            final ContentValues cvunread = new ContentValues();
                            cvunread.put("last_message_id", id);
                            // The count is set, not added to: a chat that had 4 unread messages
                            // ends up with 1.
                            cvunread.put("messages_unread", 1);
                            context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cvunread, "xmpp_user=?", new String[]{userId});
                        }
                        context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), null);
                        context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "last"), null);

                    } while (c.moveToNext());
                }
                // The cursor is closed whether or not it returned any rows.
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }




    }
}
