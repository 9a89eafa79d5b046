/*
 * Checks that ChatFragmentCursorAdapter turns one chat row, joined with its contact, profile and
 * last message, into a list item showing the friend's name, the message text and the unread count.
 * clearTables empties the four tables first, so getChatsForList returns only the row built here,
 * at position 0. The adapter gets the cursor through swapCursor and is asked for a view directly,
 * with no list around it.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentCursorAdapterTest {

    /** The helpers are singletons that may keep rows of earlier tests. */
    @Before
    public void clearTables() {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatsHelper.getHelper(ctx).delete(null, null);
        ChatMessagesHelper.getHelper(ctx).delete(null, null);
        ContactsHelper.getHelper(ctx).delete(null, null);
        ContactsProfileHelper.getHelper(ctx).delete(null, null);
    }

    @Test(timeout = 60000)
    public void rowShowsTheFriendTheLastMessageAndTheUnreadCount() {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatMessagesHelper messages = ChatMessagesHelper.getHelper(ctx);

        // The contact and profile share user id 4711 with the chat row; that shared id is how the
        // row finds the display name.
        Contact friend = new Contact();
        friend.setUserId(4711);
        friend.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
        ContactsHelper.getHelper(ctx).insertContact(friend);
        ContactProfile profile = new ContactProfile();
        profile.setUserId(4711);
        profile.setDisplayName("Ana Lee");
        ContactsProfileHelper.getHelper(ctx).insertProfile(profile);

        ContentValues chat = new ContentValues();
        chat.put("xmpp_user", "4711@chat.example");
        chat.put("user_id", 4711);
        // The unread count is set on the chat row itself and does not depend on how many messages
        // are stored.
        chat.put("messages_unread", 2);
        // insert returns the new message's id, which goes straight into the chat's
        // last_message_id.
        chat.put("last_message_id", messages.insert(messages.composeValues(
                new Mensaje("4711@chat.example", 0, "see you at six", System.currentTimeMillis(), 3))));
        ChatsHelper.getHelper(ctx).insert(chat);

        ChatFragmentCursorAdapter adapter = new ChatFragmentCursorAdapter(ctx);
        adapter.swapCursor(ChatsHelper.getHelper(ctx).getChatsForList(null));
        // A null convertView makes the adapter build a new row, and the FrameLayout only serves as
        // the parent for inflation.
        View row = adapter.getView(0, null, new FrameLayout(ctx));

        assertEquals("Ana Lee", ((TextView) row.findViewById(R.id.tv_display_name)).getText().toString());
        assertEquals("see you at six", ((TextView) row.findViewById(R.id.chat_list_item_last_message)).getText().toString());
        TextView unread = (TextView) row.findViewById(R.id.chat_list_item_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());
        // getUserId reads the user_id of the row at position 0, the same 4711 stored in the chat
        // row.
        assertEquals(4711, adapter.getUserId(0));
    }
}
