/*
 * Builds a thumbnail for a chat attachment on a low-priority thread and tells observers of chat
 * messages to refresh. If ImageHelper.doThumbnailCreation throws, the message with the given
 * xml_id is deleted before the notification.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;

import com.galrerel.geeveeapp.db.provider.ChatProvider;

public class AsyncThumbnailGenerator extends Thread
{
	private static final String LOG_TAG = AsyncThumbnailGenerator.class.getSimpleName();
	private Context mContext = null;
	private String mPath = null;
	private String mThumbPath = null;
	private String mXmlid = null;
	
	public AsyncThumbnailGenerator(Context context, String path, String thumbpath, String xmlid)
	{
		super();
		mContext = context;
		mPath = path;
		mThumbPath = thumbpath;
		mXmlid = xmlid;
		Logger.i("Runnable "+LOG_TAG, "Process created");
		// The path is part of the name, so equals treats two generators for the same file as
		// equal.
		this.setName("AsyncThumbnailGenerator_"+path);
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void run() 
	{
		try 
		{
			ImageHelper.doThumbnailCreation(mPath, mThumbPath);
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			mContext.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xml_id=?", new String[]{String.valueOf(mXmlid)});
		}
		// Notifies both when creation succeeded and when the row was deleted.
		mContext.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHAT_MESSAGES, null);
	}
	
	////////////OVERRIDE EQUALS/////////////////
	@Override
    public boolean equals(Object obj)
	{
		if(this == obj) return true;
        Thread thread = (Thread) obj;
        return this.getName().equals(thread.getName());
    }

}
