/*
 * Deletes the files attached to private chat messages, then the messages themselves, on the
 * caller's thread. Rows come from getAllPrivateMessages with the allContent flag, while the final
 * delete is deleteAllPrivateMessages with no argument.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;

import java.io.File;

public class AsyncDeleteContentPrivateChat  extends Thread {

	private static final String LOG_TAG = AsyncDeleteContentPrivateChat.class.getSimpleName();
	private Context mContext;
	private boolean allContent = false;

	public AsyncDeleteContentPrivateChat(Context context, boolean allContent) {
		mContext = context;
		this.allContent = allContent;
		Logger.d(LOG_TAG, "Create process AsyncDeleteContentPrivateChat...");
		setName("AsyncDeleteContentPrivateChatThread");
		setPriority(MIN_PRIORITY);
	}

	// Runs the work on the calling thread instead of starting a new one
	public void start() {
		run();
	}
	
	/**
	 * synchronized lets only one call run at a time on the same instance.
	 */
	public synchronized void run() {

		Cursor c = ChatMessagesHelper.getHelper(mContext).getAllPrivateMessages(allContent);
		
		if (c.moveToFirst()) {
			do {
				// Only rows with message_type 1 have their thumbnail and file deleted.
				if (c.getInt(c.getColumnIndex("message_type")) == 1) {
					String thumb = c.getString(c.getColumnIndex("file_thumb_path"));
					if (!TextUtils.isEmpty(thumb)) {
						File f = new File(thumb);
						if (f!=null)
							f.delete();
					}
					
					String path = c.getString(c.getColumnIndex("file_path"));
					File f;
					if (!TextUtils.isEmpty(path)) {
						f = new File(path);
						if (f!=null)
							f.delete();
						// The media scanner is asked to rescan the path so its index can drop the
						// deleted file.
						Intent myIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(f));
						mContext.sendBroadcast(myIntent);
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		// The rows are deleted last, after their paths have been read.
		ChatMessagesHelper.getHelper(mContext).deleteAllPrivateMessages();
	}
	
	@Override
	public boolean equals(Object o) {
	    return (this == o) || (this.getName().equals(((Thread)o).getName()));
	}

}
