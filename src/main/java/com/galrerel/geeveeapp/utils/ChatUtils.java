/*
 * Static helpers for chat: they turn incoming chat messages, subscription requests and broadcast
 * events into Android notifications, parse contact JSON from the server, classify file names by
 * extension, and delete chat rows along with their media files. A message notification starts at
 * one of three public notify entry points and passes through notifyMessages, which applies the
 * privacy settings and records the message. It then reaches makeNotification, which builds the
 * notification and either alerts the user or opens a popup activity. Every notification posts
 * under one shared id, so each replaces the last one. The static message count, id list and
 * per-sender line map keep growing across messages until deleteNotification clears them.
 */
package com.galrerel.geeveeapp.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.chat.ChatPushMessageActivity;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.golive.BroadcastMainFragmentActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.xmpp.AsyncMUCTask;

import io.renmefen.emoji.EmojiconHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils{
	public static final int MESSAGE_PUSH = 1;
	public static final int LOCATION_PUSH = 2;
	public static final int FILE_PUSH = 3;
	public static final int SUBSCRIPTION_PUSH = 4;
	public static final int BACKGROUND_PUSH = 5;
	/**
	 * The single id shared by every notify and cancel call in this class, so at most one
	 * notification from here is on screen at any time.
	 */
	private static final int NOTIFICATION_ID = 0xFFFF;

	/**
	 * Codes returned by getFileType; any unrecognised extension gives -1, which matches none of
	 * them.
	 */
	public static final int FILETYPE_PICTURE = 0;
	public static final int FILETYPE_VIDEO = 1;
	public static final int FILETYPE_AUDIO = 2;
	public static final int FILETYPE_CONTACT = 3;
	
	/**
	 * Reloaded from the database at the start of every public notify method; makeNotification
	 * reads it without reloading, so it must only run after notifyMessages has filled it.
	 */
	private static PrivacySettings settings;

	/**
	 * Listener path that allows the popup window; whether it actually appears still depends on the
	 * preview settings checked in notifyMessages.
	 */
	public static void notifyMessagesFromListener(Context context, String displaytext, String jid, String displayname, String body, String xmlid, boolean sound){
		notifyMessages(context,displaytext, jid, displayname, body, xmlid, true, sound);
	}
	
	/**
	 * Listener path that never opens the popup, so makeNotification takes the vibrate, sound and
	 * reconnect branch instead.
	 */
	public static void notifyStatusBarFromListener(Context context, String displaytext, String jid, String displayname, String body, String xmlid, boolean sound){
		notifyMessages(context,displaytext, jid, displayname, body, xmlid, false, sound);
	}
	
	/**
	 * Push path where the caller decides whether a popup may appear.
	 */
	public static void notifyMessagesFromPush(Context context, String displaytext, String jid, String displayname, String body, String xmlid, boolean isprivate, boolean showWindow, boolean sound){
		notifyMessages(context,displaytext, jid, displayname, body, xmlid, showWindow, sound);
	}
	
	/**
	 * Number of distinct message ids notified since the last deleteNotification; shown as the
	 * count and the badge number.
	 */
	private static int messagesCount=0;
	/**
	 * One inbox line per jid: a later message from the same jid overwrites the earlier line, so
	 * the expanded view lists senders rather than every message.
	 */
	private static HashMap<String ,String> mMap = new HashMap<String, String>();
	/**
	 * Message ids already notified, used to drop a repeated delivery of the same message.
	 */
	private static ArrayList<String> messageArray = new ArrayList<String>(); 

	private static void notifyMessages(Context context, String displaytext, String jid, String displayname, String body, String xmlid, boolean showWindow, boolean sound){
		// Refreshes the shared settings field that makeNotification depends on later in this call.
		settings = PrivacySettingsHelper.getHelper(context).getPrivacySettings();
		if(!settings.isAllow_push_notifications()){
			return;
		}
		// Looks the chat up by bare address, so a jid with a resource still matches its chat row.
		Chat chat = ChatsHelper.getHelper(context).getChatbyUserid(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid));
		boolean showPopup = false;
		boolean enabledWindow = Settings.getChatPrefs().isPushMessagePreviewEnabled();
		String image = null;
		String mucuser = null;
		// No stored chat for this jid: room jids stop here, while any other jid gets a new
		// one-to-one chat row keyed by the local part of the jid.
		if(chat.getUser() == null){
			if(jid.contains("muc")){
				//TODO chat not found this must not happen
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("xmpp_user", jid);
			cv.put("user_id", org.jivesoftware.smack.util.StringUtils.parseName(jid));
			cv.put("is_room", false);
			context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS,cv);
		}
		// Preview needs the global preview setting plus either friend preview or group (room) or
		// message preview (one-to-one). Without it the title falls back to "GalreRel", which hides
		// the sender and the subject.
		if(chat.isRoom()){
			 // Example: global preview on, friend preview off, group preview on gives true, so the
			 // subject becomes the title; with both of those off the title becomes "GalreRel" and
			 // the inbox line holds the body alone.
			 enabledWindow = enabledWindow && (settings.isAllow_friend_preview() || settings.isAllow_group_message_preview());
			 // A popup needs both the caller's permission and an enabled preview.
			 showPopup = showWindow && enabledWindow;
			 if(enabledWindow){
				 if(chat.hasImage()){
					 image = chat.getRoomImageUri();
				 }
				 if(settings.isAllow_friend_preview()){
					// With friend preview on, the title reads as sender@subject; otherwise the
					// subject replaces the sender's name.
					displayname +="@"+chat.getSubject();
				 }else{
					 displayname = chat.getSubject();
				 }
				 mMap.put(jid, displayname +": "+body);
			 }else{//only display galrerel
				 displayname = "GalreRel";
				 mMap.put(jid, body);
			 }
		}else{
			 // Same rule as for rooms, except that one-to-one chats check the message preview flag
			 // instead of the group flag.
			 enabledWindow = enabledWindow && (settings.isAllow_friend_preview() || settings.isAllow_message_preview());
			 showPopup = showWindow && enabledWindow;
			 if(enabledWindow){
				 if(settings.isAllow_friend_preview()){
						// The sender's photo is looked up by the local part of the jid, and only
						// when friend preview is allowed.
						ContactProfile profile = ContactsProfileHelper.getHelper(context).getProfile(org.jivesoftware.smack.util.StringUtils.parseName(jid)); 
						if(profile != null){
							image = profile.getMediumPhotoUri();
						}
				 }
			}else{//only display galrerel we don't have a subject
					 displayname = "GalreRel";
			}
			 // One-to-one chats always store the caller's display text in the inbox map, whatever
			 // the preview setting.
			 mMap.put(jid, displaytext);
		}
		
		// A message id seen before neither raises the count nor posts the notification again.
		if(!messageArray.contains(xmlid)){
			messageArray.add(xmlid);
			messagesCount++;
			makeNotification(context, displayname, body, org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid), mucuser, image, chat.isRoom(), xmlid, showPopup, sound);
		}
		
	}

	

	/**
	 * Posts a friend-request notification that opens the main screen, then adds a local contact
	 * and profile if this user is unknown.
	 */
	public static void notifySubscription(Context context, String displayname, String text, String jid, boolean sound){
		settings = PrivacySettingsHelper.getHelper(context).getPrivacySettings();
		NotificationManager notificationManager = (NotificationManager)
	            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.ic_launcher);
		Intent chatintent = new Intent(context,GalreRel.class);
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(GalreRelApplication.appContext)
			    .setSmallIcon(R.drawable.notification_icon_galrerel)
                .setLargeIcon(largeIcon)
			    .setContentTitle("GalreRel")
			    .setTicker(displayname)
			    .setWhen(System.currentTimeMillis())
                .setLights(0xFF00FF00, 200, 200)
			    .setContentText(text);

		// The task stack holds only the main screen, so tapping the notification opens GalreRel
		// fresh.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(GalreRelApplication.appContext);
		stackBuilder.addNextIntent(chatintent);
		 // Request code 0 and FLAG_UPDATE_CURRENT make every notification in this class reuse one
		 // PendingIntent slot for that activity, with its extras replaced.
		 PendingIntent resultPendingIntent =
		            stackBuilder.getPendingIntent(
		                0,
		                PendingIntent.FLAG_UPDATE_CURRENT
		            );
		mBuilder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		if(settings.isAllow_push_vibration()){
			vibrate();
		}
		// Sound plays only when the app is not muted, push sounds are allowed and the caller asked
		// for sound.
		if(!Settings.getAppPrefs().isAppMute() && settings.isAllow_push_sounds()){
			if(sound){
				Sounds.play(Sounds.ChatSounds.MESSAGE_PUSH);
			}
		}
		// The local part of the jid must parse as a long, because it is stored as the numeric user
		// id below.
		String userid = org.jivesoftware.smack.util.StringUtils.parseName(jid);
		Contact c = ContactsHelper.getHelper(context).getContactByUserId(userid);
		if(c == null){
			Contact newContact = new Contact();
			newContact.setUserId(Long.parseLong(userid));
			// The new contact is stored with an incoming subscription, and its profile takes the
			// given name as both first name and display name.
			newContact.setSubscriptionStatus(ContactsTable.SubscriptionStatus.INCOMING);
			ContactsHelper.getHelper(context).insertContact(newContact);
			ContactProfile profile = new ContactProfile();
			profile.setUserId(Long.parseLong(userid));
			profile.setFirsName(displayname);
			profile.setDisplayName(displayname);
			profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(displayname));
			profile.setProfileStatus(0);
			ContactsProfileHelper.getHelper(context).insertProfile(profile);
			// Queued at the front so the contact list refresh runs before any other waiting serial
			// task.
			SerialExecutor.getInstance().putInFronToQueue(new AsyncContactsDisplay(GalreRelApplication.appContext));
		}
		 
	}
	/**
	 * Same notification as notifySubscription, but for a room invitation; the room work is handed
	 * to an AsyncMUCTask queued at the front of the serial executor.
	 */
	public static void notifyMUCSubscription(Context context, String displayname, String text, String jid, boolean sound){
		settings = PrivacySettingsHelper.getHelper(context).getPrivacySettings();
		NotificationManager notificationManager = (NotificationManager)
	            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.ic_launcher);
		Intent chatintent = new Intent(context,GalreRel.class);
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(GalreRelApplication.appContext)
			    .setSmallIcon(R.drawable.notification_icon_galrerel)
                .setLargeIcon(largeIcon)
			    .setContentTitle("GalreRel")
			    .setTicker(displayname)
			    .setWhen(System.currentTimeMillis())
                .setLights(0xFF00FF00, 200, 200)
			    .setContentText(text);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(GalreRelApplication.appContext);
		stackBuilder.addNextIntent(chatintent);
		 PendingIntent resultPendingIntent =
		            stackBuilder.getPendingIntent(
		                0,
		                PendingIntent.FLAG_UPDATE_CURRENT
		            );
		mBuilder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		if(settings.isAllow_push_vibration()){
			vibrate();
		}
		if(!Settings.getAppPrefs().isAppMute() && settings.isAllow_push_sounds()){
			if(sound){
				Sounds.play(Sounds.ChatSounds.MESSAGE_PUSH);
			}
		}
	
		SerialExecutor.getInstance().putInFronToQueue(new AsyncMUCTask(GalreRelApplication.appContext, jid));
		
		 
	}
	
	/**
	 * Records a completed mutual subscription before notifying: it inserts the contact as BOTH
	 * with friends_since set to now, or updates an existing contact row to BOTH.
	 */
	public static void notifySubscribed(Context context, String displayname, String text, String jid, boolean sound){
		settings = PrivacySettingsHelper.getHelper(context).getPrivacySettings();
		
		String userid = org.jivesoftware.smack.util.StringUtils.parseName(jid);
		Contact c = ContactsHelper.getHelper(context).getContactByUserId(userid);
		if(c == null){
			Contact newContact = new Contact();
			newContact.setUserId(Long.parseLong(userid));
			newContact.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
			newContact.setFriends_since(new Date().getTime());
			ContactsHelper.getHelper(context).insertContact(newContact);
			ContactProfile profile = new ContactProfile();
			profile.setUserId(Long.parseLong(userid));
			profile.setFirsName(displayname);
			profile.setDisplayName(displayname);
			profile.setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(displayname));
			profile.setProfileStatus(0);
			ContactsProfileHelper.getHelper(context).insertProfile(profile);
			SerialExecutor.getInstance().putInFronToQueue(new AsyncContactsDisplay(GalreRelApplication.appContext));
		}else{
			ContentValues cv = new ContentValues();
			cv.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
			cv.put("friends_since", new Date().getTime());
			// An existing contact is updated by user_id through the provider rather than
			// reinserted, which keeps its other columns.
			context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS,cv, "user_id=?", new String[]{userid});	
			SerialExecutor.getInstance().execute(new AsyncModifyAddressBookContacts(context, Long.parseLong(userid), 2));
		}
		NotificationManager notificationManager = (NotificationManager)
	            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.ic_launcher);
		Intent intent = new Intent(context,GalreRel.class);
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(GalreRelApplication.appContext)
			    .setSmallIcon(R.drawable.notification_icon_galrerel)
                .setLargeIcon(largeIcon)
			    .setContentTitle("GalreRel")
			    .setTicker(displayname)
			    .setWhen(System.currentTimeMillis())
                .setLights(0xFF00FF00, 200, 200)
			    .setContentText(text);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(GalreRelApplication.appContext);
		stackBuilder.addNextIntent(intent);
		 PendingIntent resultPendingIntent =
		            stackBuilder.getPendingIntent(
		                0,
		                PendingIntent.FLAG_UPDATE_CURRENT
		            );
		mBuilder.setContentIntent(resultPendingIntent);
		// Uses the shared id, so this replaces any pending chat message notification without
		// resetting the message counters.
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		if(settings.isAllow_push_vibration()){
			vibrate();
		}
		if(!Settings.getAppPrefs().isAppMute() && settings.isAllow_push_sounds()){
			if(sound){
				Sounds.play(Sounds.ChatSounds.MESSAGE_PUSH);
			}
		}
	}
	
	/**
	 * Builds and posts the chat notification; showWindow here carries the popup decision made in
	 * notifyMessages.
	 */
	private static void makeNotification(Context context, String displayname, String body,String jid, String mucuser, String imageuri, boolean isgroup, String xmlid, boolean showWindow, boolean sound){
		 NotificationManager notificationManager = (NotificationManager)
		            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		 Bitmap largeIcon = null;
		 // Large icon choice: the chat or contact image when a popup is allowed, the launcher icon
		 // when it is not, and otherwise a default group or person image.
		 if(imageuri != null && showWindow){
			 largeIcon = BitmapFactory.decodeFile(imageuri);
		 }else if(!showWindow){
			 largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.ic_launcher);
		 }else if(isgroup){
			 largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.img_bgr_three_users_chat);
		 }else{
			 largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.img_avatar_profile_rouded);
		 }
			Intent chatintent = new Intent(context,ChatRoomActivity.class);
			
			// The bare jid travels as the "user" extra so ChatRoomActivity opens this
			// conversation.
			chatintent.putExtra("user", jid);
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(GalreRelApplication.appContext)
				    .setSmallIcon(R.drawable.notification_icon_galrerel)
	                .setLargeIcon(largeIcon)
				    .setContentTitle("GalreRel")
				    .setTicker(displayname)
				    .setWhen(System.currentTimeMillis())
	                .setLights(0xFF81DAF5, 200, 500)
	                .setGroup(jid)
	                .setGroupSummary(true);
			// Exactly one pending message shows the sender as the title and the body with emoji
			// spans; from the second message on, the count text and inbox lines are used instead.
			if(messagesCount==1){
				mBuilder.setContentTitle(displayname);
				if(!TextUtils.isEmpty(body)){
					SpannableStringBuilder emojiText = new SpannableStringBuilder(body);
	                EmojiconHandler.addEmojis(GalreRelApplication.appContext, emojiText, 20, 0, -1, false);
					mBuilder.setContentText(emojiText);
				}
			}else{
				//several messages: inbox style listing
				mBuilder.setStyle(buildNotificationText());
				// Example: two messages from A and one from B give a count of 3 but only two inbox
				// lines, because the map keeps one line per jid.
				mBuilder.setNumber(messagesCount);
				mBuilder.setContentText(new StringBuilder().append(messagesCount).append(" ").append(GalreRelApplication.appContext.getString(R.string.chat_push_new_messages)).toString());
			}
			 
			 mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(GalreRelApplication.appContext);
			// addParentStack puts ChatRoomActivity's declared parents under it, so Back leaves the
			// chat for its parent screen.
			stackBuilder.addParentStack(ChatRoomActivity.class);
			stackBuilder.addNextIntent(chatintent);
			 PendingIntent resultPendingIntent =
			            stackBuilder.getPendingIntent(
			                0,
			                PendingIntent.FLAG_UPDATE_CURRENT
			            );
			mBuilder.setContentIntent(resultPendingIntent);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			
			// The launcher badge follows the in-memory count, not the database; setBadgeFromDB
			// resyncs it from stored unread messages.
			ShortcutBadger.with(GalreRelApplication.appContext).count(messagesCount);
			// Without a popup the user is alerted by vibration and sound, and the XMPP connection
			// is forced so the message can be fetched.
			if(!showWindow){
				if(settings.isAllow_push_vibration()){
					vibrate();
				}
				if (!Settings.getAppPrefs().isAppMute() && settings.isAllow_push_sounds()) {
					if(sound){
						// A body of exactly "Nudge!!!" selects the nudge sound instead of the
						// message sound.
						if (body.equals("Nudge!!!")) {
							Sounds.play(Sounds.ChatSounds.MESSAGE_NUDGE);
						} else {
							if(settings.isAllow_push_sounds()){
								Sounds.play(Sounds.ChatSounds.MESSAGE_PUSH);
							}
						}
					}
				}
				((GalreRelApplication) GalreRelApplication.appContext).forceXmppConnection();
			}else{
				Intent pushIntent = new Intent(context,ChatPushMessageActivity.class);
				// NEW_TASK is needed because the context may not be an activity, as when called
				// from a service or receiver.
				pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pushIntent.putExtra(ChatPushMessageActivity.USER, displayname);
				pushIntent.putExtra(ChatPushMessageActivity.MESSAGE, body);
				pushIntent.putExtra(ChatPushMessageActivity.VOIP, jid);
				pushIntent.putExtra(ChatPushMessageActivity.XMLID, xmlid);
				context.startActivity(pushIntent);
			}
	}
	
	/**
	 * Notifies about a live broadcast room of a known contact; returns silently when notifications
	 * are off or the user has no stored profile.
	 */
	public static void makeNotificationForBroadcast(Context context, String userid, String roomid, int action){
		settings = PrivacySettingsHelper.getHelper(context).getPrivacySettings();
		if(!settings.isAllow_push_notifications()){
			return;
		}
		ContactProfile profile = ContactsProfileHelper.getHelper(context).getProfile(userid);
		if(profile == null){
			return;
		}
		// decodeFile returns null when the small photo cannot be read, which triggers the default
		// avatar below.
		Bitmap largeIcon = BitmapFactory.decodeFile(profile.getSmallPhotoUri());
		if(largeIcon == null){
			largeIcon = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),R.drawable.img_avatar_profile_rouded);
	    }
		 NotificationManager notificationManager = (NotificationManager)
		            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			 
			
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(GalreRelApplication.appContext)
				    .setSmallIcon(R.drawable.notification_icon_galrerel)
	                .setLargeIcon(largeIcon).setAutoCancel(true)
	                .setOnlyAlertOnce(true)
				    .setWhen(System.currentTimeMillis())
	                .setLights(0xFF81DAF5, 200, 500)
	                .setGroup(userid)
	                .setGroupSummary(true);
			Intent roomIntent = new Intent(GalreRelApplication.appContext,BroadcastMainFragmentActivity.class);
			roomIntent.putExtra("owner", false);
			roomIntent.putExtra("room", roomid);
			String text = "";
			// Action 0 means joined, 1 started and 2 resumed; only resume sets the resume extra to
			// true, and any other value leaves the text empty and sets no resume extra.
			switch(action){
			case 0:
				text = context.getResources().getString(R.string.broadcast_join_notification);
				roomIntent.putExtra("resume", false);
				break;
			case 1:
				text = context.getResources().getString(R.string.broadcast_started_notification);
				roomIntent.putExtra("resume", false);
				break;
			case 2:
				text = context.getResources().getString(R.string.broadcast_resume_notification);
				roomIntent.putExtra("resume", true);				
				break;
			}
			// The string resources use "@user" as the placeholder for the broadcaster's display
			// name.
			text = text.replace("@user", profile.getDisplayName());
			mBuilder.setTicker(text).setContentTitle("GalreRel").setContentText(text);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(GalreRelApplication.appContext);
			Intent mainIntent = new Intent(GalreRelApplication.appContext,GalreRel.class);
			// The main screen sits below the room in the back stack, so Back from the room lands
			// on GalreRel.
			stackBuilder.addNextIntent(mainIntent);
			stackBuilder.addNextIntent(roomIntent);
			 PendingIntent resultPendingIntent =
			            stackBuilder.getPendingIntent(
			                0,
			                PendingIntent.FLAG_UPDATE_CURRENT
			            );
			mBuilder.setContentIntent(resultPendingIntent);
			
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			if(settings.isAllow_push_vibration()){
				vibrate();
			}
	}

	
	/**
	 * Sets the launcher badge from the unread count stored in the database, ignoring the in-memory
	 * notification count.
	 */
	public static void setBadgeFromDB(){
		int messagesCount = ChatsHelper.getHelper(GalreRelApplication.appContext).countUnreadMessages();
		 ShortcutBadger.with(GalreRelApplication.appContext).count(messagesCount);
	}
	
	/**
	 * Cancels the shared notification and resets the count, the seen ids and the inbox lines, so
	 * the next message shows the single-message layout again.
	 */
	public static void deleteNotification(){
		 NotificationManager notificationManager = (NotificationManager)
		            GalreRelApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		  notificationManager.cancel(NOTIFICATION_ID);
		  messagesCount = 0;
		  messageArray.clear();
		  mMap.clear();
	}
	public static void vibrate(){
		 Vibrator vibrator = (Vibrator) GalreRelApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
	        // Pattern: no delay, buzz 300 ms, pause 50 ms, buzz 300 ms; a repeat index of -1 plays
	        // it once.
	        long[] pattern = { 0, 300, 50, 300 };
	        vibrator.vibrate(pattern, -1);
	}
	private static NotificationCompat.InboxStyle buildNotificationText(){
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// Moves events into the big view
		for (String key : mMap.keySet()) { 
		      inboxStyle.addLine(mMap.get(key));
		 }
		inboxStyle.setBigContentTitle("GalreRel");
		 // The summary repeats the same "N new messages" text that makeNotification sets as the
		 // content text.
		 inboxStyle.setSummaryText(new StringBuilder().append(messagesCount).append(" ").append(GalreRelApplication.appContext.getString(R.string.chat_push_new_messages)).toString());

		return inboxStyle;
	}

	/**
	 * Parses a Contact from a server response.
	 * @param o the response content
	 * @return the parsed Contact or null if it has no galrerel_id
	 */

	public static synchronized Contact parseToContact(JSONObject o){

		long userid = 0;
		String ani = null;
		String galrerel_id = null;
		String first_name = null;
		String last_name = null;
		String email = null;
		String country = null;
		String dob = null;
		String gender = null;
		String nickName = null;
		String hometown = null;
		Contact c;
		JSONObject mobile_device = null;
		JSONObject personal_info = null;
		JSONArray networks = null;

		c = new Contact();
		c.setProfile(new ContactProfile());
		// optLong yields 0 when user_id is missing or not a number.
		userid = o.optLong("user_id");
		c.setUserId(userid);
		ani = o.optString("ani");
		galrerel_id = o.optString("galrerel_id");
		// optString returns "" for a missing key, never null, so this branch does not run. A
		// response without galrerel_id still yields a Contact whose id is "".
		if(galrerel_id == null){
			c = null;
		}else{
			country = o.optString("country");
			if(country != null){
				// The country code is uppercased with the device's default locale.
				country = country.toUpperCase(Locale.getDefault());
			}
			nickName = o.optString("nickname");
			email = o.optString("email");
			gender = o.optString("gender");
			first_name = o.optString("first_name");
			last_name = o.optString("last_name");
			dob = o.optString("dob");
			hometown = o.optString("hometown");
			// Missing names come back from optString as "", so a response with no names gives a
			// display name of a single space.
			String display_name = first_name + " " +last_name;
			c.setAni(ani);
			c.setGalreRelId(galrerel_id);
			c.setCountry(country);
			c.setEmail(email);
			//Contact profile
			c.getProfile().setUserId(userid);
			c.getProfile().setFirsName(first_name);
			c.getProfile().setLastName(last_name);
			c.getProfile().setDisplayName(display_name);
			c.getProfile().setDisplayNameAbr(TheRipperUtils.getAbbreviatedNameFromString(display_name));
			c.getProfile().setDob(dob);
			c.getProfile().setGender(gender);
			c.getProfile().setHometown(hometown);
			// The base photo path is the small picture URL with its size suffix removed; see
			// parseImagePath.
			c.getProfile().setBasePhotoUri(parseImagePath(o));

			// The server may send the literal text "null" for an absent nickname; that value is
			// not stored.
			if(nickName != null && !nickName.equalsIgnoreCase("null")){
				c.getProfile().setNickName(nickName);
			}


			personal_info = o.optJSONObject("personal_info");
			String education = null;
			String job = null;
			String hobbies = null;
			String apps = null;
			String games = null;
			if(personal_info != null){
				education = personal_info.optString("education");
				job = personal_info.optString("job");
				hobbies = personal_info.optString("hobbies");
				apps = personal_info.optString("apps");
				games = personal_info.optString("games");
			}
			if(personal_info != null){
				// Profile extras are set only when personal_info exists; otherwise they stay as
				// the new ContactProfile left them.
				c.getProfile().setEducation(education != null?education:"");
				c.getProfile().setJobs(job!= null?job:"");
				c.getProfile().setHobbies(hobbies!= null?hobbies:"");
				c.getProfile().setApps(apps!= null?apps:"");
				c.getProfile().setGames(games!= null?games:"");
			}

			/*social networks*/
			networks = o.optJSONArray("social_networks");
			if(networks != null){
				if(networks.length()>0){
					for(int ii=0;ii<networks.length();ii++){
						JSONObject item = networks.optJSONObject(ii);
						String iname = item.optString("social_network");
						String id = item.optString("social_network_user_id");
						// Any network name other than "googleplus" is stored as the Facebook id,
						// and a later entry of the same kind overwrites an earlier one.
						if(iname.equals("googleplus")){
							c.setgPlusAccountId(id);
						}else{
							c.setFacebookAccountId(id);
						}
					}
				}

			}

			/*app version*/

			mobile_device = o.optJSONObject("mobile_device");
			if(mobile_device != null){
				// The app version comes from the nested mobile_device object only.
				c.setAppVersion(mobile_device.optString("app_version"));
			}

		}
		return c;
	}

	/**
	 * Returns the picture path without its "_90x90.jpg" suffix, or null; for example
	 * "abc_90x90.jpg" becomes "abc".
	 */
	private static String parseImagePath(JSONObject o) {
		String base_image_path = null;
		boolean hasPicture = o.optBoolean("has_picture");
		try{
			if(hasPicture){
				// When has_picture is true but "pictures" is missing, optJSONObject returns null
				// and the exception handler below turns that into a null path.
				base_image_path = o.optJSONObject("pictures").optString("small");
				// The server may send the literal text "null" for a missing picture.
				if(base_image_path.equals("null")){
					base_image_path = null;
				}else{
					base_image_path = base_image_path.replace("_90x90.jpg", "");
				}
			}
		}catch(Exception e){
			base_image_path = null;
		}
		return base_image_path;
	}
	
	@SuppressLint("DefaultLocale")
	public static int getFileType(String filename){
		int fileType = -1;
		if(filename != null){
			int point = filename.lastIndexOf(".");
			String extension = filename.substring(point+1);
			// Uppercasing uses the default locale, hence the lint suppression on this method.
			extension = extension.toUpperCase();
			if(extension.equals("JPG") || extension.equals("JPEG") || 
					extension.equals("PNG") || extension.equals("BMP") || extension.equals("GIF")){
				fileType = FILETYPE_PICTURE;
			}else if(extension.equals("AVI") || extension.equals("MPG") || 
					extension.equals("MP4") || extension.equals("3GP") || extension.equals("MOV")){
				fileType = FILETYPE_VIDEO;
			}else if(extension.equals("WAV") || extension.equals("MP3") || 
					extension.equals("AMR") || extension.equals("3GPP") || extension.equals("AIFF")){
				fileType = FILETYPE_AUDIO;
			}else if(extension.equals("VCF")){
				fileType = FILETYPE_CONTACT;
			}
		}
		return fileType;
	}
	
	/**
	 * Maps a file name to a localized label for chat previews; unknown or null names return an
	 * empty string.
	 */
	public static String getFileTipeForChat(String filename, Context context){
		String file = "";
		int type = getFileType(filename);
		switch(type){
		case FILETYPE_PICTURE:
			file = context.getString(R.string.generic_text_image);
			break;
		case FILETYPE_VIDEO:
			file = context.getString(R.string.video);
			break;
		case FILETYPE_AUDIO:
			file = context.getString(R.string.audio);
			break;
		case FILETYPE_CONTACT:
			file = context.getString(R.string.contact);
			break;
		}
		return file;
	}
	
	/**
	 * Creates the first chat entry for a user: it inserts an advice message stamped with the
	 * current time, then a chat row that points to that message.
	 */
	public static void createFirstChat(Context con, String user){
		String content = con.getString(R.string.chat_message_created_at);
		content = content.replace("@time", TimeUtils.hourFormatter(new Date().getTime()));
		Mensaje m = new Mensaje(user, 1, content, new Date().getTime(), 3);
		m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
		// The message must be inserted first, because its row id becomes the chat's
		// last_message_id.
		long rowid = ChatMessagesHelper.getHelper(con).insert(ChatMessagesHelper.getHelper(con).composeValues(m));
		ContentValues cv = new ContentValues();
		cv.put("user_id", org.jivesoftware.smack.util.StringUtils.parseName(user));
		cv.put("xmpp_user", user);
		cv.put("is_room", false);
		cv.put("last_message_id", rowid);
		con.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS,cv);
	}
	
	/**
	 * The contact with this id must exist; the result is its user id followed by the bare-address
	 * suffix.
	 */
	public static String getUser(Context con, long id){
		Contact c = ContactsHelper.getHelper(con).getFullContactById(id);
		return new StringBuilder().append(c.getUserId()).append(XMPPAdapter.BARE_ADDRESS).toString();
	}
	
	public static void deleteAllChatsContent(Context con){
		// Messages for this one fixed jid are kept; every other chat message row is deleted.
		String jid = "1000000000" + XMPPAdapter.BARE_ADDRESS;
		String where = "xmpp_user<>?";
		con.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, where, new String[]{jid});
		ContentValues cv = new ContentValues();
		cv.put("last_message_id", 0);
		cv.put("messages_unread", 0);
		// Every chat row is reset to having no last message and no unread count; the chat rows
		// themselves are kept.
		con.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, null, null);
	}
	
	/**
	 * Deletes one user's messages and resets their chat row, removing attached files first while
	 * their paths can still be read from the rows.
	 */
	public static void deleteChatContentForUser(Context con, String userid){
		String jid = new StringBuilder().append(userid).append(XMPPAdapter.BARE_ADDRESS).toString();
		Cursor c = ChatMessagesHelper.getHelper(con).getAllMessagesFromJid(jid);
		if(c.moveToFirst()){
			do{
				int type = c.getInt(c.getColumnIndex("message_type"));
				// Only rows with message_type 1 have their file and thumbnail paths passed on for
				// deletion.
				if(type == 1){
					String path = c.getString(c.getColumnIndex("file_path"));
					String thumb = c.getString(c.getColumnIndex("file_thumb_path"));
					deleteFilesInMessage(con, path, thumb);
				}
			}while(c.moveToNext());
		}
		con.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xmpp_user=?", new String[]{jid});
		ContentValues cv = new ContentValues();
		cv.put("last_message_id", 0);
		cv.put("messages_unread", 0);
		con.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{jid});
	}
	
	@SuppressLint("NewApi")
	public static void deleteFilesInMessage(Context con, String path, String thumbpath){
		// Files still referenced by another message are left in place, and so is the thumbnail.
		boolean contained = ChatMessagesHelper.getHelper(con).isMediaDuplicated(path);
		if(!contained){
			// Only media inside the app's own directory is removed; the thumbnail below is deleted
			// whether or not it lies there.
			if(JFileUtils.isMediaInGVDirectory(path)){
				File file = new File(path);
				if(file != null){
					String canonicalPath = "";
					try {
						canonicalPath = file.getCanonicalPath();
					} catch (IOException e) {
						canonicalPath = file.getAbsolutePath();
					}
					// From Honeycomb on, the file is first removed through the MediaStore by
					// canonical path, then by absolute path when that differs.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						Uri uri = MediaStore.Files.getContentUri("external");
						int result = con.getContentResolver().delete(uri,MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
						// A result of 0 means no MediaStore row matched, so the file is deleted
						// directly and a media scan broadcast keeps the index in step.
						if(result == 0){
							final String absolutePath = file.getAbsolutePath();
							if (!absolutePath.equals(canonicalPath)) {
								int resu = con.getContentResolver().delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
								if(resu == 0){
									file.delete();
									Intent myIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									myIntent.setData(Uri.fromFile(file));
									con.sendBroadcast(myIntent);
								}
							}else{
								file.delete();
								Intent myIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								myIntent.setData(Uri.fromFile(file));
								con.sendBroadcast(myIntent);
							}
						}
					}else{
						// Before Honeycomb there is no MediaStore Files table, so the file is
						// always deleted directly and rescanned.
						file.delete();
						Intent myIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						myIntent.setData(Uri.fromFile(file));
						con.sendBroadcast(myIntent);
					}
				}
			}
			if(thumbpath != null){
				File file = new File(thumbpath);
				if(file != null){
					file.delete();
				}
			}
		}
	}
}
