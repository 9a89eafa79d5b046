/*
 * Checks the chat list query of ChatsHelper over real rows: one group room and one direct chat,
 * each pointing at its last message through last_message_id. The direct chat's name comes from the
 * friend's profile, joined by user id 4711; the room's comes from its subject. @Before clears the
 * chat, message, contact and profile tables before each test.
 */
package com.galrerel.geeveeapp.db.helper;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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
public class ChatsHelperTest {

    /**
     * The helpers are singletons that keep the database of the first test that used them, so the
     * rows earlier tests left are cleared first.
     */
    @Before
    public void clearTables() {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatsHelper.getHelper(ctx).delete(null, null);
        ChatMessagesHelper.getHelper(ctx).delete(null, null);
        ContactsHelper.getHelper(ctx).delete(null, null);
        ContactsProfileHelper.getHelper(ctx).delete(null, null);
    }

    @Test(timeout = 60000)
    public void chatListShowsEachChatWithItsFriendAndLastMessageNewestFirst() {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatMessagesHelper messages = ChatMessagesHelper.getHelper(ctx);
        ChatsHelper chats = ChatsHelper.getHelper(ctx);

        Contact friend = new Contact();
        // The same user id 4711 links the contact, the profile and the direct chat row.
        friend.setUserId(4711);
        friend.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
        ContactsHelper.getHelper(ctx).insertContact(friend);
        ContactProfile profile = new ContactProfile();
        profile.setUserId(4711);
        profile.setDisplayName("Ana Lee");
        ContactsProfileHelper.getHelper(ctx).insertProfile(profile);

        ContentValues room = new ContentValues();
        // The room row has no user_id; it is identified by room_id and shows room_subject.
        room.put("is_room", true);
        room.put("xmpp_user", "room1@muc.example");
        room.put("room_id", "room1@muc.example");
        room.put("room_subject", "Weekend");
        // The message is inserted first, so that the chat row can store the id insert returns.
        room.put("last_message_id", messages.insert(messages.composeValues(
                new Mensaje("room1@muc.example", 0, "see you", 1000L, 3))));
        chats.insert(room);

        ContentValues chat = new ContentValues();
        chat.put("xmpp_user", "4711@chat.example");
        chat.put("user_id", 4711);
        chat.put("last_message_id", messages.insert(messages.composeValues(
                new Mensaje("4711@chat.example", 0, "hello", 2000L, 3))));
        chats.insert(chat);

        Cursor c = chats.getChatsForList(null);
        // Both chats appear: the direct chat is expected first and the room second.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Ana Lee", c.getString(c.getColumnIndex("display_name")));
        assertEquals("hello", c.getString(c.getColumnIndex("content")));
        // The _id from the list cursor reads the same chat row back through getChat.
        assertEquals("4711@chat.example",
                chats.getChat(c.getLong(c.getColumnIndex("_id"))).getUser());
        c.moveToNext();
        assertEquals("Weekend", c.getString(c.getColumnIndex("room_subject")));
        assertEquals("see you", c.getString(c.getColumnIndex("content")));
        c.close();
    }
}
