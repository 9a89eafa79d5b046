/*
 * Carries out contact-subscription and group-chat membership actions against the XMPP server, then
 * mirrors each successful one into the local content providers. Each public method builds a stanza
 * (a presence, a roster IQ or a group-chat IQ), sends it through a packet collector, takes the
 * first matching reply and cancels the collector. Local contacts, chats, member rows and messages
 * are written only when that reply has no error. An error reply, or an exception thrown before the
 * local writes, returns false and leaves local data unchanged. Every method uses the same context
 * and connection, both set once in the constructor, and builds a contact's JID by appending
 * XMPPAdapter.BARE_ADDRESS to the user id.
 */
package com.galrerel.geeveeapp.xmpp;

import android.content.ContentValues;
import android.content.Context;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ChatsTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.AsyncModifyAddressBookContacts;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.Date;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AckFilter;
import org.jivesoftware.smack.packet.Ack;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.packet.MUCGVAdmin;
import org.jivesoftware.smackx.muc.packet.MUCGVCreate;
import org.jivesoftware.smackx.muc.packet.MUCOwner;

public class SubscriptionManager {

	private Context context;
	private XMPPConnection xmppConnection;

	public SubscriptionManager(Context context, XMPPConnection xmppConnection) {
		this.context = context;
		this.xmppConnection = xmppConnection;
	}

	/**
	 * Subscribe
	 */
	public boolean subscribe(String userid, String name) {
		// userid is also parsed with Long.parseLong further down, so it must be a decimal number.
		String jid = userid + XMPPAdapter.BARE_ADDRESS;
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(jid);
		presence.setName(name);
		try {
			// The collector is registered before the presence goes out, so a fast reply is not
			// missed. The AckFilter matches the acknowledgement for the target JID, and the
			// collector is cancelled right after the first result.
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(presence, new AckFilter(null, presence.getTo()));
			final Ack ack = (Ack) c.nextResult();
			c.cancel();

			// Only an error-free ack marks the contact row OUTGOING. The address-book task is
			// queued on the serial executor, so it runs after earlier queued tasks and off this
			// thread.
			if (ack.getError() != null) {
				return false;
			} else {
				// Change Contact Tables
				ContentValues values = new ContentValues();
				values.put("subscription_status", ContactsTable.SubscriptionStatus.OUTGOING );
				context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, "user_id=?", new String[] {userid});
				SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, Long.parseLong(userid), 1));				
				return true;
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Accept Subscription Request
	 */
	public boolean accept(String userid, String name) {
		String jid = userid + XMPPAdapter.BARE_ADDRESS;
		// A pending request is answered with a subscribed presence; unlike subscribe, no name is
		// attached.
		Presence presence = new Presence(Presence.Type.subscribed);
		presence.setTo(jid);

		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(presence,
					new AckFilter(null, presence.getTo()));
			final Ack ack = (Ack) c.nextResult();
			c.cancel();
			if (ack.getError() != null) {
				return false;
			} else {
				// Change database Contact Tables
				ContentValues values = new ContentValues();
				// Accepting makes the subscription BOTH and stamps friends_since with the current
				// time in epoch milliseconds.
				values.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH );
				values.put("friends_since", (new Date()).getTime());
				context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, "user_id=?", new String[] {userid});				
				// Create Chat
				if (!ChatsHelper.getHelper(context).existsChatForUser(jid)) {
					String content = context.getResources().getString(R.string.chat_message_buddies);				
					// Example: for a template containing "@user" and name "N", only "@user"
					// becomes "N". A template without "@user" has every plain "user" replaced
					// instead.
					if (content.contains("@user"))
						content = content.replace("@user", name);
					else
						content = content.replace("user", name);
					// Create a mensaje
					Mensaje m = new Mensaje(jid, 1, content,(new Date()).getTime(), 3);
					m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
					// The advice message is inserted first because its row id becomes the new
					// chat's last_message_id.
					long rowid = ChatMessagesHelper.getHelper(context).insert(ChatMessagesHelper.getHelper(context).composeValues(m));

					ContentValues cv = new ContentValues();
					// user_id stores the local part of the JID, the id before the @.
					cv.put("user_id", StringUtils.parseName(jid));
					cv.put("xmpp_user", jid);
					cv.put("is_room", false);
					cv.put("last_message_id", rowid);
					context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);
				}
				SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, Long.parseLong(userid), 1));				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// Reached after any error-free ack, whether or not a chat was created.
		return true;
	}

	/**
	 * UnSubscribe a friend
	 */
	public boolean unsubscribe(String userid) {
		String jid = userid + XMPPAdapter.BARE_ADDRESS;
		// Sends unsubscribed, which removes this contact's subscription to the user's presence.
		Presence presence = new Presence(Presence.Type.unsubscribed);
		presence.setTo(jid);

		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(presence,
					new AckFilter(null, presence.getTo()));
			final Ack ack = (Ack) c.nextResult();
			c.cancel();

			if (ack.getError() != null) {
				return false;
			} else {
				// Address-book contacts keep their row, with subscription NONE and offline status.
				// Any other contact loses both its contact row and its profile row.
				if (ContactsHelper.getHelper(context).isAddressBookContact(userid)) {					
					ContentValues values = new ContentValues();
					values.put("subscription_status", ContactsTable.SubscriptionStatus.NONE );
					values.put("online_status", 0);
					context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, "user_id=?", new String[] {userid});
				} else {
					context.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS, "user_id=?", new String[] {userid});
					context.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS_PROFILE, "user_id=?", new String[] {userid});
				}
				// Messages are matched by the full JID, while the chat row below is matched by the
				// bare user id in room_id or by the full JID in xmpp_user.
				ChatMessagesHelper.getHelper(context).delete("xmpp_user=?", new String[] {userid + XMPPAdapter.BARE_ADDRESS});
				context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "room_id=? OR xmpp_user=?", new String[] {userid, jid});
				// The address-book task receives 3 here, where subscribe and accept pass 1.
				SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, Long.parseLong(userid), 3));
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Block a friend contact
	 */
	public boolean block(String userid, boolean blocked) {
		String jid = userid + XMPPAdapter.BARE_ADDRESS;
		// Blocking is a roster set: the item is placed in the group "blocked", or given an empty
		// group name to unblock.
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(jid, userid);
		item.addGroupName(blocked?"blocked":"");
		packet.addRosterItem(item);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(packet);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				ContentValues values = new ContentValues();
				// The local isblocked flag changes only after the server reply carries no error,
				// so local and server state move together.
				values.put("isblocked", blocked);
				context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, "user_id=?", new String[] {userid});
				return true;
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Create Group Chat
	 */
	public boolean createGroupChat(String jid, String members, String subject, int numer_of_members) {
		// Group creation uses a create IQ that carries the comma-separated member list and the
		// subject.
		MUCGVCreate packet = new MUCGVCreate();
		packet.setType(IQ.Type.SET);
		packet.setTo(jid);
		packet.setMembers(members);
		packet.setSubject(subject);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(packet);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				// Example: members "a,b,c" yields three member rows. room_count comes from
				// numer_of_members, not from this split, and the two are not checked against each
				// other.
				String[] s = members.split(",");				
				ContentValues values = new ContentValues();
				values.put("is_room", true);
				values.put("xmpp_user", jid);
				values.put("room_id", jid);
				values.put("room_original_subject", subject);
				values.put("room_subject", subject);
				values.put("room_count", numer_of_members);
				values.put("has_image", false);
				// The creator's chat row is marked OWNER, and the original and current subjects
				// start equal.
				values.put("status", ChatsTable.RoomStatus.OWNER);
				context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, values);
				for (int i=0; i< s.length; i++) 
					ChatContactsHelper.getHelper(context).insertOrUpdateContactToGroup(jid, s[i]);

				// Two advice messages follow. "@group" is replaced by the subject, and "@n" by the
				// member count, for example 3.
				String mess = GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_create_groupchat);
				mess = mess.replace("@group", subject);
				// Create a mensaje
				Mensaje m = new Mensaje(jid, 0, mess,(new Date()).getTime(), 3);
				m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
				context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));

				mess = GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_added_buddies);
				mess = mess.replace("@n", String.valueOf(numer_of_members));
				// Create a mensaje
				m = new Mensaje(jid, 0, mess,(new Date()).getTime(), 3);
				m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
				context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));

				return true;
			} 				
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Destroy Group Chat
	 * */
	public boolean deleteGroupChat(String jid) {
		// Destroying a room sends an owner IQ with a destroy child, plus an x element in the
		// jabber:x:data namespace with no fields.
		MUCOwner o = new MUCOwner();
		o.setType(IQ.Type.SET);
		o.setTo(jid);
		o.addExtension(new DefaultPacketExtension("x","jabber:x:data"));
		MUCOwner.Destroy packet = new MUCOwner.Destroy();
		o.setDestroy(packet);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(o);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				// Local cleanup removes messages, then member rows, then the chat row, all keyed
				// by the room JID.
				ChatMessagesHelper.getHelper(context).delete("xmpp_user=?", new String[] {jid});
				ChatContactsHelper.getHelper(context).delete("room_id=?", new String[] {jid});
				context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "room_id=?", new String[] {jid});
				return true;
			} 				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Leave Group Chat
	 * */
	public boolean leaveGroup(String groupId, String myJID) {
		// Leaving is an admin IQ that sets this user's affiliation to none. kickUsersFromGroup
		// sends the same request for another user.
		MUCGVAdmin packet = new MUCGVAdmin();
		packet.setType(IQ.Type.SET);
		packet.setTo(groupId);
		packet.setAffiliation("none");
		packet.setItems(myJID);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(packet);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				// The chat row, its messages and its member rows are all removed, keyed by the
				// group id.
				context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "room_id=?", new String[] {groupId});
				context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xmpp_user=?", new String[] {groupId});
				ChatContactsHelper.getHelper(context).delete("room_id=?", new String[] {groupId});
				return true;
			} 				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Kick users From Group Chat
	 * */
	public boolean kickUsersFromGroup(String groupId, String user) {
		MUCGVAdmin packet = new MUCGVAdmin();
		packet.setType(IQ.Type.SET);
		packet.setTo(groupId);
		packet.setAffiliation("none");
		packet.setItems(user);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(packet);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				// Only the matching member row is removed. The advice text uses the user's profile
				// display name, so getProfile must return a profile for user; otherwise the
				// exception is caught and false is returned.
				ChatContactsHelper.getHelper(context).delete("room_id=? AND user_id=?", new String[] {groupId, user});
				String mess = GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_removed_user);
				String name = ContactsProfileHelper.getHelper(context).getProfile(user).getDisplayName();
				mess = mess.replace("@user", name);
				// Create a mensaje
				Mensaje m = new Mensaje(groupId, 0, mess,(new Date()).getTime(), 3);
				m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
				context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));
				// The room counter drops by one per kick, and notifyChange is then issued on the
				// chats URI so that observers of chats reload.
				ChatsHelper.getHelper(context).decrementRoomCounter(groupId);
				context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
				return true;
			} 				
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Add users To Group Chat
	 * */
	public boolean addUsersToGroup(String groupId, String users) {
		MUCGVAdmin packet = new MUCGVAdmin();
		packet.setType(IQ.Type.SET);
		packet.setTo(groupId);
		// Adding sends one request that gives affiliation admin to every listed user.
		packet.setAffiliation("admin");
		packet.setItems(users);
		try {
			final PacketCollector c = xmppConnection.createPacketCollectorAndSend(packet);
			final IQ p = (IQ)c.nextResult();
			c.cancel();
			if (p.getError() != null) {
				return false;
			} else {
				// Example: users "a,b" gives two member rows, two advice messages, two counter
				// increments and two change notifications.
				String[] contacts = users.split(",");
				for (String s : contacts) {
					ChatContactsHelper.getHelper(context).insertOrUpdateContactToGroup(groupId, s);					
					String mess = GalreRelApplication.appContext.getResources().getString(R.string.chat_message_you_added_user);
					String name = ContactsProfileHelper.getHelper(context).getProfile(s).getDisplayName();
					mess = mess.replace("@user", name);
					// Create a mensaje
					Mensaje m = new Mensaje(groupId, 0, mess,(new Date()).getTime(), 3);
					m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
					context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));
					ChatsHelper.getHelper(context).incrementRoomCounter(groupId);
					context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
				}
				return true;
			} 				
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}




}
