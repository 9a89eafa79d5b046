/*
 * Keeps the local contact, profile and chat tables in step with presence stanzas from the XMPP
 * server. startListeningPresences stores the connection and registers one listener that handles
 * each incoming Presence by its type. Available and unavailable set the online flag, subscribe and
 * subscribed move a contact toward BOTH or create it, and unsubscribed removes its chats and
 * contact data. All changes go through the content resolver, and the UI callback is told about
 * online changes. setMyStatus and confirmContact send on the stored connection, so
 * startListeningPresences must have run before either is called.
 */
package com.galrerel.geeveeapp.xmpp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceCallback;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.AsyncContactsMatcher;
import com.galrerel.geeveeapp.utils.AsyncModifyAddressBookContacts;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PresenceManager {
    private Context context;
    private XMPPConnection xmppConnection;
    private XMPPServiceCallback serviceUICallback;
    private final String LOG_TAG  = "Presence Manager";
    private PacketListener myListener;
    /**
     * Overwritten on every packet and read only inside processPacket, so it holds the presence
     * currently being handled.
     */
    private Presence incomingPresence = null;
    public PresenceManager(Context context, XMPPServiceCallback serviceCallback) {
        this.context = context;
        this.serviceUICallback = serviceCallback;
    }

    public void startListeningPresences(XMPPConnection connection) {
        xmppConnection = connection;
        // Removes the listener kept from a previous call before a new one is made. When called
        // again with the same connection, this stops two listeners from handling every presence.
        stopListeningPresences();
        final PacketFilter filter = new PacketTypeFilter(Presence.class);
        xmppConnection.createPacketCollector(filter);
        myListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                incomingPresence = (Presence) packet;
                String statusMessage = incomingPresence.getStatus();
                // The local part of the sender JID is the user id that keys the contacts tables.
                // Several branches pass it to Long.parseLong, so a non-numeric local part throws
                // NumberFormatException there.
                String userid = StringUtils.parseName(incomingPresence.getFrom());
                Logger.i(LOG_TAG, " Presence From: " + packet.getFrom()
                        + " Type: "+incomingPresence.getType().name() +" Status: "+statusMessage);
                Contact contacto = ContactsHelper.getHelper(context).getContactByUserId(userid);
                if(incomingPresence.getType()==Presence.Type.available){

                    if(contacto!=null){
                        ContentValues cv = new ContentValues();
                        // An invited contact (OUTGOING) that now comes online counts as accepted.
                        // The in-memory status is also set to BOTH so that the next block runs
                        // too. One update then writes subscription_status, friends_since,
                        // online_status, last_time_logged and resource together.
                        if(contacto.getSubscriptionStatus()==ContactsTable.SubscriptionStatus.OUTGOING) {
                            cv.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
                            cv.put("friends_since", new Date().getTime());
                            contacto.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
                            ContactProfile p = ContactsProfileHelper.getHelper(context).getProfile(userid);
                            // addChat creates the greeting chat only when no chat exists yet for
                            // this sender.
                            addChat(incomingPresence.getFrom(), p.getDisplayName());
                        }
                        if(contacto.getSubscriptionStatus()==ContactsTable.SubscriptionStatus.BOTH) {
                            cv.put("online_status",1);
                            cv.put("last_time_logged",new Date().getTime());
                            cv.put("resource",StringUtils.parseResource(incomingPresence.getFrom()));
                        }
                        // For a contact in any other status, such as INCOMING, nothing was put. In
                        // that case no row changes and the UI callback is not told.
                        if (cv.size() != 0) {
                            context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                    contacto.getId()), cv, null, null);
                            context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
                            serviceUICallback.userConnected(userid, true);
                        }
                    }
                }else if(incomingPresence.getType()==Presence.Type.unavailable){
                    if(contacto!=null){
                        ContentValues cv= new ContentValues();
                        cv.put("online_status",0);
                        context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                contacto.getId()), cv, null, null);
                        context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
                        // The same values object is reused for a second update. It clears typing
                        // on every chat whose xmpp_user is the sender's bare JID, so no chat with
                        // them keeps a typing flag after they go offline.
                        cv.clear();
                        cv.put("typing",0);
                        context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS,
                                cv,
                                "xmpp_user=?",
                                new String[] { StringUtils.parseBareAddress(incomingPresence.getFrom()) });
                        serviceUICallback.userConnected(userid, false);
                    }
                }else if(incomingPresence.getType()==Presence.Type.subscribe){
                    // An unknown sender asking to subscribe becomes a new INCOMING contact, named
                    // by the nick in the presence.
                    if(contacto==null){
                        addContact(userid,incomingPresence.getName(),ContactsTable.SubscriptionStatus.INCOMING);
                    }else {
                        // online_status 0 is written together with either status change below. For
                        // a contact already in INCOMING, neither branch matches and nothing is
                        // written.
                        ContentValues cv = new ContentValues();
                        cv.put("online_status", 0);
                        // When the contact is already OUTGOING or BOTH, the request is accepted at
                        // once. The row becomes BOTH and a subscribed presence is sent back to
                        // userid plus BARE_ADDRESS.
                        if (contacto.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH
                                || contacto.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.OUTGOING) {
                            cv.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
                            context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                    contacto.getId()), cv, null, null);
                            confirmContact(userid+XMPPAdapter.BARE_ADDRESS);
                        } else if (contacto.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.NONE
                                || contacto.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.DELETED) {
                            // A NONE or DELETED contact goes back to INCOMING, and the profile
                            // tasks are queued so the incoming list is refreshed.
                            cv.put("subscription_status", ContactsTable.SubscriptionStatus.INCOMING);
                            context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                    contacto.getId()), cv, null, null);
                            processContactProfiles(true);
                        }
                    }
                }else if(incomingPresence.getType()==Presence.Type.subscribed){
                    // An unknown sender is added straight away as BOTH, with the display name ~
                    // followed by the user id. Note that p.getDisplayName() below relies on a
                    // stored profile for a known contact.
                    if(contacto!=null){
                        ContactProfile p = ContactsProfileHelper.getHelper(context).getProfile(userid);
                        // Only the first change to BOTH records friends_since and calls
                        // AppUtils.decreaseInvitation. A repeated subscribed presence therefore
                        // does not count twice, while addChat still runs every time.
                        if(contacto.getSubscriptionStatus()!= ContactsTable.SubscriptionStatus.BOTH) {
                            ContentValues cv = new ContentValues();
                            cv.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
                            cv.put("friends_since", new Date().getTime());
                            context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                    contacto.getId()), cv, null, null);
                            AppUtils.decreaseInvitation();
                        }
                        addChat(incomingPresence.getFrom(),p.getDisplayName());
                        // The address book task with code 2 is queued on the shared serial
                        // executor after the chat row has been written.
                        SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context,Long.parseLong(userid),2));

                    }else
                        addContact(userid,"~"+userid, ContactsTable.SubscriptionStatus.BOTH);
                }else if(incomingPresence.getType()==Presence.Type.unsubscribe){
                    // unsubscribe is only logged and changes no data.
                    Logger.i(LOG_TAG,"unsuscribe");
                }else if(incomingPresence.getType()==Presence.Type.unsubscribed){
                    Logger.i(LOG_TAG,"unsuscribed");
                    // Chats and messages are matched on userid plus BARE_ADDRESS, not on the full
                    // sender JID with its resource.
                    String user = userid + XMPPAdapter.BARE_ADDRESS;
                    ContactsHelper cfh1 = ContactsHelper.getHelper(context);
                    // An address book contact keeps its row, set to NONE and offline. Any other
                    // contact loses both its contact row and its profile row.
                    if (cfh1.isAddressBookContact(userid)) {
                        ContentValues cv = new ContentValues();
                        cv.put("subscription_status", ContactsTable.SubscriptionStatus.NONE);
                        cv.put("online_status", 0);
                        context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS,
                                contacto.getId()), cv, null, null);
                    } else {
                        context.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS,
                                "user_id=?", new String[] { userid });
                        context.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS_PROFILE,
                                "user_id=?", new String[] { userid });
                    }
                    // In both cases every chat and every chat message with this user is deleted.
                    // After that, the address book task runs with code 3.
                    context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "xmpp_user=?",
                            new String[] { user });
                    context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES,
                            "xmpp_user=?", new String[] { user });
                    SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context,Long.parseLong(userid),3));
                }
            }
        };
        xmppConnection.addPacketListener(myListener, filter);
    }
    public void stopListeningPresences(){
        if(xmppConnection!=null && myListener!=null){
            xmppConnection.removePacketListener(myListener);
        }
    }

    /**
     * Inserts the contact row first, then its profile with the display name, abbreviated name and
     * profile status 0. Both use Long.parseLong(userid), so the id must be numeric. It finishes by
     * queuing the profile tasks with notify false.
     */
    private void addContact(String userid, String name, int status){
        Contact contacto = new Contact();
        contacto.setUserId(Long.parseLong(userid));
        contacto.setSubscriptionStatus(status);
        ContactsHelper.getHelper(context).insertContact(contacto);
        ContactProfile p = new ContactProfile();
        p.setUserId(Long.parseLong(userid));
        p.setDisplayName(name);
        p.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(name));
        p.setProfileStatus(0);
        ContactsProfileHelper.getHelper(context).insertProfile(p);
        processContactProfiles(false);
    }

    /**
     * Does nothing unless Settings reports that the sync has run. Otherwise AsyncContactsDisplay
     * goes to the front of the serial queue, ahead of work already queued, and
     * AsyncContactsMatcher is appended. Observers of the contactsincominglist path under the
     * contacts URI are then notified.
     */
    private void processContactProfiles(boolean notify){
        if(Settings.getAppPrefs().isSyncRunned()) {
            SerialExecutor.getInstance().putInFronToQueue(new AsyncContactsDisplay(context));
            SerialExecutor.getInstance().execute(new AsyncContactsMatcher(context));
            context.getContentResolver().notifyChange(
                    Uri.withAppendedPath(
                            ContactProvider.CONTENT_URI_CONTACTS,
                            "contactsincominglist"),
                    null);
        }
    }

    private void addChat(String user,String name){
        // user is the JID passed by the caller and is stored as xmpp_user. Its local part becomes
        // user_id.
        if(!ChatsHelper.getHelper(context).existsChatForUser(user)){
            String content =context.getResources().getString(R.string.chat_message_buddies);
            // The greeting text uses @user as its placeholder when present, otherwise the plain
            // word user, and String.replace swaps every occurrence. For example, "Say hi to @user"
            // with the name Sam gives "Say hi to Sam".
            if(content.contains("@user"))
                content = content.replace("@user",name);
            else
                content = content.replace("user",name);
            Mensaje m = new Mensaje(user, 1, content,new Date().getTime(), 3);
            m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
            // The advice message is inserted first because its row id becomes the new chat's
            // last_message_id.
            long rowid = ChatMessagesHelper.getHelper(context).insert(ChatMessagesHelper.getHelper(context).composeValues(m));
            ContentValues cv = new ContentValues();
            cv.put("user_id", StringUtils.parseName(user));
            cv.put("xmpp_user",user);
            cv.put("is_room",false);
            cv.put("last_message_id", rowid);
            context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);

        }
    }
    /**
     * Sends an available presence with the given mode and status text over the stored connection.
     * xmppConnection is set only in startListeningPresences, so calling this earlier throws
     * NullPointerException.
     */
    public void setMyStatus(Presence.Mode mode,String status) throws XMPPException, SmackException.NotConnectedException {


        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(mode);
        presence.setStatus(status);
        xmppConnection.sendPacket(presence);
    }

    /**
     * Sends a subscribed presence to jid to approve their request. Any exception from the send is
     * caught and ignored, so the BOTH status the caller already wrote stays in place.
     */
    private void confirmContact(String jid){
        Presence packet1 = new Presence(
                Presence.Type.subscribed);
        packet1.setTo(jid);
        try {
            xmppConnection.sendPacket(packet1);
        } catch (final Exception e) {
        }

    }
}
