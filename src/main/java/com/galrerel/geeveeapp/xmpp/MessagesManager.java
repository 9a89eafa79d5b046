/*
 * Sends and receives the app's chat, call-signalling and broadcast stanzas over a Smack XMPP
 * connection and mirrors them into the app's content providers. Four packet listeners, registered
 * by startListeningMessages, hand each matching stanza to one serial executor. As a result
 * ParserMessageWorker, WebRTCMessageWorker, AckMessageWorker and BroadcastMessageWorker run one at
 * a time in arrival order, while retries, countdowns and replays each get their own thread from
 * threadPool. Outgoing messages are written to the chat table before sending, retried by
 * PendingMessageWorker, and replayed by sendEvents and sendOfflineMessages; receipt-style stanzas
 * stay in the events table until an Ack removes them. The active chat set by setActiveJID decides
 * whether incoming messages raise notifications or unread counts, and whether displayed
 * notifications and self-destruct countdowns start.
 */
package com.galrerel.geeveeapp.xmpp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.EventsHelper;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.db.schema.EventsTable;
import com.galrerel.geeveeapp.httpfiletransfer.GalreRelFileTransferPacketExtensionV2;
import com.galrerel.geeveeapp.services.RunningCallService;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcastCallback;
import com.galrerel.geeveeapp.ui.chat.ChatPushMessageActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.AsyncStaticMapDownloader;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AckFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Ack;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInfo;
import org.jivesoftware.smackx.muc.packet.MUCGVAdminPacketExtension;
import org.jivesoftware.smackx.muc.packet.MUCGVDestroyPacketExtension;
import org.jivesoftware.smackx.muc.packet.MUCGVInvite;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessagesManager{

    // Runs submitted tasks one after another on a single background thread
    static class SingleExecutorService implements Executor{
        /**
         * Shared instance; the static block below creates it when MessagesManager loads, so
         * getInstance afterwards returns that object.
         */
        private static SingleExecutorService mService;

        /**
         * Tasks waiting to run, first in first out; only touched inside the synchronized execute
         * and scheduleNext.
         */
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private final ExecutorService executor;
        /**
         * Task currently handed to the thread, or null when idle; execute only starts the chain
         * when this is null, so a task submitted while another runs just waits in the deque.
         */
        Runnable active;

        private SingleExecutorService() {
            executor = Executors.newSingleThreadExecutor();
        }

        public static SingleExecutorService getInstance() {
            if (mService == null){
                mService = new SingleExecutorService();
            }
            return mService;
        }

        /**
         * Example: while A runs, B and C arrive and are queued; when A ends, its finally block
         * calls scheduleNext, which starts B and then C, so tasks never overlap even if one
         * throws.
         */
        @Override
        public synchronized void execute(Runnable r) {
            tasks.offer(r);
            if (active == null) {
                scheduleNext();
            }
        }

    	/**
    	 * Takes the next task and wraps it so that finishing or throwing always pulls the
    	 * following one; on an empty deque active becomes null and the next execute restarts the
    	 * chain.
    	 */
    	protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            active.run();
                        } finally {
                            scheduleNext();
                        }
                    }
                });
            }
        }

    }

	static {
		// Forces the shared executor to exist as soon as the class is loaded.
		SingleExecutorService.getInstance();
	}

	/**
	 * Starts as an instance built without listeners or callback; ParseExternalMessage uses
	 * whatever object this holds when it is called.
	 */
	private static MessagesManager instance=new MessagesManager();
	/**
	 * Replaces the instance only while no callback is stored. The first call with a non-null
	 * callback builds the listening instance, and every later call returns it and ignores its
	 * arguments. A null callback leaves serviceUICallback null, so the next call builds another
	 * instance.
	 */
	public static MessagesManager getInstance(Context context,XMPPServiceCallback callback) {	
		if (serviceUICallback==null){
			instance=new MessagesManager(context,callback);
		}
		return instance;
	}	
	
	/**
	 * Static, and also the marker that getInstance checks; the workers use it to reach the UI and
	 * service side.
	 */
	private static XMPPServiceCallback serviceUICallback=null;
	private Context context;
	/**
	 * Set by startListeningMessages; every send method uses it, so none should run before that
	 * call.
	 */
	private XMPPConnection xmppConnection;
	
	private static final String LOG_TAG = MessagesManager.class.getSimpleName();

	/**
	 * Receives broadcast start, stop, pause and resume events; may be null, which the broadcast
	 * worker checks before each call.
	 */
	private IXMPPBroadcastCallback mBroadcastCallback;
	/**
	 * Mode of the chat screen set by setActiveJID; isGroupChat also chooses groupchat or chat as
	 * the type of outgoing messages.
	 */
	private boolean isPrivateRoom; 
	private boolean isGroupChat;
	
	/**
	 * Set by processMessage for each incoming message: true when it belongs to the open chat,
	 * which is a condition for sending a displayed notification.
	 */
	private boolean _sendDisplayedNotification;	
	/**
	 * Last privacy settings loaded by showMessageContent.
	 */
	PrivacySettings mSettings;
	/**
	 * Bare JID of the chat on screen; incoming messages for it skip the unread counter and
	 * notifications. It is compared with equals, so it must not be null while messages arrive.
	 */
	private String mActiveJID="";

	/**
	 * Filters and listeners are built only by the callback constructor and stay null in the
	 * instance made by the no-argument constructor.
	 */
	private PacketFilter mMessageFilter=null;
	private PacketListener mMessageListener=null;	
	private PacketFilter mWebRTCFilter=null;
	private PacketListener webrtcListener=null;
	
	private PacketFilter ackFilter=null;
	private PacketListener AckListener=null;
	
	private PacketFilter broadcastFilter=null;
	private PacketListener broadcastListener=null;
	
	/**
	 * Used only for the static initial instance, which has no filters, listeners or callback.
	 */
	private MessagesManager(){
		this.context=GalreRelApplication.appContext;
	}
	
	/**
	 * Builds four filter and listener pairs: normal, chat, group and groupchat messages go to
	 * ParserMessageWorker, webrtc messages to WebRTCMessageWorker, Ack packets to AckMessageWorker
	 * and vbroadcast messages to BroadcastMessageWorker. Each listener only queues a worker and
	 * returns.
	 */
	private MessagesManager(Context context,XMPPServiceCallback callback){
		this.context=context;
		serviceUICallback=callback;

        // Normal-type messages are parsed the same way as chat, group and groupchat ones.
        MessageTypeFilter offlinefilter=new MessageTypeFilter(Type.normal);

		MessageTypeFilter filter1 = new MessageTypeFilter(Type.chat);
		MessageTypeFilter filter2 = new MessageTypeFilter(Type.group);
		MessageTypeFilter filter3 = new MessageTypeFilter(Type.groupchat);
		
		mMessageFilter = new OrFilter(offlinefilter,filter1,filter2,filter3);
		mMessageListener = new PacketListener() {			
			@Override
			public void processPacket(Packet packet) {
				// The worker's constructor copies the packet before it is used on the executor
				// thread.
				SingleExecutorService.getInstance().execute(new ParserMessageWorker((Message)packet));
			}
		};
		
		mWebRTCFilter = new MessageTypeFilter(Type.webrtc);
		webrtcListener = new PacketListener() {			
			@Override
			public void processPacket(Packet packet) {
				SingleExecutorService.getInstance().execute(new WebRTCMessageWorker((Message)packet));				
			}
		};

		ackFilter = new PacketTypeFilter(Ack.class);
		AckListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				SingleExecutorService.getInstance().execute(new AckMessageWorker((Ack)packet));
			}
		};
		
		broadcastFilter = new MessageTypeFilter(Type.vbroadcast);
		broadcastListener = new PacketListener() {			
			@Override
			public void processPacket(Packet packet) throws NotConnectedException {
				SingleExecutorService.getInstance().execute(new BroadcastMessageWorker((Message)packet));
			}
		};		
		
	}	
	
	/**
	 * Call whenever the visible chat changes. For a one-to-one chat it first acknowledges that
	 * chat's new messages, which only happens with receipts enabled, and starts countdowns for its
	 * self-destructing messages. The cancelled-typing notice goes to the previous chat before
	 * mActiveJID is overwritten; swapping these steps would send it to the new chat instead.
	 */
	public void setActiveJID(String jid,boolean privatemode,boolean isRoom){
		if (!TextUtils.isEmpty(jid) && !isRoom){
			sendAllDisplayedNotifications(jid,privatemode,false);
			// The private screen shows no self-destructing messages, so none starts counting there.
			if (!privatemode) processAutodestroyMessages(jid);
		}
		sendCancelledNotification(mActiveJID);
		mActiveJID=jid;
		isGroupChat=isRoom;
		isPrivateRoom=privatemode;
	}	
	
	/**
	 * The connection must be stored before stopListeningMessages, which removes listeners from it;
	 * removing first keeps a repeated call from registering the same listener twice on that
	 * connection.
	 */
	public void startListeningMessages(XMPPConnection connection){
		this.xmppConnection=connection;
		stopListeningMessages();
		xmppConnection.addPacketListener(mMessageListener, mMessageFilter);
		xmppConnection.addPacketListener(webrtcListener, mWebRTCFilter);
		xmppConnection.addPacketListener(AckListener, ackFilter);
		xmppConnection.addPacketListener(broadcastListener, broadcastFilter);		
	}
	
	/**
	 * Listeners are null in the no-argument instance, hence the checks; xmppConnection must
	 * already be set.
	 */
	public void stopListeningMessages(){
		if (mMessageListener!=null) xmppConnection.removePacketListener(mMessageListener);
		if (webrtcListener!=null) xmppConnection.removePacketListener(webrtcListener);
		if (AckListener!=null) xmppConnection.removePacketListener(AckListener);
		if (broadcastListener!=null) xmppConnection.removePacketListener(broadcastListener);
	}
	
	public void registerBroadcastCallback(IXMPPBroadcastCallback callback){
		mBroadcastCallback = callback;
	}
	
	/**
	 * sendMessage reads isGroupChat to pick the message type, so the field is switched for this
	 * one send and restored afterwards; the reply is sent with ttl 0.
	 */
	public void sendPushMessageReply(String to, String text, boolean isprivate,boolean isgroup) {
		boolean wasGroupChat = this.isGroupChat;
		this.isGroupChat = isgroup;
		sendMessage(to, text, 0, isprivate);
		this.isGroupChat = wasGroupChat;
	}

	/**
	 * Returns the stanza's packet id, which is also the xml_id of the stored row and the key later
	 * used by acks, displayed notifications and deletions.
	 */
	public String sendMessage(String to, String text,int ttl, boolean isprivate) {
		
		final Message msg = new Message(to, isGroupChat ? Type.groupchat : Type.chat);
		msg.setBody(text);
		msg.setTtl(ttl);
		msg.setPrivate(isprivate);
		// The cancelled flag rides along with the text, so resolveMessage on the receiving side
		// clears the typing indicator and, because the body is not blank, goes on to store the
		// text.
		JabberPacketExtension jabberPacketExtension = new JabberPacketExtension();
		jabberPacketExtension.setCancelled(true);	
		msg.addExtension(jabberPacketExtension);

		String packetID=msg.getPacketID();
		
		Mensaje mensaje=new Mensaje(to, 1, text, new Date().getTime(), 1);
		mensaje.setXmlID(packetID);
		mensaje.setTtl(ttl);
		mensaje.setPrivate(isprivate);
		// The row is stored before sending, so a failed send still leaves it in the database for
		// PendingMessageWorker and sendOfflineMessages.
		addMessageToDB(mensaje);
		
		Logger.i(LOG_TAG,"Sending text ["+text+"] to ["+to+"] xmlid : "+packetID);
		try{
			xmppConnection.sendPacket(msg);
			// A retry worker starts whether or not sendPacket threw; it resends until the message
			// is no longer reported pending or five rounds have passed.
			threadPool.execute(new PendingMessageWorker(msg));
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
		// With receipts off, the forced variant still runs, acknowledging every new message from
		// this contact when sending to it.
		if (!Settings.getChatPrefs().isReceiptEnabled()){
			sendAllDisplayedNotifications(to, false, true);
		}		
		return packetID;
	}
	
	/**
	 * Call signalling is fire and forget: nothing is stored, a send error is swallowed and the
	 * packet id is returned either way.
	 */
	public String sendWebRTCMessage(String jid,String body) throws XMPPException{
		final Message msg = new Message(jid, Type.webrtc);
		msg.setBody(body);
		try{	
			xmppConnection.sendPacket(msg);			
		}
		catch (Exception e){}
		return msg.getPacketID();		
	}
	
	public String sendMultipleWebRTCMessage(String jid,String body) throws XMPPException{
		// Addressed to the server's webrtc address; the target JID list travels in
		// WebRTCPacketExtension instead of the to field.
		final String to="webrtc"+XMPPAdapter.BARE_ADDRESS;
		final Message msg = new Message(to, Type.webrtc);
		msg.setBody(body);
		msg.addExtension(new WebRTCPacketExtension(jid));
		try{	
			xmppConnection.sendPacket(msg);			
		}
		catch (Exception e){}
		return msg.getPacketID();		
	}
	
	/**
	 * The body is a single space while the payload sits in WebRTCCleanExtension; the method always
	 * returns true.
	 */
	public boolean sendWebRTCCleanMessage(String jid) throws XMPPException{
		final Message msg = new Message("webrtc"+XMPPAdapter.BARE_ADDRESS, Type.webrtc);
		msg.setBody(" ");
		msg.addExtension(new WebRTCCleanExtension(jid));
		try{	
			xmppConnection.sendPacket(msg);			
		}
		catch (Exception e){}
		return true;		
	}
	
	/**
	 * Waits up to 10000 ms for an Ack matching this packet id and address. A null result means no
	 * Ack came in time or sending threw.
	 */
	public String sendBroadcastMessageSequentially(String jids,String body){	
		final String to="webrtc"+XMPPAdapter.BARE_ADDRESS;
		final Message msg = new Message(to, Type.vbroadcast);
		msg.setBody(body);
		msg.addExtension(new WebRTCPacketExtension(jids));
		try{	
			if (xmppConnection.isAuthenticated()){
				Packet p = xmppConnection.createPacketCollectorAndSend(msg, new AckFilter(msg.getPacketID(),to)).nextResult(10000);
				if (p==null) {
					return null;
				}
			}
		}
		catch (Exception e){
			return null;
		}
		return msg.getPacketID();		
	}
	
	/**
	 * Same addressing as the broadcast call but sent as a chat message; nothing is stored locally
	 * and errors are ignored.
	 */
	public String sendBroadcastTextMessage(String jids,String body){	
		final String to="webrtc"+XMPPAdapter.BARE_ADDRESS;
		final Message msg = new Message(to, Type.chat);
		msg.setBody(body);
		msg.addExtension(new WebRTCPacketExtension(jids));
		try{
			xmppConnection.sendPacket(msg);
		}
		catch (Exception e){}
		return msg.getPacketID();		
	}	

	/**
	 * The fixed body Nudge!!! is what processMessage on the receiving side matches to mark a
	 * nudge; locally it is stored with TYPE_NUDGE and no time to live.
	 */
	public String sendNudgeMessage(String to,boolean isprivate) {
		String body="Nudge!!!";
		final Message msg = new Message(to, isGroupChat ? Type.groupchat : Type.chat);
		msg.setBody(body);
		msg.setTtl(0);
		msg.setPrivate(isprivate);
		
		String packetID=msg.getPacketID();
		Mensaje mensaje=new Mensaje(to, 1, body, new Date().getTime(), 1);
		mensaje.setType(ChatMessagesTable.MessageType.TYPE_NUDGE);
		mensaje.setXmlID(packetID);
		mensaje.setTtl(0);
		mensaje.setPrivate(isprivate);
		addMessageToDB(mensaje);
		
		Logger.i(LOG_TAG,"Sending nudge to ["+to+"] xmlid : "+packetID);
		try{
			xmppConnection.sendPacket(msg); 
			threadPool.execute(new PendingMessageWorker(msg));
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
		if (!Settings.getChatPrefs().isReceiptEnabled()){
			sendAllDisplayedNotifications(to, false, true);
		}		
		return packetID;
	}

	/**
	 * Keeps the original xml id, so a receiver that already stored it drops the copy through its
	 * getMessageByXmlId check, and acks still match the existing row. The row's status is set back
	 * to 1 before sending.
	 */
	public void resendMessage(String to,String xmlid, String text,int ttl, boolean isprivate) {
		Logger.i(LOG_TAG,"Resending text ["+text+"] to ["+to+"] xmlid : "+xmlid);
		final Message msg = new Message(to, isGroupChat ? Type.groupchat : Type.chat);
		msg.setBody(text);
		msg.setTtl(ttl);
		msg.setPrivate(isprivate);
		msg.setPacketID(xmlid);		
		
		ContentValues values=new ContentValues();
		values.put("status", 1);
		context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, values, "xml_id=?", new String[] {xmlid});	
		try{
			xmppConnection.sendPacket(msg); 	
			threadPool.execute(new PendingMessageWorker(msg));
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
		if (!Settings.getChatPrefs().isReceiptEnabled()){
			sendAllDisplayedNotifications(to, false, true);
		}		
	}		
	
	/**
	 * The body is a single space because the location travels in the gps_location extension, which
	 * resolveMessage on the other side reads. The stored row keeps the location as content plus
	 * the preview image path.
	 */
	public String sendLocationMessage(String to, String location,String imagePreview,int ttl, boolean isprivate) {
		final Message msg = new Message(to, isGroupChat ? Type.groupchat : Type.chat);
		msg.setBody(" ");
		msg.setPrivate(isprivate);
		msg.addExtension(new GalreRelPacketExtension("gps_location",location));
		msg.setTtl(ttl);
		String packetID=msg.getPacketID();
		
		Mensaje mensaje=new Mensaje(to, 1, location, new Date().getTime(), 1);
		mensaje.setType(ChatMessagesTable.MessageType.TYPE_MAP);
		mensaje.setXmlID(packetID);
		mensaje.setThumbPath(imagePreview);
		mensaje.setTtl(ttl);
		mensaje.setPrivate(isprivate);
		addMessageToDB(mensaje);

		Logger.i(LOG_TAG,"Sending location ["+location+"] to ["+to+"] xmlid : "+packetID);
		try{
			xmppConnection.sendPacket(msg); 
			threadPool.execute(new PendingMessageWorker(msg));
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
		if (!Settings.getChatPrefs().isReceiptEnabled()){
			sendAllDisplayedNotifications(to, false, true);
		}
		return packetID;
	}	
	
	/**
	 * The message type is left at the Message default; the receiver sets typing to 1 and stops
	 * processing because the body is empty.
	 */
	public void sendComposingNotification(String to) {
		Message msg = new Message(to);
		JabberPacketExtension pe=new JabberPacketExtension();
		pe.setComposing(true);
		msg.addExtension(pe);		
		Logger.i(LOG_TAG,"Composing to ["+to+"] xmlid : "+msg.getPacketID());
		try{
			xmppConnection.sendPacket(msg);
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
	}
	
	/**
	 * Counterpart of sendComposingNotification; the receiver sets typing back to 0.
	 */
	public void sendCancelledNotification(String to) {
		Message msg = new Message(to);
		JabberPacketExtension pe=new JabberPacketExtension();
		pe.setCancelled(true);
		msg.addExtension(pe);
		Logger.i(LOG_TAG,"Cancel Composing to ["+to+"] xmlid : "+msg.getPacketID());
		try{
			xmppConnection.sendPacket(msg);
		}
		catch (Exception e){
			threadPool.execute(new PendingMessageWorker(msg));
		}
	}	
	
	/**
	 * Returns null without sending when receipts are disabled. The event row is written before
	 * sending, so sendEvents can replay it until an Ack with this packet id deletes it; the local
	 * message is marked through updateMessageStatusForNotification.
	 */
	public String sendDisplayedNotification (String jid,String xmlID) throws XMPPException{
		if (!Settings.getChatPrefs().isReceiptEnabled()) return null;
		
		Logger.i(LOG_TAG,"Sending Displayed Notification to "+jid+ " xmlid : "+xmlID);
		final Message msg = new Message(jid, Type.chat);
		msg.setBody(" ");
		
		GalreRelPacketExtension galrerel=new GalreRelPacketExtension("displayed_notification",xmlID);
		msg.addExtension(galrerel);		
		addMessageEvent(msg,GalreRelPacketExtension.class,galrerel.toXML());		
		ChatMessagesHelper.getHelper(context).updateMessageStatusForNotification(xmlID);
		
		try{	
			xmppConnection.sendPacket(msg);			
		}
		catch (Exception e){}				
		
		return msg.getPacketID();
	}
	
	/**
	 * Runs on its own thread. force selects every new message from jid, whatever the receipt
	 * setting and privacy flag; otherwise only new messages matching isprivate are taken, and the
	 * whole call is skipped when receipts are off.
	 */
	public void sendAllDisplayedNotifications(final String jid,final boolean isprivate,final boolean force){
		if (!Settings.getChatPrefs().isReceiptEnabled() && !force) return;
		
		Runnable mRunnable=new Runnable() {
			@Override
			public void run() {				
				String queue = "";
				final Message msg = new Message(jid, Type.chat);
				msg.setBody(" ");
				
				// All new messages are acknowledged in one single notification
				Cursor c;
				if (force){
					c=ChatMessagesHelper.getHelper(context).getAllNewMessagesByJid(jid);
				}
				else{
					c=ChatMessagesHelper.getHelper(context).getNewMessagesByJid(jid,isprivate);
				}				
				
				// Each row is marked via updateMessageStatusForNotification as it is queued,
				// before the single stanza is sent.
				if (c.moveToFirst()) {
					do {
						String xmlid = c.getString(c.getColumnIndex("xml_id"));
						int msgtype = c.getInt(c.getColumnIndex("message_type"));
						int fileStatus=c.getInt(c.getColumnIndex("file_status"));						
						
						// message_type 1 rows are files: they are listed only when file_status is
						// 2 and ChatUtils.getFileType does not return 2; other file rows are left
						// for a later call.
						if (msgtype==1){
							String path=c.getString(c.getColumnIndex("file_path"));
							int filetype=ChatUtils.getFileType(path);
							if (fileStatus==2 && filetype!=2){
								queue += xmlid + ","; 		
								Logger.i(LOG_TAG,"Enqueue File Displayed Notification xmlid : "+xmlid);
								ChatMessagesHelper.getHelper(context).updateMessageStatusForNotification(xmlid);										
							}									
						}
						else{
							queue += xmlid + ",";
							Logger.i(LOG_TAG,"Enqueue Message Displayed Notification xmlid : "+xmlid);
							ChatMessagesHelper.getHelper(context).updateMessageStatusForNotification(xmlid);
						}
								
					} while (c.moveToNext());
					
					// Example: ids a and b build the queue a,b, and the trailing comma is cut off
					// to give a,b. When no row was listed the queue stays empty and nothing is
					// sent.
					if (queue.length()>1){
						GalreRelPacketExtension galrerel=new GalreRelPacketExtension("displayed_notification",queue.substring(0,queue.length()-1));
						msg.addExtension(galrerel);
						addMessageEvent(msg,GalreRelPacketExtension.class,galrerel.toXML());
						try {
							xmppConnection.sendPacket(msg);
						} 
						catch (NotConnectedException e) {
							e.printStackTrace();
						}
					}	
				} 
				// Closed on every path, an empty cursor included.
				c.close();
			}
		};
		threadPool.execute(mRunnable);
	}
	
	/**
	 * Sent from a new thread, and isGroupChat is read when that thread runs, not when the call is
	 * made. The event row lets sendEvents resend the notice until an Ack removes it.
	 */
	public void sendDeletedNotification(final String jid,final String xmlID) {
		Runnable mRunnable=new Runnable() {
			@Override
			public void run() {
				final Message msg = new Message(jid, isGroupChat ? Type.groupchat : Type.chat);
				msg.setBody(" ");
				GalreRelPacketExtension galrerel=new GalreRelPacketExtension("deleted_notification",xmlID);
				msg.addExtension(galrerel);
				addMessageEvent(msg,GalreRelPacketExtension.class,galrerel.toXML());
				ChatMessagesHelper.getHelper(context).updateMessageStatusForNotification(xmlID);				
				
				Logger.i(LOG_TAG,"Sending Delete notification to ["+jid+"] xmlid : "+xmlID);
				try{	
					xmppConnection.sendPacket(msg);
				}
				catch (Exception e){}								
			}
		};
		threadPool.execute(mRunnable);
		
		// With receipts off, the forced displayed notifications for this contact also go out.
		if (!Settings.getChatPrefs().isReceiptEnabled()){
			sendAllDisplayedNotifications(jid, false, true);
		}				
	}
	
	/**
	 * Stores a replayable copy of a stanza in the events table: its id, recipient, type, body, and
	 * one extension saved as class name plus XML. sendMessageEvent rebuilds the stanza from these
	 * columns, and AckMessageWorker deletes the row by xml_id.
	 */
	private void addMessageEvent(Message msg, Class<?> extensionClass,String extensionString){
		ContentValues cv=new ContentValues();
		cv.put("xml_id", msg.getPacketID());
		cv.put("to_jid", msg.getTo());
		cv.put("message_type", msg.getType().toString());
		cv.put("body", msg.getBody());
		cv.put("extension_class", extensionClass.getName());
		cv.put("extension_xml", extensionString);
		cv.put("date", new Date().getTime());
		EventsHelper.getHelper(context).insert(cv);		
	}
	
	/**
	 * Rebuilds a stanza from one events row. The stored class is created by reflection, so it must
	 * be a BaseGVXmppExtension with a public no-argument constructor; any failure there is printed
	 * and the stanza goes out without its extension.
	 */
	private void sendMessageEvent(Cursor c){
		Message msg = new Message();
		msg.setPacketID(c.getString(c.getColumnIndex("xml_id")));
		msg.setBody(c.getString(c.getColumnIndex("body")));
		msg.setTo(c.getString(c.getColumnIndex("to_jid")));
		msg.setType(Message.Type.fromString(c.getString(c.getColumnIndex("message_type"))));
		
		try {
			Class<?> cls = Class.forName(c.getString(c.getColumnIndex("extension_class")));
			BaseGVXmppExtension ext = (BaseGVXmppExtension)cls.newInstance();
			ext.setExtensionFromXml(c.getString(c.getColumnIndex("extension_xml")));
			msg.addExtension(ext);			
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		try {
			xmppConnection.sendPacket(msg);
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replays pending work after connecting as one chain: pending events, then offline messages,
	 * then file deletions on the server, ending with the optional disconnect. Without events the
	 * chain starts at the first stage that has work; when no stage has work nothing runs, the
	 * disconnect included.
	 */
	public void sendEvents(final boolean disconnectAfter){		
		if (EventsHelper.getHelper(context).hasEventsPending()){
			Runnable mRunnable=new Runnable() {	
				@Override
				public void run() {				
					// Sorted by message_type so rows of the same stanza type go out together; each
					// send is followed by a 50 ms pause.
					Cursor cursor=EventsHelper.getHelper(context).query(EventsTable.getAllColumnsNames(), null, null, "message_type ASC");
					if (cursor.moveToFirst()) {
			             do {
			            	 sendMessageEvent(cursor);		            	 			            	 
			            	 synchronized (this) {
			            		 try {
			            			 wait(50);
			            		 } catch (InterruptedException e) {
			            			 e.printStackTrace();
			            		 }
			            	 }			            	 
			             } while (cursor.moveToNext());
			        }
					cursor.close();
					// Runs on the same thread after the replay, so offline messages only go out
					// once every event has been sent.
					sendOfflineMessages(disconnectAfter);
				}
			};
			threadPool.execute(mRunnable);
		}
		else if (ChatMessagesHelper.getHelper(context).hasMessagesPending()){
			sendOfflineMessages(disconnectAfter);
		}
		else if (ChatMessagesHelper.getHelper(context).hasUndeletedFiles()){
			deleteFilesFromServer(disconnectAfter);
		}
	}

	/**
	 * Resends this device's rows still at status 0, oldest first, on a new thread, then hands over
	 * to deleteFilesFromServer.
	 */
	private void sendOfflineMessages(final boolean disconnectAfter) {

		Runnable mRunnable=new Runnable() {
			@Override
			public void run() {

				String SEND_OFFLINE_PROJECTION[] = new String[] {
						"_id", "xml_id", "xmpp_user",
						"content", "date",
						"message_type", "ttl", "is_private" };
				
				// PendingMessageWorker puts rows back to status 0 while they stay pending, which
				// is what brings them into this query.
				Cursor cursor = ChatMessagesHelper.getHelper(context).query(SEND_OFFLINE_PROJECTION, "direction = 1 AND status = 0",null,
						"date ASC");
				String oldjid="";
				while (cursor.moveToNext()) {

					String toJID = cursor.getString(cursor.getColumnIndexOrThrow("xmpp_user"));
					String message = cursor.getString(cursor.getColumnIndexOrThrow("content"));
					String packetID=cursor.getString(cursor.getColumnIndexOrThrow("xml_id"));
					int msgtype=cursor.getInt(cursor.getColumnIndexOrThrow("message_type"));
					// Files are not rebuilt here; the service callback resends them by xml id.
					if (msgtype==1){
						serviceUICallback.resendFile(packetID);						
					}
					else{
						Message newMessage=null;
						if (msgtype==2){
							// Room JIDs are recognised by containing muc and get groupchat type;
							// every other JID gets chat.
							newMessage=new Message(toJID,toJID.contains("muc")?Message.Type.groupchat:Message.Type.chat);
							newMessage.setBody(" ");	
							newMessage.addExtension(new GalreRelPacketExtension("gps_location",message));
						}
						else{
							newMessage=new Message(toJID,toJID.contains("muc")?Message.Type.groupchat:Message.Type.chat);
							newMessage.setBody(message);	
						}																			
						// A delivery receipt request is added here, which the first send does not
						// carry.
						DeliveryReceiptRequest deliveryreceipt=new DeliveryReceiptRequest();
						newMessage.addExtension(deliveryreceipt);
						newMessage.setTtl(cursor.getInt(cursor.getColumnIndexOrThrow("ttl")));
						newMessage.setPrivate(cursor.getInt(cursor.getColumnIndexOrThrow("is_private"))>0);
						// Reusing the stored id lets the receiver drop duplicates and lets acks
						// find the row.
						if (!TextUtils.isEmpty(packetID)){
							newMessage.setPacketID(packetID);
						}
						else{ 
							packetID=newMessage.getPacketID();
						}
						// The stored date is set to the resend time before the stanza is sent.
						ContentValues values = new ContentValues();
						values.put("date", new Date().getTime());
						context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, values, "xml_id=?", new String[]{packetID} );					
						try{
							xmppConnection.sendPacket(newMessage);
							Logger.d(LOG_TAG, "Send Offline Message To: "+toJID+" > "+message+" xmlid : "+packetID);
						}
						catch (Exception e){}
					}
					
			          synchronized (this) {
			        	  try {
			        		  wait(50);
			        	  } catch (InterruptedException e) {
			        		  e.printStackTrace();
			        	  }
			          }					
					// With receipts off, forced displayed notifications go out once per run of
					// rows for the same JID. Example: rows for A, A, B, A give notifications for
					// A, B and then A again, since oldjid only remembers the previous row.
					if (!Settings.getChatPrefs().isReceiptEnabled()){
						if (!oldjid.equals(toJID)) {
							oldjid=toJID;
							sendAllDisplayedNotifications(oldjid,false,true);
						}
					}					
				}
				
				// With receipts on, the open one-to-one chat gets its displayed notifications
				// after the resend pass.
				if (Settings.getChatPrefs().isReceiptEnabled() && !TextUtils.isEmpty(mActiveJID) && !isGroupChat){
					sendAllDisplayedNotifications(mActiveJID,isPrivateRoom,false);
				}

				cursor.close();
				
				deleteFilesFromServer(disconnectAfter);
			}
		};	
		threadPool.execute(mRunnable);		
	}

	/**
	 * Asks the file transfer service for files waiting for this user, sending from the bare
	 * address; errors are ignored.
	 */
	public void getOfflineFileTransferMessages(){
		try{
			Message m=new Message("filetransfer2."+XMPPAdapter.DOMAIN_SERVICE, Type.chat);
			m.setFrom(StringUtils.parseBareAddress(xmppConnection.getUser()));
			m.setBody("getPendingFiles()");
			xmppConnection.sendPacket(m);			
		}
		catch (Exception e){}
	}
	
    /**
     * For each row that getUndeletedFiles returns, asks the service callback to delete that file
     * on the server, passing sender, file path and xml id. With disconnectAfter it then waits 4
     * seconds before sending the service an intent with disconnect set to true.
     */
    private void deleteFilesFromServer(final boolean disconnectAfter) {
		Thread thread = new Thread(new Runnable() {		
			@Override
			public void run() {				
				Cursor c=ChatMessagesHelper.getHelper(context).getUndeletedFiles();				
				   if (c.moveToFirst()) {
			             do {
			            	String from=c.getString(c.getColumnIndex("xmpp_user"));
			            	String filename=c.getString(c.getColumnIndex("file_path"));
			            	String xmlid=c.getString(c.getColumnIndex("xml_id"));
			            	serviceUICallback.deleteFileFromServer(from,filename,xmlid);						
			             } while (c.moveToNext());
			        }
				   c.close();
	        	 if (disconnectAfter){
	        		Intent xmppServiceIntent = new Intent(context, XMPPService.class);
	        		xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
	        		xmppServiceIntent.putExtra("disconnect", true);
	        		
	        		synchronized (this) {
	   				     try {
	   						wait(4000);
	   				     } catch (InterruptedException e) {
	   				    	 e.printStackTrace();
	   				     }
	        	    }	   
	        		context.startService(xmppServiceIntent);       		
	        	 }				   
			}
		});
		threadPool.execute(thread);
	}
    
	/**
	 * Starts a countdown for each self-destructing message of jid returned by
	 * getAutodestroyMessagesByJid, resuming from the ttl stored in the row, which
	 * AutoDestroyMessageWorker lowers as it counts.
	 */
	private void processAutodestroyMessages(final String jid) { 
		Runnable mRunnable=new Runnable() {
			@Override
			public void run() {				
				Cursor c=ChatMessagesHelper.getHelper(context).getAutodestroyMessagesByJid(jid);
				if (c.moveToFirst()) {
		             do {
		            	 String packetid = c.getString(c.getColumnIndex("xml_id"));
		            	 int ttl = c.getInt(c.getColumnIndex("ttl"));
		            	 addAutoDestroyMessage(jid, packetid, ttl, false);
		             } while (c.moveToNext());
		        }
		        c.close();
			}
		};
		threadPool.execute(mRunnable);		
	}	
	
	/**
	 * Inserts through the chat provider and returns the new row id read from the last segment of
	 * the returned URI. Non-private messages also update the contact's last_time_contacted,
	 * matched by the JID's local part, and become the chat's last message; private messages touch
	 * neither table.
	 */
	private long addMessageToDB(Mensaje mensaje){

		Uri inserted = context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));
		long id = Long.parseLong(inserted.getLastPathSegment());
		
		if (!mensaje.isPrivate()){
			ContentValues cv=new ContentValues();
			cv.put("last_time_contacted", new Date().getTime());
			context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, cv, "user_id=?", new String[] { StringUtils.parseName(mensaje.getUser())});
			
			cv.clear();
	 		cv.put("last_message_id", id);
	 		context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[] { mensaje.getUser() });
		}
		return id;
		
	}		
	
	/**
	 * Starts a new thread per task, with no queue, limit or ordering, unlike
	 * SingleExecutorService. Used for jobs that sleep or run long and must not stall the serial
	 * executor.
	 */
	private Executor threadPool = new Executor() {
		public void execute(Runnable r) {
			new Thread(r).start();
		}
	};
	
	/**
	 * Retries one sent stanza in up to five rounds spaced 7.5 seconds apart, about 37.5 seconds in
	 * all. Each round first asks the helper whether a row with this packet id is still pending and
	 * stops as soon as none is.
	 */
	private class PendingMessageWorker implements Runnable{
		private Message _message;
		public PendingMessageWorker(Message message){
			_message = message; 
		}
		@Override
		public void run() {
			int n=0;
			while (n<5){
				synchronized (this) {
	        		try {  
	    				 wait(7500);
	    			 } catch (InterruptedException e) {
	    				 e.printStackTrace();
	    			 }
	        	}
	        	n++;
	        	Mensaje msg = ChatMessagesHelper.getHelper(context).getPendingMessageByXmlId(_message.getPacketID());
	        	// The row goes back to status 0 so sendOfflineMessages picks it up after a
	        	// reconnect even if these retries fail.
	        	if (msg!=null){
	        		ContentValues cv = new ContentValues();
	        		cv.put("status", 0);
						context.getContentResolver().update(ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES,msg.getId()), cv, null, null);      		

					// An unauthenticated connection skips the send but keeps counting rounds; a
					// null connection ends the worker.
					if (xmppConnection!=null){
						if (xmppConnection.isAuthenticated()){
							try {	
								Logger.i(LOG_TAG,"Sending intent "+n+" of 6 for packetid "+_message.getPacketID());	
								xmppConnection.sendPacket(_message);
							} 
							catch(Exception e){}
						}		
					}
					else{
						break;
					}							
	        	}
	        	else{
	        		break;
	        	}
			}	
		}
	}

	/**
	 * True when friend preview is on or the preview setting for the chat kind is on; false makes
	 * notifications show a generic text instead of message content. Settings are reloaded on every
	 * call.
	 */
	private boolean showMessageContent(boolean isroom){
		mSettings=PrivacySettingsHelper.getHelper(context).getPrivacySettings();		
		return (mSettings.isAllow_friend_preview() || 
				(isroom?mSettings.isAllow_group_message_preview():mSettings.isAllow_message_preview()));						
	}		

	/**
	 * Each countdown gets its own thread because AutoDestroyMessageWorker sleeps through the whole
	 * time to live.
	 */
	public void addAutoDestroyMessage(String jid,String xmlid,int time_to_live,boolean isFile){
		threadPool.execute(new AutoDestroyMessageWorker(xmlid,time_to_live,jid));
	}
	
	/**
	 * Handles call signalling; the constructor copies the stanza for use on the worker thread.
	 */
	private class WebRTCMessageWorker implements Runnable{
		Message message;
		public WebRTCMessageWorker(Message message){
			this.message=new Message(message);
		}
		@Override
		public void run() {
			String body =message.getBody();
			Logger.i(LOG_TAG, "WEBRTC Message "+body);	
			// Bodies are checked with contains, so a body holding calling is treated as an offer
			// before hang_up is looked at.
			if (body.contains("calling")){
				// An id already recorded as a call means this offer was handled before.
				if (CallHelper.getHelper(context).existsCall(message.getPacketID())) return;
				// During an app call the offer goes to the UI callback instead of opening another
				// call screen.
				if (VoipActivity_v2.IN_CALL){
					serviceUICallback.webRTCMessage(message.getFrom(),body,message.getPacketID());
				}
				else{
					DelayInfo delayInfo = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");
					// Late offers are dropped. Example: a stanza timestamped 20000 ms after its
					// delay stamp is more than 15000 ms old and is ignored, while one 5000 ms old
					// still rings.
					if (delayInfo != null){
						long stamp = message.getTimestamp();
						if (stamp - delayInfo.getStamp().getTime() > 15000) return;
					}
					
					TelephonyManager mgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					// If the phone is in a regular call or ringing, RunningCallService receives
					// the offer; otherwise VoipActivity_v2 opens as an incoming call, with
					// NEW_TASK because it starts from the application context.
					if (mgr.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK || mgr.getCallState()==TelephonyManager.CALL_STATE_RINGING){
						Intent i = new Intent(context, RunningCallService.class);
		            	i.putExtra("EXTRA_ACTION", RunningCallService.ServiceAction.calling);
		            	i.putExtra("EXTRA_JSON", body);
		            	i.putExtra("EXTRA_XMLID", message.getPacketID());
						context.startService(i);
					}
					else{					
						Intent i = new Intent(GalreRelApplication.appContext, VoipActivity_v2.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("mode",VoipActivity_v2.Mode.INCOMING_CALL);
						i.putExtra("body",body);
						i.putExtra("xmlid",message.getPacketID());
						GalreRelApplication.appContext.startActivity(i);
					}				
				}
			}
			else if (body.contains("hang_up")){
				// A hang-up during a phone call goes to RunningCallService; otherwise it goes to
				// the UI callback.
				TelephonyManager mgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if (mgr.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK || mgr.getCallState()==TelephonyManager.CALL_STATE_RINGING){
					Intent i = new Intent(context, RunningCallService.class);
	            	i.putExtra("EXTRA_ACTION", RunningCallService.ServiceAction.hang_up);
					context.startService(i);
				}
				else{
					if (serviceUICallback!=null) serviceUICallback.webRTCMessage(message.getFrom(),body,message.getPacketID());
				}
			}
			else{
				if (serviceUICallback!=null) serviceUICallback.webRTCMessage(message.getFrom(),body,message.getPacketID());
			}
		}			
	}	
	
	/**
	 * Counts a message's time to live down and then wipes it. The row is set to status 4 first,
	 * then ttl is lowered by one and saved about every 970 ms, so the stored ttl tracks the
	 * remaining seconds; example, ttl 10 ends after roughly 9.7 seconds plus database time.
	 */
	private class AutoDestroyMessageWorker implements Runnable{
		private int ttl;
		private String xmlID;
		private String jid;
		public AutoDestroyMessageWorker(String packetID, int time_to_live, String jid) {
			this.ttl=time_to_live;
			this.xmlID=packetID;
			this.jid=jid;
		}
		@Override
		public void run() {
			ContentValues values = new ContentValues();
			values.put("status", 4);
			context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES,values, "xml_id=?", new String[] { String.valueOf(xmlID) });

			while (ttl>0){
				 synchronized (this) {
					 try {  
						 wait(970);
				     } catch (InterruptedException e) {
				    	 e.printStackTrace();
				     }
		        }
				ttl--;
				values.clear();
				values.put("ttl", ttl);
				ChatMessagesHelper.getHelper(context).update(values, "xml_id=?", new String[] { xmlID });
			}

			// A row deleted meanwhile ends the worker without further action.
			Mensaje mensaje=ChatMessagesHelper.getHelper(context).getMessageByXmlId(xmlID);
			if (mensaje!=null){				
				// For type 1 rows the file and its thumbnail are deleted; video files end the
				// worker here, leaving both the file and the row at status 4.
				if (mensaje.getType()==1){
					if (JFileUtils.determineFileType(mensaje.getPath()).equals("Video")) return;
					try{
						File f=new File(mensaje.getPath());
						if (f!=null) f.delete();
						if (mensaje.getThumbPath()!=null){
							File f2=new File(mensaje.getThumbPath());
							if (f2!=null) f2.delete();
						}					
					}
					catch(Exception e){
						Logger.e(LOG_TAG, e.toString());
					}
				}			
				// Status 5 with empty content marks the self-destructed message; the peer is told
				// through a deleted notification, which also leaves an event row to replay.
				ContentValues cv=new ContentValues();
				cv.put("status", 5);
				cv.put("content", "");
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES,cv, "xml_id=?", new String[] { String.valueOf(xmlID) });		
				playAutodestroy();
				sendDeletedNotification(jid,xmlID);
			}			
		}
		private void playAutodestroy(){
			if (!Settings.getAppPrefs().isAppMute()){
				Sounds.play(Sounds.ChatSounds.AUTODESTROY);
			}
		}
	}

	/**
	 * Matches server acks to local data; the constructor copies the Ack.
	 */
	private class AckMessageWorker implements Runnable{	            	
        private Ack ack;
        public AckMessageWorker(Ack ack){
            this.ack = new Ack(ack);
        }
		@Override
		public void run() {
			Logger.d(LOG_TAG, "ACK : "+ack.toXML());
			if (ack.getAckType().equals(Ack.AckType.PRESENCE_ACK)){
				Logger.d(LOG_TAG,"Presence ACK ID : "+ack.getId());
			}
			else{
				// An ack whose id names a stored chat message confirms that outgoing message.
				Mensaje msg = ChatMessagesHelper.getHelper(context).getMessageByXmlId(ack.getId());
				if (msg!=null){
					Logger.d(LOG_TAG," Ack for Outgoing Message - xmlid: "+ack.getId());		
					// Only raises status to 2 and never lowers a row already at 2 or higher.
					if (msg.getStatus()<2){
						ContentValues values = new ContentValues();
						values.put("status", 2);
						context.getContentResolver().update(ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, msg.getId()), values, null, null);
					}					
					if (serviceUICallback!=null){
						serviceUICallback.ackMessage(ack.getId());
					}
				}
				else if (!ack.getJid().contains("filetransfer")){
					// Otherwise the id belongs to a displayed or deleted notification, and
					// deleting its events row stops sendEvents from replaying it; acks from JIDs
					// containing filetransfer are left alone.
					Logger.d(LOG_TAG," Ack for Displayed or Deleted - xmlid: "+ack.getId());
					EventsHelper.getHelper(context).delete("xml_id=?", new String[]{ack.getId()});
				}				
			}
		}
	}	
	
	/**
	 * Applies broadcast room events read from a JSON body with event and roomId keys; the sender's
	 * local part is the user id. A missing key throws JSONException, which is printed and ends the
	 * handler; unknown event names change nothing.
	 */
	private class BroadcastMessageWorker implements Runnable{
		private Message msg=null;
		public BroadcastMessageWorker(Message message){
			this.msg = new Message(message);
		}
		@Override
		public void run() {
			try {
				JSONObject o = new JSONObject(this.msg.getBody());
				String action = o.getString("event");
				String roomid = o.getString("roomId");
				String userid = StringUtils.parseName(msg.getFrom());
				// invite inserts the room once, with status 1; a repeated invite for a known
				// roomId changes nothing.
				if (action.equals("invite")){
					String subject = o.getString("subject");	
					int number = o.getInt("numberOfMembers");
					Broadcast b = BroadcastHelper.getHelper(context).getBroadcast(roomid);
					if (b==null){
						ContentValues cv=new ContentValues();
					    cv.put("broadcast_room_id", roomid);
					    cv.put("broadcast_owner_jid", msg.getFrom());
					    cv.put("type", 0);
					    cv.put("date", new Date().getTime());
					    cv.put("status", 1);					
					    cv.put("subject", subject);
					    cv.put("total_users", number);					
					    context.getContentResolver().insert(BroadcastProvider.CONTENT_URI_BROADCASTS, cv);
					}
				}
				else if (action.equals("start")){
					// start sets the room to status 2 with no connected users, resets every member
					// row to status 0 and clears old broadcast messages, then tells the callback
					// and posts notification kind 1.
					ContentValues cv=new ContentValues();
					cv.put("status", 2);
					cv.put("connected_users", 0);
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?", new String[]{roomid});					
					cv.clear();
					cv.put("status", 0);
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, cv, "broadcast_room_id=?", new String[]{roomid});
					context.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_MESSAGES, "broadcast_room_id=?", new String[]{roomid});					
					if (mBroadcastCallback!=null) mBroadcastCallback.broadcastStarted(roomid);
					ChatUtils.makeNotificationForBroadcast(context,userid,roomid,1);
				}
				else if (action.equals("stop")){
					// duration is optional and defaults to 0.
					long duration_millis = o.optLong("duration", 0);					
					ContentValues cv=new ContentValues();
					cv.put("status", 0);
					cv.put("duration", duration_millis);		
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?", new String[]{roomid});
					if (mBroadcastCallback!=null) mBroadcastCallback.broadcastStopped(roomid);
				}
				else if (action.equals("delete")){
					// delete removes room, members and messages, and is reported to the callback
					// as a stop.
					context.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS, "broadcast_room_id=?", new String[]{roomid});
					context.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, "broadcast_room_id=?", new String[]{roomid});
					context.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_MESSAGES, "broadcast_room_id=?", new String[]{roomid});
					if (mBroadcastCallback!=null) mBroadcastCallback.broadcastStopped(roomid);	
				}
				else if (action.equals("hold")){
					// hold sets status 3; resume sets status 2 again and posts notification kind
					// 2.
					ContentValues cv=new ContentValues();
					cv.put("status", 3);
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?", new String[]{roomid});
					if (mBroadcastCallback!=null) mBroadcastCallback.broadcastPaused(roomid);
				}
				else if (action.equals("resume")){
					ContentValues cv=new ContentValues();
					cv.put("status", 2);					
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?", new String[]{roomid});
					if (mBroadcastCallback!=null) mBroadcastCallback.broadcastResumed(roomid);
					ChatUtils.makeNotificationForBroadcast(context,userid,roomid,2);
				}
				else if (action.equals("update")){
					int number = o.getInt("numberOfMembers");	
					ContentValues cv=new ContentValues();
					cv.put("total_users", number);	
					context.getContentResolver().update(BroadcastProvider.CONTENT_URI_BROADCASTS, cv, "broadcast_room_id=?", new String[]{roomid});	
				}
				else if (action.equals("leave")){
					// leave removes only the sender's member row.
					context.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, "broadcast_room_id=? AND user_id=?", new String[]{roomid,userid});
				}			
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}		
	}			

	/**
	 * Turns one incoming message into database changes, UI callbacks, sounds and notifications. It
	 * accepts either a Message copied from the listener or raw XML passed to ParseExternalMessage,
	 * which is parsed on the worker thread.
	 */
	private class ParserMessageWorker implements Runnable{
		private Message msg=null;
		private String msgString=null;
		public ParserMessageWorker(String toParse){
			this.msgString=toParse;
		}
		public ParserMessageWorker(Message message){
			this.msg=new Message(message);
		}
		@Override
		public void run() {
			// Raw XML that cannot be parsed, or that turns out to be broadcast or webrtc, leaves
			// msg null and is only logged.
			if (msgString!=null){
				msg=parseStringToMessage(msgString);
			}
			if (msg!=null){
				Logger.i(LOG_TAG,"Incoming Message from "+msg.getFrom()+" - Content [ "+msg.toXML()+" ]");
				resolveMessage(msg);
			}
			else{
				Logger.i(LOG_TAG,"Unparseable Incoming Message : "+msgString);
			}
		}

		// Broadcast stanzas are dispatched to their own worker; broadcast and webrtc stanzas yield no chat message
		private Message parseStringToMessage(String msgString){
			Message packet=null;
			StringReader r=new StringReader(msgString);
			try{
				// Parsing starts at the first start tag and stops after that one message.
				XmlPullParser parser=PacketParserUtils.newXmppParser();
				parser.setInput(r);
				parser.defineEntityReplacementText("&", "");
				boolean done=false;
				while (!done){
					parser.next();
					if (parser.getEventType()==XmlPullParser.START_TAG){
						packet=PacketParserUtils.parseMessage(parser);
						if (packet.getType()==Message.Type.vbroadcast){
							// Queued behind the current task, so it runs after this worker
							// finishes.
							SingleExecutorService.getInstance().execute(new BroadcastMessageWorker(packet));
							return null;
						}
						if (packet.getType()==Message.Type.webrtc){
							return null;
						}
						done=true;
					}
				}
			}
			catch (XmlPullParserException e){
				e.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			return packet;
		}

		/**
		 * Checks extensions in a fixed order and stops at the first that consumes the stanza:
		 * group management, typing events, app events, gv events, file transfer, and finally a
		 * plain body. Error stanzas are dropped first.
		 */
		private void resolveMessage(Message message){
			if (message.getType().equals(Message.Type.error)) return;

			if (message.getType().equals(Message.Type.group)){
				MUCGVInvite mucInvite=(MUCGVInvite)message.getExtension("x", "gv:muc:invite");
				if (mucInvite!=null){
					String groupid=StringUtils.parseBareAddress(message.getFrom());
					String subject=mucInvite.getSubject();
					String owner=mucInvite.getOwner();
					String myuser=StringUtils.parseName(message.getTo());
					int count=0;
					// An existing chat for the room means the invite was already applied.
					if (ChatsHelper.getHelper(context).existsChatForUser(groupid)) return;

					// Example: items a,b,me, where me is this user's local part, give two member
					// rows and count 3, the extra one for this user.
					String[] users=mucInvite.getItems().split(",");
					for (String s:users){
						if (!s.equals(myuser)){
							ChatContactsHelper.getHelper(context).insertOrUpdateContactToGroup(groupid, s);
							// Members unknown locally get a contact with DELETED subscription and
							// a placeholder profile named ~ plus the id, so the room can show
							// them.
							if (!ContactsHelper.getHelper(context).hasContact(s)){
								ContentValues cv=new ContentValues();
								cv.put("user_id", s);
								cv.put("subscription_status", ContactsTable.SubscriptionStatus.DELETED);
								ContactsHelper.getHelper(context).insertContact(cv);
								cv.clear();
								cv.put("user_id", s);
								cv.put("display_name", "~"+s);
								cv.put("display_name_abr", "~");
								cv.put("profile_status", 0);
								ContactsProfileHelper.getHelper(context).insertProfile(cv);
							}
							count++;
						}
					}
					count++;
					ChatsHelper.getHelper(context).addGroupChat(groupid, subject, owner, count);
					context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), null);
					context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "last"), null);

					String mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_create_groupchat);
					String name=ContactsProfileHelper.getHelper(context).getProfile(owner).getDisplayName();
					mess=mess.replace("@user", name);
					mess=mess.replace("@group", subject);
					// Two advice rows are added: the creation text, then the participant count;
					// the second reuses the same Mensaje with a new date and content.
					Mensaje m=new Mensaje(groupid, 0, mess, new Date().getTime(), 3);
					m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
					context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));

					mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_added_participants);
					mess=mess.replace("@user", name);
					mess=mess.replace("@n", String.valueOf(count));
					m.setDate(new Date().getTime());
					m.setContent(mess);
					// This insert goes through the helper rather than the provider, and its row id
					// becomes the chat's last message.
					long rowid=ChatMessagesHelper.getHelper(context).insert(ChatMessagesHelper.getHelper(context).composeValues(m));
					ContentValues cv=new ContentValues();
					cv.put("last_message_id", rowid);
					context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{groupid});
					SerialExecutor.getInstance().execute(new AsyncContactsDisplay(GalreRelApplication.appContext));
					return;
				}

				MUCGVAdminPacketExtension mucAdmin=(MUCGVAdminPacketExtension)message.getExtension("x", "gv:muc:admin");
				if (mucAdmin!=null){
					String userid=mucAdmin.getItems();
					String groupid=StringUtils.parseBareAddress(message.getFrom());
					String mess;
					// An admin affiliation means a member joined; any other value means a member
					// left.
					if (mucAdmin.getAffiliation().equals("admin")){
						if (ChatContactsHelper.getHelper(context).hasContactInGroup(groupid, userid)) return;
						ChatContactsHelper.getHelper(context).insertOrUpdateContactToGroup(groupid, userid);
						if (!ContactsHelper.getHelper(context).hasContact(userid)){
							ContentValues cv=new ContentValues();
							cv.put("user_id", userid);
							cv.put("subscription_status", ContactsTable.SubscriptionStatus.DELETED);
							ContactsHelper.getHelper(context).insertContact(cv);
							cv.clear();
							cv.put("user_id", userid);
							cv.put("display_name", "~"+userid);
							cv.put("display_name_abr", "~");
							// Unlike the invite path, the placeholder profile gets status 1 and a
							// display refresh runs at once.
							cv.put("profile_status", 1);
							ContactsProfileHelper.getHelper(context).insertProfile(cv);
							SerialExecutor.getInstance().execute(new AsyncContactsDisplay(context));
						}
						ChatsHelper.getHelper(context).incrementRoomCounter(groupid);
						mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_join_groupchat);
					}
					else{
						String to=StringUtils.parseName(message.getTo());
						if (userid.equals(to)){
							// This user was removed from the group
							ChatMessagesHelper.getHelper(context).delete("xmpp_user=?", new String[]{groupid});
							ChatContactsHelper.getHelper(context).delete("room_id=?", new String[]{groupid});
							context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "room_id=?", new String[]{groupid});
							return;
						}
						// For other members, a removal of someone not in the room is ignored;
						// otherwise the member row goes and the room counter drops.
						if (!ChatContactsHelper.getHelper(context).hasContactInGroup(groupid, userid)) return;
						ChatContactsHelper.getHelper(context).delete("user_id=? AND room_id=?", new String[]{userid, groupid});
						ChatsHelper.getHelper(context).decrementRoomCounter(groupid);
						mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_leaves_groupchat);
					}
					context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
					// The advice text names the member through @user, using the profile display
					// name.
					String name=ContactsProfileHelper.getHelper(context).getProfile(userid).getDisplayName();
					mess=mess.replace("@user", name);
					Mensaje m=new Mensaje(groupid, 0, mess, new Date().getTime(), 3);
					m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
					context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(m));
					return;
				}

				MUCGVDestroyPacketExtension mucdestroy=(MUCGVDestroyPacketExtension)message.getExtension("x", "gv:muc:destroy");
				// The destroy extension carries only the room name, so the bare room JID is
				// rebuilt with MUC_BARE_ADDRESS.
				if (mucdestroy!=null){
					String groupid=mucdestroy.getRoom()+XMPPAdapter.MUC_BARE_ADDRESS;
					ChatMessagesHelper.getHelper(context).delete("xmpp_user=?", new String[]{groupid});
					ChatContactsHelper.getHelper(context).delete("room_id=?", new String[]{groupid});
					context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "room_id=?", new String[]{groupid});
					context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), null);
					context.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "last"), null);
					return;
				}
			}

			// Group stanzas without invite, admin or destroy data continue here like any other
			// message.
			JabberPacketExtension jabberExtension=(JabberPacketExtension)message.getExtension("x", "jabber:x:event");
			if (jabberExtension!=null){
				// Typing state is stored on the chat row and, for the open chat, passed to the UI;
				// composingNotification gets false while typing and true when typing stops.
				if (jabberExtension.isComposing()){
					String jid=StringUtils.parseBareAddress(message.getFrom());
					ContentValues cv=new ContentValues();
					cv.put("typing", 1);
					context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{jid});
					if (mActiveJID.equals(jid) && serviceUICallback!=null){
						serviceUICallback.composingNotification(jid, false);
					}
					// A blank or single-space body means a pure typing notice; a real body, such
					// as the text sendMessage sends with the cancelled flag, goes on to be stored.
					if (TextUtils.isEmpty(message.getBody()) || message.getBody().equals(" ")) return;
				}
				else{
					String jid=StringUtils.parseBareAddress(message.getFrom());
					ContentValues cv=new ContentValues();
					cv.put("typing", 0);
					context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{jid});
					if (mActiveJID.equals(jid) && serviceUICallback!=null){
						serviceUICallback.composingNotification(jid, true);
					}
					if (TextUtils.isEmpty(message.getBody()) || message.getBody().equals(" ")) return;
				}
			}

			// App events always end processing below, even for unknown event names.
			GalreRelPacketExtension packetExtension=(GalreRelPacketExtension)message.getExtension("galrerel:event");
			if (packetExtension!=null){
				String event=packetExtension.getEvent();
				String params=packetExtension.getParams();
				String jid_remove=packetExtension.getJid();
				if (event.equals("displayed_notification")){
					processEventDisplayed(params, StringUtils.parseBareAddress(message.getFrom()));
				}
				else if (event.equals("gps_location")){
					// Location and broadcast messages are stored only if no row has this packet
					// id, which drops repeats.
					if (ChatMessagesHelper.getHelper(context).getMessageByXmlId(message.getPacketID())==null){
						processMessage(message, params);
					}
				}
				else if (event.equals("deleted_notification")){
					processEventDelete(params, StringUtils.parseBareAddress(message.getFrom()));
				}
				else if (event.equals("remove")){
					// remove marks the named contact as deleted and offline instead of deleting
					// its row.
					Contact c=ContactsHelper.getHelper(context).getContactByUserId(StringUtils.parseName(jid_remove));
					c.setSubscriptionStatus(ContactsTable.SubscriptionStatus.DELETED);
					c.setOnlineStatus(0);
					context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS, c.getId()), ContactsHelper.getHelper(context).composeValues(c), null, null);
				}
				else if (event.equals("broadcast") && ChatMessagesHelper.getHelper(context).getMessageByXmlId(message.getPacketID())==null){
					processMessage(message, null);
				}
				return;
			}

			NotificationPacketExtension notifExtension=(NotificationPacketExtension)message.getExtension("gv:event");
			if (notifExtension!=null){
				if (notifExtension.getEvent().equals(NotificationPacketExtension.MESSAGE_EVENT_UPDATE_PROFILE)){
					processEventUpdateProfile(notifExtension.getFrom());
					return;
				}
				if (notifExtension.getEvent().equals(NotificationPacketExtension.MESSAGE_EVENT_METADATA)){
					// Metadata events trigger a pull of notifications over REST; both outcomes are
					// ignored.
					new MeRestConsumer(context, new RestConsumerListener() {
						@Override
						public void responseSuccess(Object o) {}

						@Override
						public void responseError(RestUtils.RestError e) {}
					}).getPullNotifications();
					return;
				}
			}

			GalreRelFileTransferPacketExtensionV2 fileTransferPacketExtensionV2;
			// A failed extension cast ends processing for this stanza.
			try{
				fileTransferPacketExtensionV2=(GalreRelFileTransferPacketExtensionV2)message.getExtension("galrerel:filetransfer");
			}
			catch (Exception e1){
				return;
			}
			if (fileTransferPacketExtensionV2!=null){
				Logger.i(LOG_TAG,"Incoming File from: "+fileTransferPacketExtensionV2.getFrom());
				DelayInformationPacketExtension delayPacketExtension=(DelayInformationPacketExtension)message.getExtension("x", "jabber:x:delay");
				DelayInfo delayInfo=(DelayInfo)message.getExtension("delay", "urn:xmpp:delay");
				Date date=null;
				// The jabber:x:delay stamp wins over urn:xmpp:delay; with neither, the file is
				// dated when it is stored.
				if (delayPacketExtension!=null){
					date=delayPacketExtension.getStamp();
				}
				else if (delayInfo!=null){
					date=delayInfo.getStamp();
				}
				processIncomingFileTransferRequest(fileTransferPacketExtensionV2, date, true);
			}
			else if (!TextUtils.isEmpty(message.getBody())){
				// Without a packet id no duplicate check is possible, so the body is only logged.
				if (TextUtils.isEmpty(message.getPacketID())){
					Logger.d(LOG_TAG, message.toXML().toString());
				}
				else{
					Mensaje m=ChatMessagesHelper.getHelper(context).getMessageByXmlId(message.getPacketID());
					if (m==null){
						processMessage(message, null);
					}
				}
			}
		}

		/**
		 * Stores an offered file as a chat row keyed by the transfer's sid, notifies, and may
		 * start a download through the service callback. An existing row is updated only when its
		 * file_status is 3 or 4; any other existing row makes the call do nothing, which drops
		 * repeated offers.
		 */
		private void processIncomingFileTransferRequest(GalreRelFileTransferPacketExtensionV2 packetExtension,Date date,boolean version2){
			String jid=StringUtils.parseBareAddress(packetExtension.getFrom());
			String xmlid=packetExtension.getSid();
			String resource=StringUtils.parseResource(packetExtension.getFrom());
			String SID=packetExtension.getSid();
			boolean isprivate=packetExtension.isPrivate();
			// ttl and size arrive as strings and must parse as integers; a malformed value throws
			// out of the worker.
			int ttl=Integer.parseInt(packetExtension.getTtl());
			long filesize=Integer.valueOf(packetExtension.getSize()).intValue();
			// Example: 500000 bytes with download-on-click off downloads at once; 2000000 bytes
			// with ttl 0 waits for the user; any file with ttl above 0 downloads regardless of
			// size.
			boolean autodownload=(filesize<1000000L && !PrivacySettingsHelper.getHelper(context).getPrivacySettings().isOnly_download_media_on_click()) || ttl>0;
			boolean isGroupChat=jid.contains("muc");
			Date d=(date!=null)?date:new Date();

			// Only the last path segment of the sender's file name is used, placed in the private
			// directory for private files.
			String basename=baseFileName(packetExtension.getFilename());
			String filename;
			if (isprivate){
				filename=GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR+basename;
			}
			else{
				filename=GalreRelApplication.FILES_TRANSFER_DIR+basename;
			}

			Mensaje mensaje=ChatMessagesHelper.getHelper(context).getMessageByXmlId(xmlid);
			if (mensaje==null){
				mensaje=new Mensaje(jid, 0, d.getTime(), 2, SID, filename, filesize, 0);
				mensaje.setXmlID(xmlid);
				// A default thumbnail path is set first and replaced by the saved embedded
				// thumbnail when the offer carries one.
				mensaje.setThumbPath(GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+basename);
				if (packetExtension.getThumb()!=null){
					mensaje.setThumbPath(ImageHelper.saveBase64StringThumbnailToFile(context, packetExtension.getThumb(), basename, 3));
				}
				mensaje.setTtl(ttl);
				mensaje.setPrivate(isprivate);

				if (isGroupChat){
					// Room stanzas carry the sender's id as the resource, which must be numeric.
					mensaje.setRoomUser(Long.parseLong(resource));
					Uri inserted=context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));
					ContentValues cv=new ContentValues();
					cv.put("last_message_id", inserted.getLastPathSegment());
					context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
					incrementNewMessagesCounter(jid);
					// In the background a notification is posted whose text names the media kind,
					// checked in the order audio, video, image, contact; with previews off a
					// generic text is used instead. In the foreground only a sound plays.
					if (GalreRelApplication.isAppInBackground()){
						String body;
						if (!showMessageContent(true)){
							body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_incoming_message);
						}
						else if (packetExtension.getMimetype().contains("audio")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.audio);
						}
						else if (packetExtension.getMimetype().contains("video")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.video);
						}
						else if (packetExtension.getMimetype().contains("image")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_image);
						}
						else if (packetExtension.getMimetype().contains("contact")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.contact);
						}
						else{
							body=GalreRelApplication.appContext.getResources().getString(R.string.unknow);
						}
						ContactProfile p=ContactsProfileHelper.getHelper(context).getProfile(String.valueOf(resource));
						String displayname;
						if (p!=null){
							displayname=p.getDisplayName();
						}
						else{
							displayname=GalreRelApplication.appContext.getResources().getString(R.string.unknow);
						}
						if (GalreRelApplication.isAppInBackground() && ChatPushMessageActivity.IS_VISIBLE){
							ChatUtils.notifyMessagesFromListener(GalreRelApplication.appContext, displayname, packetExtension.getFrom(), displayname, body, xmlid, true);
						}
						else if (GalreRelApplication.isAppInBackground() || VoipActivity_v2.IN_CALL){
							ChatUtils.notifyStatusBarFromListener(GalreRelApplication.appContext, displayname, packetExtension.getFrom(), displayname, body, xmlid, true);
						}
					}
					else{
						playMessageIn();
					}
				}
				else{
					Contact contact=ContactsHelper.getHelper(context).getFullContactByUserId(StringUtils.parseName(jid));
					// Files from unknown or blocked contacts are dropped before anything is
					// stored.
					if (contact==null || contact.isBlocked()) return;
					validateAndCreateChat(jid);
					Uri inserted=context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));
					incrementNewMessagesCounter(jid);
					// Private files skip the contact and chat list updates and only reach the UI
					// through privateMessage.
					if (!mensaje.isPrivate()){
						ContentValues cv=new ContentValues();
						cv.put("last_time_contacted", new Date().getTime());
						context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS, contact.getId()), cv, null, null);
						cv.clear();
						cv.put("last_message_id", inserted.getLastPathSegment());
						context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
						serviceUICallback.message(jid, isGroupChat);
					}
					else if (serviceUICallback!=null){
						serviceUICallback.privateMessage(jid);
					}
					if (GalreRelApplication.isAppInBackground()){
						String body;
						if (!showMessageContent(false)){
							body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_incoming_message);
						}
						else if (packetExtension.getMimetype().contains("audio")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.audio);
						}
						else if (packetExtension.getMimetype().contains("video")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.video);
						}
						else if (packetExtension.getMimetype().contains("image")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_image);
						}
						else if (packetExtension.getMimetype().contains("contact")){
							body=GalreRelApplication.appContext.getResources().getString(R.string.contact);
						}
						else{
							body=GalreRelApplication.appContext.getResources().getString(R.string.unknow);
						}
						String displayname=contact.getProfile().getDisplayName();
						String displaytext;
						// Private files hide the content: the notification shows the
						// private-message text and the contact's name.
						if (isprivate){
							displaytext=context.getResources().getString(R.string.chat_private_message_notification)+" "+contact.getProfile().getDisplayName();
						}
						else{
							displaytext=displayname+":"+body;
						}
						if (GalreRelApplication.isAppInBackground() && ChatPushMessageActivity.IS_VISIBLE){
							ChatUtils.notifyMessagesFromListener(GalreRelApplication.appContext, displaytext, jid, displayname, body, xmlid, true);
						}
						else if (GalreRelApplication.isAppInBackground() || VoipActivity_v2.IN_CALL){
							ChatUtils.notifyStatusBarFromListener(GalreRelApplication.appContext, displaytext, jid, displayname, body, xmlid, true);
						}
					}
					else{
						playMessageIn();
					}
					// An incoming file from this user moves this device's outgoing rows to them
					// from status 2 to 3.
					updateAllReceiptsForUser(mensaje.getUser());
				}
				if (autodownload){
					serviceUICallback.autoDownloadFile(xmlid, version2);
				}
			}
			else if (mensaje.getFileStatus()==4 || mensaje.getFileStatus()==3){
				// A row with file_status 3 or 4 is reused for the new offer: path, size and ttl
				// are refreshed, file_status returns to 0 and status to 2.
				mensaje.setPath(filename);
				mensaje.setSize(filesize);
				mensaje.setFileStatus(0);
				mensaje.setStatus(2);
				mensaje.setTtl(ttl);
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje), "xml_id=?", new String[]{xmlid});
				if (!GalreRelApplication.isAppInBackground()){
					playMessageIn();
				}
				incrementNewMessagesCounter(jid);
				serviceUICallback.message(jid, isGroupChat);
				if (autodownload){
					serviceUICallback.autoDownloadFile(xmlid, version2);
				}
				updateAllReceiptsForUser(mensaje.getUser());
			}
		}

		/**
		 * Keeps only the final path segment of the sender's name. Example: ../../x.jpg gives
		 * x.jpg, and a bare . or .. becomes _ or __ so it is no directory reference. null stays
		 * null.
		 */
		private String baseFileName(String name){
			if (name==null) return null;
			String base=new File(name).getName();
			if (base.equals(".") || base.equals("..")){
				base=base.replace('.', '_');
			}
			return base;
		}

		/**
		 * Stores one incoming text, nudge or location message and decides how the user is told;
		 * location is non-null only for gps_location events. Only the one-to-one path checks the
		 * contact, starts self-destruct countdowns and sends displayed notifications.
		 */
		private void processMessage(Message message,String location){
			String jid;
			// Stanzas from team at the service domain are filed under the fixed JID 1000000000 at
			// the bare address; the notification calls below pass false for that JID.
			if (message.getFrom().equals("team."+XMPPAdapter.DOMAIN_SERVICE)){
				jid="1000000000"+XMPPAdapter.BARE_ADDRESS;
			}
			else{
				jid=StringUtils.parseBareAddress(message.getFrom());
			}

			Mensaje mensaje;
			if (location!=null){
				mensaje=new Mensaje(jid, 0, location, new Date().getTime(), 2);
				mensaje.setType(ChatMessagesTable.MessageType.TYPE_MAP);
				// The static map preview is fetched in the background, keyed by packet id.
				new AsyncStaticMapDownloader(context, message.getPacketID()).execute(new String[]{location});
			}
			else{
				String messagetext=message.getBody();
				mensaje=new Mensaje(jid, 0, messagetext, new Date().getTime(), 2);
				// The exact body Nudge!!! sent by sendNudgeMessage marks a nudge; the phone
				// vibrates only in the foreground.
				if (messagetext.equals("Nudge!!!")){
					mensaje.setType(ChatMessagesTable.MessageType.TYPE_NUDGE);
					if (!GalreRelApplication.isAppInBackground()){
						ChatUtils.vibrate();
					}
				}
				else{
					mensaje.setType(ChatMessagesTable.MessageType.TYPE_MESSAGE);
				}
			}
			mensaje.setXmlID(message.getPacketID());
			int ttl=message.getTtl();
			mensaje.setTtl(ttl);
			mensaje.setPrivate(message.isPrivate());

			// Messages stored while offline carry their original send date
			DelayInformationPacketExtension delayPacketExtension=(DelayInformationPacketExtension)message.getExtension("x", "jabber:x:delay");
			DelayInfo delayInfo=(DelayInfo)message.getExtension("delay", "urn:xmpp:delay");
			if (delayPacketExtension!=null){
				Logger.i(LOG_TAG,"Offline date "+delayPacketExtension.getStamp().toString());
				mensaje.setDate(delayPacketExtension.getStamp().getTime());
			}
			else if (delayInfo!=null){
				Logger.i(LOG_TAG,"Offline date "+delayInfo.getStamp().toString());
				mensaje.setDate(delayInfo.getStamp().getTime());
			}

			if (message.getType().equals(Message.Type.groupchat)){
				String roomuser=StringUtils.parseResource(message.getFrom());
				// The resource is the sender's numeric id; a non-numeric resource throws.
				mensaje.setRoomUser(Long.parseLong(roomuser));
				Uri inserted=context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));
				ContentValues cv=new ContentValues();
				cv.put("last_message_id", inserted.getLastPathSegment());
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
				// For the open room only a sound plays: the nudge sound when getType returns 3,
				// else the message sound.
				if (mActiveJID.equals(jid)){
					_sendDisplayedNotification=true;
					if (mensaje.getType()==3){
						playNudge();
					}
					else{
						playMessageIn();
					}
				}
				else{
					_sendDisplayedNotification=false;
					incrementNewMessagesCounter(jid);
					String body;
					if (!showMessageContent(true)){
						body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_incoming_message);
					}
					else if (location!=null){
						body=GalreRelApplication.appContext.getResources().getString(R.string.location);
					}
					else{
						body=message.getBody();
					}
					ContactProfile p=ContactsProfileHelper.getHelper(context).getProfile(roomuser);
					String displayname;
					if (p!=null){
						displayname=p.getDisplayName();
					}
					else{
						displayname=GalreRelApplication.appContext.getResources().getString(R.string.unknow);
					}
					// Notification choice: in the background with ChatPushMessageActivity visible,
					// that screen is updated; in the foreground outside a call only a sound plays;
					// otherwise a status bar notification is posted.
					if (GalreRelApplication.isAppInBackground() && ChatPushMessageActivity.IS_VISIBLE){
						ChatUtils.notifyMessagesFromListener(GalreRelApplication.appContext, "", message.getFrom(), displayname, body, message.getPacketID(), !jid.contains("1000000000"));
					}
					else if (!GalreRelApplication.isAppInBackground() && !VoipActivity_v2.IN_CALL){
						if (mensaje.getType()==3){
							playNudge();
						}
						else{
							playMessageIn();
						}
					}
					else{
						ChatUtils.notifyStatusBarFromListener(GalreRelApplication.appContext, "", message.getFrom(), displayname, body, message.getPacketID(), !jid.contains("1000000000"));
					}
				}
				// The UI callback runs after storing, whichever branch was taken.
				serviceUICallback.message(jid, true);
			}
			else{
				Contact contact=ContactsHelper.getHelper(context).getFullContactByUserId(StringUtils.parseName(jid));
				// Messages from unknown or blocked contacts are dropped before any write.
				if (contact==null || contact.isBlocked()) return;

				validateAndCreateChat(jid);
				Uri inserted=context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));
				ContentValues cv=new ContentValues();
				cv.put("last_message_id", inserted.getLastPathSegment());
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
				cv.clear();
				// Unlike addMessageToDB, last_time_contacted is updated for private messages too.
				cv.put("last_time_contacted", new Date().getTime());
				context.getContentResolver().update(ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS, contact.getId()), cv, null, null);
				if (!message.isPrivate()){
					serviceUICallback.message(jid, false);
				}
				else{
					serviceUICallback.privateMessage(jid);
				}

				if (mActiveJID.equals(jid)){
					_sendDisplayedNotification=true;
					// In the open chat, a self-destructing type 0 message starts its countdown at
					// once, but only when the screen's private mode matches the message's.
					if (ttl>0 && mensaje.getType()==0 && isPrivateRoom==message.isPrivate()){
						addAutoDestroyMessage(jid, message.getPacketID(), ttl, false);
					}
					if (mensaje.getType()==3){
						playNudge();
					}
					else{
						playMessageIn();
					}
				}
				else{
					_sendDisplayedNotification=false;
					incrementNewMessagesCounter(jid);
					String body;
					if (!showMessageContent(false)){
						body=GalreRelApplication.appContext.getResources().getString(R.string.generic_text_incoming_message);
					}
					else if (location!=null){
						body=GalreRelApplication.appContext.getResources().getString(R.string.location);
					}
					else{
						body=message.getBody();
					}
					// Without friend preview the notification shows the app name instead of the
					// contact's and just the body; private messages always show a fixed
					// private-conversation text.
					boolean isfriend_preview=PrivacySettingsHelper.getHelper(context).getPrivacySettings().isAllow_friend_preview();
					String displayname;
					if (isfriend_preview){
						displayname=contact.getProfile().getDisplayName();
					}
					else{
						displayname=context.getResources().getString(R.string.app_name);
					}
					String displaytext;
					if (message.isPrivate()){
						displaytext=context.getResources().getString(R.string.chat_private_conversation);
					}
					else if (isfriend_preview){
						displaytext=displayname+":"+body;
					}
					else{
						displaytext=body;
					}
					if (GalreRelApplication.isAppInBackground() && ChatPushMessageActivity.IS_VISIBLE){
						ChatUtils.notifyMessagesFromListener(GalreRelApplication.appContext, displaytext, jid, displayname, body, message.getPacketID(), !jid.contains("1000000000"));
					}
					else if (!GalreRelApplication.isAppInBackground() && !VoipActivity_v2.IN_CALL){
						if (mensaje.getType()==3){
							playNudge();
						}
						else{
							playMessageIn();
						}
					}
					else{
						ChatUtils.notifyStatusBarFromListener(GalreRelApplication.appContext, displaytext, jid, displayname, body, message.getPacketID(), !jid.contains("1000000000"));
					}
				}

				// A displayed notification goes out only for the open chat, in the matching
				// privacy mode, with receipts enabled.
				if (_sendDisplayedNotification && isPrivateRoom==message.isPrivate() && Settings.getChatPrefs().isReceiptEnabled()){
					try{
						sendDisplayedNotification(jid, message.getPacketID());
					}
					catch (XMPPException e){
						e.printStackTrace();
					}
				}
				updateAllReceiptsForUser(mensaje.getUser());
			}
		}

		/**
		 * For a known contact, sets the date of its weather row to 0 and its profile_status to 1,
		 * then refreshes display names in the background; unknown user ids are ignored.
		 */
		private void processEventUpdateProfile(String userid){
			Contact c=ContactsHelper.getHelper(context).getFullContactByUserId(userid);
			if (c==null) return;
			try{
				Logger.i(LOG_TAG,"Profile Update from "+userid+" - "+c.getProfile().getDisplayName());
			}
			catch (Exception e){}
			ContentValues cv=new ContentValues();
			cv.put("date", "0");
			WeatherHelper.getHelper(context).update(cv, "_id=?", new String[]{String.valueOf(c.getWeatherId())});
			cv.clear();
			cv.put("profile_status", 1);
			ContactsProfileHelper.getHelper(context).update(cv, "user_id=?", new String[]{userid});
			SerialExecutor.getInstance().execute(new AsyncContactsDisplay(GalreRelApplication.appContext));
		}

		/**
		 * The id list is only logged: every outgoing row to barejid at status 2 moves to 3, not
		 * just the listed ids.
		 */
		private void processEventDisplayed(String packetID,String barejid){
			Logger.i(LOG_TAG,"Event Displayed : "+packetID+" - "+barejid);
			ContentValues values=new ContentValues();
			values.put("status", 3);
			String selection="xmpp_user=? AND direction =? AND status=?";
			String[] args={barejid, String.valueOf(1), String.valueOf(2)};
			context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, values, selection, args);
		}

		/**
		 * Accepts a comma-separated id list and handles each id on its own.
		 */
		private void processEventDelete(String packetID, String barejid){
			String[] ids=packetID.split(",");
			for (int i=0;i<ids.length;i++){
				Mensaje msg=ChatMessagesHelper.getHelper(context).getMessageByXmlId(ids[i]);
				// Only messages of the sender's own chat are deleted.
				if (msg!=null && barejid.equals(msg.getUser())){
					// File rows also lose their file and thumbnail on disk; status 6 and empty
					// content then mark the row as deleted by the peer.
					if (msg.getType()==1){
						try{
							File f=new File(msg.getPath());
							if (f!=null) f.delete();
							if (msg.getThumbPath()!=null){
								File f2=new File(msg.getThumbPath());
								if (f2!=null) f2.delete();
							}
						}
						catch (Exception e){
							Logger.e(LOG_TAG, e.toString());
						}
					}
					Logger.i(LOG_TAG,"Event Delete : "+msg.getXmlID()+" - "+msg.getUser());
					ContentValues cv=new ContentValues();
					cv.put("status", 6);
					cv.put("content", "");
					context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, cv, "xml_id=?", new String[]{ids[i]});
					context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
				}
			}
		}

		/**
		 * Counts unread only for chats not on screen; the return value is always 0.
		 */
		private int incrementNewMessagesCounter(String jid){
			if (!mActiveJID.equals(jid)){
				ChatsHelper.getHelper(context).incrementUnreadMessages(jid);
				context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
			}
			return 0;
		}

		private void playMessageIn(){
			if (!Settings.getAppPrefs().isAppMute()){
				Sounds.play(Sounds.ChatSounds.MESSAGE_IN);
			}
		}

		private void playNudge(){
			if (!Settings.getAppPrefs().isAppMute()){
				Sounds.play(Sounds.ChatSounds.MESSAGE_NUDGE);
			}
		}

		/**
		 * Creates a one-to-one chat row the first time a contact's message or file arrives.
		 */
		private void validateAndCreateChat(String jid){
			if (!ChatsHelper.getHelper(context).existsChatForUser(jid)){
				ContentValues cv=new ContentValues();
				cv.put("xmpp_user", jid);
				cv.put("user_id", StringUtils.parseName(jid));
				cv.put("is_room", false);
				context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);
			}
		}

		/**
		 * Moves outgoing rows to barejid from status 2 to 3; called after each stored one-to-one
		 * message or file from that user.
		 */
		private void updateAllReceiptsForUser(String barejid){
			String selection="xmpp_user=? AND direction =? AND status=?";
			String[] args={barejid, String.valueOf(1), String.valueOf(2)};
			ContentValues cv=new ContentValues();
			cv.put("status", 3);
			context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, cv, selection, args);
		}
	}
	
    /**
     * Entry point for stanzas that arrive as raw XML outside the connection; they join the same
     * serial queue as listener stanzas, so their order with those holds. It uses the static
     * instance current at call time.
     */
    public static void ParseExternalMessage(String msg){
    	SingleExecutorService.getInstance().execute( instance.new ParserMessageWorker(msg) );
     }

}
