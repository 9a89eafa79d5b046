/*
 * Uploads stored crash reports as tasks through AsanaRestConsumer, at most ten per run, and
 * removes each report from preferences once its upload succeeds. run creates one consumer with a
 * listener and reuses it for the whole batch. For each non-empty report it stores the report in
 * mData, clears mResponded, calls putTask and waits on the static lock until the listener sets
 * mResponded and notifies. start calls run directly, so the work happens on the caller's thread.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galrerel.geeveeapp.data.AsanaRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;

import java.util.ArrayList;

public class AsyncPendingExceptionData extends Thread
{
	private static final String LOG_TAG = AsyncPendingExceptionData.class.getSimpleName();
	private static final Object mLockObject = new Object();
	private Context mContext = null;
	private AsanaRestConsumer rest = null;
	/**
	 * The report currently being uploaded; the success listener removes exactly this string, which
	 * stays fixed because the loop waits for a response before moving on.
	 */
	private String mData = null;
	private boolean mResponded = false;
	
	public AsyncPendingExceptionData(Context context)
	{
		super();
		mContext = context;
		Logger.i("Runnable "+LOG_TAG, "Process created");
		this.setName("AsyncPendingExceptionDataThread");
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	public void start()
	{
		run();
	}
	
	@SuppressWarnings("unchecked")
	public void run()
	{
		Logger.i("Runnable "+LOG_TAG, "Process running");
		String pending = Settings.getAppPrefs().getExceptionPendingToSend();
		try 
		{
			if(pending == null) pending = ObjectSerializer.serialize(new ArrayList<String>());
			ArrayList<String> list = (ArrayList<String>) ObjectSerializer.deserialize(pending);
			final int limit = list.size();
			if(limit > 0)
			{
				rest = new AsanaRestConsumer(mContext, new RestConsumerListener() 
				{
					@Override
					public void responseSuccess(Object o)
					{
						new Thread(new Runnable() 
						{
							@Override
							public void run()
							{
								try 
								{
									String pending = Settings.getAppPrefs().getExceptionPendingToSend();
									ArrayList<String> _list = (ArrayList<String>) ObjectSerializer.deserialize(pending);
									_list.remove(mData);
									String saved = ObjectSerializer.serialize(_list);
									Settings.getAppPrefs().setExceptionPendingToSend(saved);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								synchronized(mLockObject)
								{
									// Set and notified on both success and error, so the loop
									// always resumes; a failed upload leaves the report stored.
									mResponded = true;
									mLockObject.notify();
								}
							}
						}).start();
					}

					@Override
					public void responseError(RestUtils.RestError e) 
					{
						synchronized(mLockObject)
						{
							mResponded = true;
							mLockObject.notify();
						}
					}
				});
				// Caps the batch, e.g. 25 stored reports send only the first 10, and the rest wait
				// for a later run.
				int max = (limit > 10) ? 10 : limit;
				for(int i=0; i < max; i++)
				{
					mData = list.get(i);
					if(!TextUtils.isEmpty(mData))
					{
						mResponded = false;
						rest.putTask("Crash Report From "+Settings.getAppPrefs().getUid(), mData);
						// mResponded is checked in a loop under the monitor, so a notify that
						// arrives before wait is not lost and a spurious wakeup does not end the
						// wait early.
						synchronized(mLockObject)
						{
							try
							{
								while(!mResponded) mLockObject.wait();
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}// end of for
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Logger.i("Runnable "+LOG_TAG, "Process finished...");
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
