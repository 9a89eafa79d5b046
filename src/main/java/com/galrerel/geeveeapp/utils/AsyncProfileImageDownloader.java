/*
 * Downloads contact profile pictures and records the local file paths in the contacts profile
 * table. With a positive userId, run looks up that user's photo base URI and queues one download,
 * of either the original image or the 200 variant, and reports to the given listener. Otherwise it
 * queues a download of the 200 variant for every contact returned for profile image update. Each
 * download runs as a DownloadImageWorker on the SerialExecutor thread pool, which saves the image,
 * updates the row and notifies the contacts and chats URIs. start calls run directly, so the
 * queuing happens on the caller's thread.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;

import info.guardianproject.netcipher.NetCipher;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

public class AsyncProfileImageDownloader extends Thread 
{
	private static final String LOG_TAG = AsyncProfileImageDownloader.class.getSimpleName();
	
	private Context mContext = null;
	/**
	 * Optional; run reports to it, and only the single-user mode also passes it on to the worker.
	 */
	private ProfileImageDownloaderInterface processlistener = null;
	/**
	 * Chooses the original-size image instead of the 200 variant; it is read only when userId is
	 * positive.
	 */
	private boolean original = false;
	/**
	 * 0, the default left by the short constructor, selects the all-contacts mode.
	 */
	private long userId = 0;
	
	public AsyncProfileImageDownloader(Context context)
	{
		super();
		mContext = context;
		Logger.d(LOG_TAG, "Create process Image Downloader...");
		this.setName("ImageThread");
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	public AsyncProfileImageDownloader(Context context, ProfileImageDownloaderInterface listener, boolean original, long userId)
	{
		super();
		mContext = context;
		Logger.d(LOG_TAG, "Create process Image Downloader...");
		this.setName("ImageThread-" + userId);
		this.setPriority(Thread.MIN_PRIORITY);
		this.processlistener = listener;
		this.original = original;
		this.userId = userId;
	}
	
	public void start()
	{
		run();
	}
	
	@SuppressWarnings("resource")
	@Override
	public synchronized void run()
	{
		try
		{
			Logger.i("Runnable "+LOG_TAG, "Process running");
			String base_path = GalreRelApplication.PRIVATE_FILES_DIR;
			if(userId > 0)
	        {
				final long userid = userId;
	        	Cursor c = ContactsProfileHelper.getHelper(mContext).getProfileByUserIdWithPath(userid);
	            // With no profile row for the user, failure is reported to the listener and run
	            // returns without queuing anything.
	            if(c.moveToFirst())
	            {
	                String x90_path = base_path + 
	                        userid + GalreRelApplication.SUFFIX_IMAGE_NAME_90;
	                String x200_path = base_path + 
	                        userid + GalreRelApplication.SUFFIX_IMAGE_NAME_200;
	                String base_photo_uri = c.getString(c.getColumnIndex("base_photo_uri"));
	                // The cursor is closed as soon as the URI is read, before any string building.
	                c.close();

                	String complete_url = "";
                	String complete_path = "";
                	
                	// With original true, the URL is base_photo_uri plus the original suffix and
                	// the file goes to PRIVATE_FILES_DIR + userId + the same suffix; otherwise
                	// both use the 200 suffix. The 90 and 200 paths are passed in either case.
                	if(original)
                	{
                		complete_url = new StringBuilder().append(base_photo_uri)
	                                                      .append(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_ORIGINAL).toString();
                		complete_path = new StringBuilder().append(base_path)
		                                                   .append(userid)
		                                                   .append(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_ORIGINAL).toString();
                	}
                	else
                	{
                		complete_url = new StringBuilder().append(base_photo_uri)
		                                                  .append(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_200).toString();
                		complete_path = new StringBuilder().append(base_path)
		                                                   .append(userid)
		                                                   .append(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_200).toString();
                	}
                	
                	SerialExecutor.getInstance().executeOnThreadPool(new DownloadImageWorker(mContext, processlistener, userid, complete_url, complete_path, x90_path, x200_path));
	            }
	            else
	            {
	            	c.close();
	            	if(processlistener != null)
	            		processlistener.onDownloadFinished(false);
	            	return;
	            }
	        }
			else 
			{		
				Cursor cursor = ContactsHelper.getHelper(mContext).getContactsForProfileImageUpdate();
				if(cursor.moveToFirst())
				{
					int i=0;
					do
					{
						long userid = cursor.getLong(cursor.getColumnIndex("user_id"));
						String base_photo_uri = cursor.getString(cursor.getColumnIndex("base_photo_uri"));
						// Rows whose URI is empty or the literal text null are skipped, and i
						// counts only the queued rows for the log.
						if(!(TextUtils.isEmpty(base_photo_uri)) && !base_photo_uri.equals("null"))
						{
							Logger.d(LOG_TAG, "Processing Image "+i);
							// In this mode the raw download path ends in .jpg and the URL always
							// asks for the 200 variant, so the worker takes its resize branch.
							String complete_path = new StringBuilder().append(base_path)
									.append(userid).append(".jpg").toString();
							String x90_path = new StringBuilder().append(base_path)
									.append(userid).append(GalreRelApplication.SUFFIX_IMAGE_NAME_90).toString();
							String x200_path = new StringBuilder().append(base_path)
									.append(userid).append(GalreRelApplication.SUFFIX_IMAGE_NAME_200).toString();
							String complete_url = new StringBuilder().append(base_photo_uri)
									.append(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_200).toString();
							SerialExecutor.getInstance().executeOnThreadPool(new DownloadImageWorker(mContext, userid, complete_url, complete_path, x90_path, x200_path));
							i++;
						}
					}
					while(cursor.moveToNext());
					
					// Notifies once after all downloads are queued; each worker notifies again
					// when its own row is updated.
					mContext.getContentResolver().notifyChange(
							ContactProvider.CONTENT_URI_CONTACTS, null);
				}
				cursor.close();
			}
			Logger.d(LOG_TAG, "Finish processing Image Downloader...");
		}
		catch (Exception e)
		{
			// Any failure reports false and returns, skipping the success report below.
			e.printStackTrace();
			if(processlistener != null)
				processlistener.onDownloadFinished(false);
			return;
		}
        // Reached after queuing, not after downloading, so in single-user mode the listener hears
        // true here and later hears the worker's own result.
        if(processlistener != null)
        	processlistener.onDownloadFinished(true);
	}
	
	//THREAD POOL WORKER
	private class DownloadImageWorker implements Runnable
	{
		private long userid = 0;
		private String url = "";
		private String path90 = "";
		private String path200 = "";
		private String fullpath = "";
		private Context _context;
		private long stamp;
		/**
		 * Set only by the constructor that takes a listener; the all-contacts mode leaves it null,
		 * so those workers report nothing.
		 */
		private ProfileImageDownloaderInterface mlistener;
		
		public DownloadImageWorker (Context context, long user_id, String complete_url, String complete_path, String x90_path, String x200_path) 
		{
			userid = user_id;
			url = complete_url;
			fullpath = complete_path;
			path90 = x90_path;
			path200 = x200_path;
			_context = context;
		}
		
		public DownloadImageWorker (Context context, ProfileImageDownloaderInterface listener, long user_id, String complete_url, String complete_path, String x90_path, String x200_path) 
		{
			userid = user_id;
			url = complete_url;
			fullpath = complete_path;
			path90 = x90_path;
			path200 = x200_path;
			_context = context;
			mlistener = listener;
		}
		
		public void run()
		{
			try 
			{
				stamp = System.currentTimeMillis();
				Bitmap b = null;
				final HttpsURLConnection connection = NetCipher.getHttpsURLConnection(url);
	    		connection.connect();
				InputStream input = new BufferedInputStream(connection.getInputStream());
				// Opening the stream creates or truncates the file at fullpath before the image is
				// decoded.
				OutputStream output = new FileOutputStream(fullpath);
				
				b = BitmapFactory.decodeStream(input);
				input.close();
				
				// The URL suffix picks the branch. A non-original image is handed to
				// ImageHelper.processProfileImage with the 90 and 200 paths, and the output file
				// is closed unwritten. The original is written into fullpath as JPEG at quality
				// 100.
				if(!url.contains(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_ORIGINAL))
				{
					output.close();
					ImageHelper.processProfileImage(b, path90, path200);
				}
				else 
				{
					b.compress(Bitmap.CompressFormat.JPEG,100,output);
					output.flush();
					output.close();
					// Cleared so the recycle below skips the bitmap that was just compressed.
					b = null;
				}
				if(b != null) b.recycle();
				updateContact();
				
				if(mlistener != null)
	        		mlistener.onDownloadFinished(true);
				
				// Elapsed time in whole seconds by integer division, e.g. 2500 ms logs as 2s.
				stamp = System.currentTimeMillis() - stamp;
				Logger.d(LOG_TAG, "Downloaded image for userid "+userid+" in "+(stamp/1000)+"s.");
			} 
			catch (IOException e) 
			{
				// Any failure, I/O or otherwise, is logged and reported as false, and the profile
				// row is left unchanged.
				Logger.d(LOG_TAG, "Download Failed for userid :"+userid);
				Logger.d(LOG_TAG, e.toString());
				if(mlistener != null)
	        		mlistener.onDownloadFinished(false);
			}
			catch (Exception e2)
			{
				Logger.d(LOG_TAG, "Download Failed for userid :"+userid);
				Logger.d(LOG_TAG, e2.toString());
				if(mlistener != null)
	        		mlistener.onDownloadFinished(false);
			}
		}
		
		private void updateContact()
	    {
	    	ContentValues cv = new ContentValues();
            // Original downloads set only large_photo_uri to fullpath, while resized ones set the
            // medium and small URIs to the 200 and 90 paths; every update also writes
            // profile_status 3 and matches the row by user_id.
            if(fullpath.contains(GalreRelApplication.SUFFIX_USER_PROFILE_IMAGE_NAME_ORIGINAL))
            {
            	cv.put("large_photo_uri", fullpath);
            	Log.d(LOG_TAG, fullpath);
            }
            else
            {
            	cv.put("medium_photo_uri", path200);
            	cv.put("small_photo_uri", path90);
            }
            cv.put("profile_status", 3);
            ContactsProfileHelper.getHelper(_context).update(cv, "user_id=?", new String[]{String.valueOf(userid)});
            
            // Both contacts and chats observers are notified, so views showing the avatar in
            // either can reload.
            mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
            mContext.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHATS, null);
	    }
	}
	
	////////////OVERRIDE EQUALS/////////////////
	@Override
    public boolean equals(Object obj)
	{
		// Equal by thread name, which embeds userId in single-user mode, so two downloaders for
		// the same user are equal; every instance built with the short constructor shares one
		// name.
		if(this == obj) return true;
        Thread thread = (Thread) obj;
        return this.getName().equals(thread.getName());
    }
	
	/**
	 * Receives true or false when a download request finishes or fails.
	 */
	public interface ProfileImageDownloaderInterface
	{
		public void onDownloadFinished(boolean success);
	}
	
}
