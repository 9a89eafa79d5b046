/*
 * Asks the server for the user's privacy settings on an AsyncTask background thread, passing a
 * listener that does nothing on success or error, so any effect comes from the consumer itself;
 * doInBackground always returns null.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;

public class AsyncPrivacySettingsDownloader extends AsyncTask<Object, Object, Object>
{
	private Context mContext;
	
	public AsyncPrivacySettingsDownloader(Context context)
	{
		mContext = context;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		MeRestConsumer rest = new MeRestConsumer(mContext, null);
		RestConsumerListener listener = new RestConsumerListener() 
		{	
			@Override
			public void responseSuccess(Object o)
			{
				
			}
			
			@Override
			public void responseError(RestUtils.RestError e)
			{
	
			}
		};

		rest.getPrivacySettings(listener);
	
		return null;
	}

}
