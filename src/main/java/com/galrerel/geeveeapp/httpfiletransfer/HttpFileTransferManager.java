/*
 * Coordinates HTTP file transfers for chat messages: it starts upload and download jobs, and it
 * keeps the matching chat-message rows in the content provider up to date as each job reports
 * progress, success, error or cancellation. An outgoing send first inserts a message row and then
 * starts a job keyed by its SID. The job's listener writes status and file_status back to that row
 * and removes the job from the outgoing table. Incoming downloads go the other way: they mark the
 * existing row as in progress and, on success, store the local path, thumbnail or content. They
 * then may send a read receipt and ask the server to delete its copy. The active chat set by
 * setActiveJid is shared state that decides whether a finished download sends a receipt right
 * away.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.utils.AsyncThumbnailGenerator;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.VCardManager;
import com.galrerel.geeveeapp.utils.gvideo.GVideo;
import com.galrerel.geeveeapp.utils.gvideo.GVideoCallback;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.ContactStruct;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

@TargetApi(10)
public class HttpFileTransferManager {

    private static final String LOG_TAG = "HttpFileTransferManager";
    private static final String FILETRANSFER_SERVICE_URL="http://filetransfer.example/fileService/";
    public static final String FILETRANSFER_SERVICE_URL_V2 = "https://mediatransfer.example/";

    /**
     * Running uploads keyed by SID (for resends, the message xml id); the listeners and
     * cancelFileTransference remove entries, and Hashtable rejects null keys, so a null SID would
     * throw on put.
     */
    private Hashtable<String,HttpOutgoingFileJobV2> outgoingJobs;
    /**
     * Running downloads keyed by message xml id; cancelFileTransference casts every value to
     * HttpIncomingFileJobV2, so only that type may be stored here.
     */
    private Hashtable<String,Thread> incomingJobs;
    /**
     * Chat currently on screen, with the private-mode flag below; a finished download sends its
     * receipt only when both match the message.
     */
    private String mActiveJid = "";
    private boolean isprivatemode = false;
    private boolean m_isAutoDestroyMessage = false;

    private Context context;
	private IXMPPChat.Stub xmppChatService;    

    public HttpFileTransferManager(Context context, IXMPPChat.Stub xmppChatService) {
        this.context = context;
		this.xmppChatService = xmppChatService; 
		incomingJobs = new Hashtable<String,Thread>();
		outgoingJobs = new Hashtable<String,HttpOutgoingFileJobV2>();
    }

	public static String getFileTransferUrl() {        
		return FILETRANSFER_SERVICE_URL;
	}

	/**
	 * Looks up the message by xml id and forwards a receipt through the XMPP service; a
	 * RemoteException is only printed, so callers get no sign of failure.
	 */
	public void sendFileDisplayedNotification(String jid, String messID){
		try {			
			Mensaje mensaje = ChatMessagesHelper.getHelper(context).getMessageByXmlId(messID);				
			// Incoming image files do not send the receipt here
			if (mensaje.getType() == 1) {
				String path = mensaje.getPath();							
				// A type 1 message whose path ChatUtils classifies as 2 returns here without
				// sending anything.
				if(ChatUtils.getFileType(path)==2){										
					return;
				}								
			}					
			xmppChatService.sendReceiptNotification(jid, messID);								
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendAllDisplayedNotifications(String jid){
		try {
			xmppChatService.sendAllReceiptNotifications(jid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Marks the row as in progress (file_progress 0, file_status 1) before the job starts, so the
	 * UI shows the download at once; the listener then writes the final state to the same row id.
	 */
	public void receiveFile(final String xmlid,boolean version2) {
		final Mensaje msg = ChatMessagesHelper.getHelper(context).getMessageByXmlId(xmlid);							
		ContentValues values = new ContentValues();			
		values.put("file_progress", "0");
		values.put("file_status", 1);
		context.getContentResolver().update(
				ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, msg.getId()), values,
				null, null);										

		HttpIncomingFileJobV2 httpIncomingFileJob = new HttpIncomingFileJobV2();
		incomingJobs.put(xmlid, httpIncomingFileJob);
		String from;
		if(msg.getUser().contains("muc")){
			from = msg.getUser()+"/"+msg.getRoomUser();
		}else
			from = msg.getUser();
		httpIncomingFileJob.receiveFile(from, msg.getPath(), xmlid, new HttpIncomingFileListener() {				

			// The file type picks what is stored: pictures get a thumbnail built on a background
			// thread, audio stores its duration as content, and contacts store the vCard thumbnail
			// and display text.
			public void onSuccessfullyIncomingFile(String from, String filename, String SID) {
				Logger.i("Success Incoming File Transfer From", from);
				String type = JFileUtils.determineFileType(filename);
				String thumb = "";
				String content = "";

				if (type.equals("Picture")) {	
					//from filename(path on disk) create thumb
					new AsyncThumbnailGenerator(context,filename, msg.getThumbPath(), xmlid).start();
				} else if (type.equals("Audio")) {				            
					content = JFileUtils.getAudioFileDuration(filename);
				}else if (type.equals("Contact")){
					String[] ret = createThumbFromContact(filename);				           
					thumb = ret[0];
					content = ret[1];
				}
				
				ContentValues values = new ContentValues();					
				values.put("status", 2);
				values.put("file_status", 2);
				values.put("file_progress", 100);
				values.put("file_path", filename);
				// Only non-empty values are written, so a picture or an unknown type keeps
				// whatever content and thumbnail the row already had.
				if(!TextUtils.isEmpty(content)){
					values.put("content", content);
				}
				if(!TextUtils.isEmpty(thumb)){
					values.put("file_thumb_path", thumb);
				}					
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, msg.getId()), values,
						null, null);

				//Si no es privado va al gallery
				if (!msg.isPrivate()) {
					Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + filename));
					context.sendBroadcast(myIntent);
				}

				//Enviar el read receipt 				
				if (mActiveJid.equals(from) && isprivatemode == msg.isPrivate()) {
					sendFileDisplayedNotification(from,SID);	
				} 

				// Removes by the SID the job reports, then asks the server to drop its copy, whose
				// callback sets deleted_from_server on success.
				incomingJobs.remove(SID);					
				deleteFileFromServer(from,filename, xmlid);
			}

			public void onProgress(String SID, int percent) {
				// Only exact quarter values are logged, so a job that jumps from 74 to 76 logs
				// nothing for 75.
				if(percent == 25 ||percent == 50 || percent == 75 || percent == 100 ){
					Logger.i("Progress Outgoing File Transfer: ", percent + "%");
				}
			}

			// Error and cancel both reset the row to status 0 and file_status 0, so the message
			// can be retried from the same state.
			public void onErrorIncomingFile(String from, String filename,String SID, String message) {
				Logger.e("Error Incoming File Transfer", message);
				ContentValues values = new ContentValues();					
				values.put("status", 0);		
				values.put("file_status", 0);				
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, msg.getId()), values,
						null, null);
				incomingJobs.remove(SID);										
			}

			public void onCancelledIncomingFile(String from,String filename, String SID) {
				Logger.i("Canceled Incoming File Transfer From", from);
				ContentValues values = new ContentValues();					
				values.put("status", 0);		
				values.put("file_status", 0);										
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, msg.getId()), values,
						null, null);
				incomingJobs.remove(SID);								

			}
		});

	}


	/**
	 * Searches downloads first and then uploads, and stops at the first job whose SID matches; an
	 * unknown SID does nothing.
	 */
	public void cancelFileTransference(String SID)
	{				

		Collection<Thread> threadsIn = incomingJobs.values();					
		Iterator<Thread> itIn = threadsIn.iterator();
		while (itIn.hasNext()) {			
			HttpIncomingFileJobV2 thread = (HttpIncomingFileJobV2) itIn.next();
			String streamIDThread = thread.getSID();
			if(streamIDThread.equals(SID))
			{					
				// The download entry is not removed here; removal happens in the job's cancel
				// callback.
				thread.forceStop();	
				return;
			}
		}

		Collection<HttpOutgoingFileJobV2> threadsOut = outgoingJobs.values();					
		Iterator<HttpOutgoingFileJobV2> itOut = threadsOut.iterator();
		while (itOut.hasNext()) {			
			HttpOutgoingFileJobV2 thread = itOut.next();
			String streamIDThread = thread.getSID();
			if(streamIDThread.equals(SID))
			{
				// Removing before forceStop and returning at once means the iterator is not used
				// after the table changes.
				outgoingJobs.remove(SID);
				thread.forceStop();	
				return;
			}
		}
	}

	/**
	 * Builds and inserts the outgoing message row first, so it shows up right away, then starts
	 * the upload whose callbacks update that row by its inserted id.
	 */
	public void sendFile(String to, String filepath, int ttl, final boolean isprivate, String content) {		
		Logger.i(LOG_TAG, "Ejecutando job de archivo saliente para: " + to);		
		// The SID is the current time in milliseconds as text, and it serves both as the message
		// xml id and as the outgoing-job key.
		String SID = randomId();

		Mensaje mensaje = new Mensaje(to, 1, new Date().getTime(), 1,
				SID, filepath, JFileUtils.getFileSize(filepath), 1);
		mensaje.setTtl(ttl);
		mensaje.setPrivate(isprivate);
		mensaje.setContent(content);
		String fileType = JFileUtils.determineFileType(filepath); 
		if (fileType.equals("Picture")) {     
			// The picture thumbnail path is derived by swapping the directory, e.g.
			// FILES_TRANSFER_DIR + "a.jpg" becomes FILES_THUMBNAILS_TRANSFER_DIR + "a.jpg";
			// private files use the private directory as the one to replace.
			if(filepath!=null){
				String preview;
				if(!isprivate)
					preview = filepath.replace(GalreRelApplication.FILES_TRANSFER_DIR, GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR);
				else
					preview = filepath.replace(GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR, GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR);
				mensaje.setThumbPath(preview);
			}
		} else if (fileType.equals("Video")) {           	
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Images.Thumbnails.MINI_KIND);			
			String preview = ImageHelper.saveVideoThumbnailToFile(thumbnail);												
			mensaje.setThumbPath(preview);
		} else if (fileType.equals("Audio")) {	
			// A caller-supplied content wins; the audio duration is computed only when content is
			// empty.
			if (TextUtils.isEmpty(content)) 
			{
				String c = JFileUtils.getAudioFileDuration(filepath);
				mensaje.setContent(c);
			}

		}else if (fileType.equals("Contact")){
			String[] ret = createThumbFromContact(filepath);
			mensaje.setThumbPath(ret[0]);
			mensaje.setContent(ret[1]);
		}	

		Uri uri = context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(context).composeValues(mensaje));		
		// The insert returns a URI ending in the new row id, e.g. ".../5" gives 5, which every
		// callback below uses to find the row.
		final long rowid = Long.parseLong(uri.getLastPathSegment());		

		// Private messages do not touch the contact's last contact time or the chat's last
		// message, so they stay out of the chat list ordering.
		if (!isprivate) {
			ContentValues cv = new ContentValues();
			cv.put("last_time_contacted", new Date().getTime());
			context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, cv, "user_id=?", new String[]{StringUtils.parseName(mensaje.getUser())});
			cv.clear();
			cv.put("last_message_id", rowid);
			context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
		} 

		//Sonido de audio
		if (fileType.equals("Audio")) {			
			if(!Settings.getAppPrefs().isAppMute()){
				Sounds.play(Sounds.ChatSounds.VOICENOTE_OUT);
			}
		}else{
			if(!Settings.getAppPrefs().isAppMute()){
				Sounds.play(Sounds.ChatSounds.FILE_OUT);
			}
		}

		HttpOutgoingFileJobV2 httpOutgoingFileJob = new HttpOutgoingFileJobV2();
		outgoingJobs.put(SID, httpOutgoingFileJob);
		httpOutgoingFileJob.sendFile(to, filepath, SID,ttl,isprivate, new HttpOutgoingFileListener() {
			public void onSuccessfullyOutgoingFile(String to,String filename, String SID) {
				Logger.i("Success Outgoing File Transfer To", to);
				ContentValues values = new ContentValues();					
				values.put("status", 2);
				values.put("file_progress", 100);
				values.put("file_status", 2);
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
				if(!isprivate){
					Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",	Uri.parse("file://"+filename));	 
					context.sendBroadcast(myIntent);
				}else{
					//Si es privado lo borro
					Mensaje mensaje = ChatMessagesHelper.getHelper(context).getMessageByMessId(rowid);																
					if(mensaje==null){																
						File f =new File(filename);
						if(f!=null)
							f.delete();
						//Update to the gallery
						Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",	Uri.fromFile(f));				 
						context.sendBroadcast(myIntent);																
					}							
				}
				//Sends ReadNotification for All
				if (!Settings.getChatPrefs().isReceiptEnabled()){
					sendAllDisplayedNotifications(to);
				}									

				outgoingJobs.remove(SID);
			}

			public void onProgress(String SID, int percent) {
				if(percent == 25 ||percent == 50 || percent == 75 || percent == 100 ){
					Logger.i("Progress Outgoing File Transfer: ", percent + "%");
				}
			}

			// An upload error leaves file_status 3 and a cancel leaves 4, so the row records how
			// the transfer ended.
			public void onErrorOutgoingFile(String to, String filename,
					String SID, String message) {
				ContentValues values = new ContentValues();					
				values.put("status", 0);		
				values.put("file_status", 3);				
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
				outgoingJobs.remove(SID);
				Logger.i("Failed Outgoing File Transfer: ", message);										
			}

			public void onCancelledOutgoingFile(String to,
					String filename, String SID) {
				Logger.i("Canceled Outgoing File Transfer To", to);					
				outgoingJobs.remove(SID);
				ContentValues values = new ContentValues();					
				values.put("status", 0);		
				values.put("file_status", 4);				
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
			}
		});				  
	}


	/**
	 * Inserts one message row per recipient before any compression, then sends the same file to
	 * everyone once it is ready. The recipient-to-row and recipient-to-SID maps carry the ids into
	 * the asynchronous compression callback.
	 */
	public void sendVideoFile(List<String> mlist, final String filepath, final int ttl, final boolean isprivate, final boolean trimmed, boolean compress) {		

		final HashMap<String, Long> map = new HashMap<String, Long>();
		final HashMap<String, String> SIDmap = new HashMap<String, String>();
		String output_path = null;
		// The single & evaluates needCompress even when compress is false, and both must be true
		// to compress.
		boolean needsCompression = compress & JFileUtils.needCompress(filepath);

		if(needsCompression){
			// When compressing, every row records the future output path rather than the source,
			// so the rows already point where the compressed file will be written.
			output_path = JFileUtils.getFilenameForFiletransfer(filepath, isprivate);
		}else{
			output_path = filepath;
		}

		for (String to : mlist) {
			Logger.i(LOG_TAG, "Ejecutando job de archivo saliente para: " + to);		
			String SID = randomId();

			Mensaje mensaje = new Mensaje(to, 1, 
					new Date().getTime(), 1, SID, output_path, 
					JFileUtils.getFileSize(output_path), 1);

			mensaje.setTtl(ttl);
			mensaje.setPrivate(isprivate);        	
			// The thumbnail is taken from the source file because the compressed output does not
			// exist yet at this point.
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Images.Thumbnails.MINI_KIND);			
			String preview = ImageHelper.saveVideoThumbnailToFile(thumbnail);												
			mensaje.setThumbPath(preview);

			Uri uri = context.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, 
					ChatMessagesHelper.getHelper(context).composeValues(mensaje));		
			final long rowid = Long.parseLong(uri.getLastPathSegment());
			map.put(to, rowid);
			SIDmap.put(to, SID);
			if (!isprivate) {
				ContentValues cv = new ContentValues();
				cv.put("last_time_contacted", new Date().getTime());
				context.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, cv, "user_id=?", new String[]{StringUtils.parseName(mensaje.getUser())});
				cv.clear();
				cv.put("last_message_id", rowid);
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[]{mensaje.getUser()});
			} 
		}	

		if(!Settings.getAppPrefs().isAppMute()){
			Sounds.play(Sounds.ChatSounds.FILE_OUT);			
		}

		if(needsCompression){
			GVideo vp = new GVideo(context);
			final String compressedPath = output_path;
			vp.compressVideo(filepath, output_path, new GVideoCallback() {

				// On success, a trimmed source is deleted because only the compressed copy is
				// sent. On failure, every recipient's row gets status 0 and file_status 4 and no
				// upload is started.
				public void onComplete(boolean success, String detail) {
					if(success){
						if(trimmed){
							File f = new File(filepath);
							f.delete();
						}
						for (String to : map.keySet()) {
							sendVideoJob(to, SIDmap.get(to), ttl, isprivate, compressedPath, map.get(to));
						}
					}else{
						for (String to : map.keySet()) {
							ContentValues values = new ContentValues();					
							values.put("status", 0);		
							values.put("file_status", 4);				
							context.getContentResolver().update(
									ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, map.get(to)), values,				
									null, null);
							outgoingJobs.remove(SIDmap.get(to));
							Logger.i(LOG_TAG, "Failed Outgoing File Transfer, compression error :" + detail);
						}
					}
				}
			});
		}else{
			for (String to : map.keySet()) {
				sendVideoJob(to, SIDmap.get(to), ttl, isprivate, output_path, map.get(to));
			}
		}
	}

	/**
	 * Starts one upload for a recipient whose row already exists; unlike sendFile, each outcome
	 * also writes file_path, so the row holds the path the job reports.
	 */
	private void sendVideoJob(String to, String SID, int ttl, final boolean isprivate, String output_path, final long rowid){	
		HttpOutgoingFileJobV2 httpOutgoingFileJob = new HttpOutgoingFileJobV2();
		outgoingJobs.put(SID, httpOutgoingFileJob);
		httpOutgoingFileJob.sendFile(to, output_path, SID, ttl, isprivate, new HttpOutgoingFileListener() {
			public void onSuccessfullyOutgoingFile(String to,String filename, String SID) {
				Logger.i("Success Outgoing File Transfer To", to);
				ContentValues values = new ContentValues();
				values.put("file_path", filename);
				values.put("status", 2);
				values.put("file_progress", 100);
				values.put("file_status", 2);
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
				if(!isprivate){
					Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",	Uri.parse("file://"+filename));	 
					context.sendBroadcast(myIntent);
				}
				//Sends ReadNotification for All
				if (!Settings.getChatPrefs().isReceiptEnabled()){
					sendAllDisplayedNotifications(to);
				}
				outgoingJobs.remove(SID);
			}

			public void onProgress(String SID, int percent) {
				if(percent == 25 ||percent == 50 || percent == 75 || percent == 100 ){
					Logger.i("Progress Outgoing File Transfer: ", percent + "%");
				}
			}

			public void onErrorOutgoingFile(String to, String filename,
					String SID, String message) {
				ContentValues values = new ContentValues();					
				values.put("file_path", filename);
				values.put("status", 0);		
				values.put("file_status", 3);				
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
				outgoingJobs.remove(SID);
				Logger.i("Failed Outgoing File Transfer: ", message);										
			}

			public void onCancelledOutgoingFile(String to,
					String filename, String SID) {
				Logger.i("Canceled Outgoing File Transfer To", to);					
				outgoingJobs.remove(SID);
				ContentValues values = new ContentValues();		
				values.put("file_path", filename);
				values.put("status", 0);
				values.put("file_status", 4);				
				context.getContentResolver().update(
						ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
						null, null);
			}
		});	
	}

	/**
	 * Reuses the stored message: the xml id becomes the job key and SID, and the row is reset to
	 * progress 0, status 1 and file_status 1 before the upload restarts with the saved path, TTL
	 * and private flag.
	 */
	public void resendFile(String xmlid) {		
		final Mensaje mensaje = ChatMessagesHelper.getHelper(context).getMessageByXmlId(xmlid);		
		final long rowid = mensaje.getId();		
		HttpOutgoingFileJobV2 httpOutgoingFileJob = new HttpOutgoingFileJobV2();
		outgoingJobs.put(xmlid, httpOutgoingFileJob);

		ContentValues values = new ContentValues();
		values.put("file_progress", 0);
		values.put("status", 1);
		values.put("file_status", 1);

		context.getContentResolver().update(
				ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
				null, null);

		Logger.i(LOG_TAG, "Resend file to: " + mensaje.getUser());

		httpOutgoingFileJob.sendFile(mensaje.getUser(), mensaje.getPath(), xmlid, mensaje.getTtl(), 
				mensaje.isPrivate(), new HttpOutgoingFileListener() {

					public void onSuccessfullyOutgoingFile(String to,String filename, String SID) {
						Logger.i("Success Outgoing File Transfer To", to);
						ContentValues values = new ContentValues();					
						values.put("status", 2);
						values.put("file_progress", 100);
						values.put("file_status", 2);
						context.getContentResolver().update(
								ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
								null, null);
						// Unlike sendFile, a private resend never deletes the local file after
						// success; it only skips the scanner.
						if (!mensaje.isPrivate()) {
							Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",	Uri.parse("file://"+filename));	 
							context.sendBroadcast(myIntent);
						}

						//Sends ReadNotification for All
						if (!Settings.getChatPrefs().isReceiptEnabled()){
							sendAllDisplayedNotifications(to);
						}					

						outgoingJobs.remove(SID);
					}

					public void onProgress(String SID, int percent) {
						if(percent == 25 ||percent == 50 || percent == 75 || percent == 100 ){
							Logger.i("Progress Outgoing File Transfer: ", percent + "%");
						}
					}

					public void onErrorOutgoingFile(String to, String filename,
							String SID, String message) {
						ContentValues values = new ContentValues();					
						values.put("status", 0);		
						values.put("file_status", 3);				
						context.getContentResolver().update(
								ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
								null, null);
						outgoingJobs.remove(SID);
						Logger.i("Failed Outgoing File Transfer: ", message);										
					}

					public void onCancelledOutgoingFile(String to,
							String filename, String SID) {
						Logger.i("Canceled Outgoing File Transfer To", to);					
						outgoingJobs.remove(SID);
						ContentValues values = new ContentValues();					

						values.put("status", 0);		
						values.put("file_status", 4);				
						context.getContentResolver().update(
								ContentUris.withAppendedId(ChatProvider.CONTENT_URI_CHAT_MESSAGES, rowid), values,
								null, null);
					}
				});				  
	}

	/**
	 * Asks the server to remove an already downloaded file; success marks every row with this xml
	 * id as deleted_from_server, and an error is only logged, so the flag stays unset.
	 */
	public void deleteFileFromServer(String from, String filename, String xmlid){
		HttpDeleteFileJob mHttpDelete = new HttpDeleteFileJob();
		mHttpDelete.deleteFile(from, filename, xmlid, new HttpDeleteFileListener() {			

			public void onSuccefullyDeletedFile(String xmlid) {
				ContentValues cv = new ContentValues();
				cv.put("deleted_from_server", 1);
				ChatMessagesHelper.getHelper(context).update(cv, "xml_id=?", new String[]{xmlid});
				Logger.d(LOG_TAG, "File succefully deleted!");				
			}

			public void onErrorDeletingFile(String xmlid) {
				Logger.d(LOG_TAG, "File deletion error!");				
			}
		});
	}

	/**
	 * Uniqueness depends on the clock alone, so the result is only as unique as the calls are
	 * apart in milliseconds.
	 */
	public static String randomId() {
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * Called by the UI as chats change; the download listener reads both values when a file
	 * finishes, not when it started.
	 */
	public void setActiveJid(String jid,boolean privatemode){
		mActiveJid = jid;
		isprivatemode = privatemode;
	}

	public boolean isAutoDestroyMessage(){	
		return m_isAutoDestroyMessage;		
		
	}	

	/**
	 * Returns a two-element array: [0] is the cropped photo path and [1] the contact's display
	 * text. Both start as "" and stay so if the vCard cannot be read or parsed.
	 */
	private String[] createThumbFromContact(String path){
		VCardManager vcardManager = new VCardManager(GalreRelApplication.appContext);
		String[] ret = new String[]{"",""};
		try {
			ContactStruct contactStruct = vcardManager.importVCard(path);			
			if(contactStruct != null) {				
				String thumbPath;
				if(contactStruct.photoBytes!=null){
					// The vCard photo is Base64 text; if it does not decode to a bitmap, the
					// thumbnail path stays "" while the display text is still filled.
					byte[] photo = Base64.decode(contactStruct.photoBytes, Base64.DEFAULT);	
					Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);				
					if(bmp!=null){
						thumbPath = ImageHelper.getCroppedImageAndSave(bmp);				
						ret[0] = thumbPath;				
						// The bitmap is recycled only after the cropped copy has been saved, since
						// the saved file is all that is kept.
						bmp.recycle();	
					}
				}

				ret[1] = contactStruct.displayString();
			}
		} catch (IOException e) {				
			e.printStackTrace();
		} catch (VCardException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
