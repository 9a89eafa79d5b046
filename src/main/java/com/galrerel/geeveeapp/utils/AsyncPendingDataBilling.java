/*
 * Resends stored in-app billing receipts to the server one at a time and then refreshes the cached
 * balance. run deserializes the pending list from app preferences. For each non-empty JSON entry,
 * sendData issues a receipt validation request and blocks on the static lock until a listener
 * calls unlock. A successful validation removes that entry from the stored list on a helper
 * thread, so entries that are not confirmed stay for a later run. Because start calls run
 * directly, the whole pass executes on the caller's thread.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;

import com.galrerel.geeveeapp.data.BalanceRestConsumer;
import com.galrerel.geeveeapp.data.PaymentsRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class AsyncPendingDataBilling extends Thread 
{
	private static final String LOG_TAG = AsyncPendingDataBilling.class.getSimpleName();
	/**
	 * Static, so every instance shares one monitor; sendData and getBalanceFromService wait on it,
	 * and unlock notifies it.
	 */
	private static final Object mLockObject = new Object();
	private Context mContext = null;
	
	public AsyncPendingDataBilling(Context context)
	{
		super();
		mContext = context;
		Logger.i("Runnable "+LOG_TAG, "Process created");
		this.setName("AsyncPendingDataBillingThread");
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	/**
	 * Overrides Thread.start to execute the body synchronously on the calling thread, so no new
	 * thread is started and the call returns only after the whole pass has finished.
	 */
	public void start()
	{
		run();
	}
	
	@SuppressWarnings("unchecked")
	public void run() 
	{
		Logger.i("Runnable "+LOG_TAG, "Process running");
		String pending = Settings.getAppPrefs().getBillingPendingToSend();
		try
		{
			// With nothing stored, an empty list is serialized so that deserialization yields size
			// 0 and the pass ends without a balance request.
			if(pending == null) pending = ObjectSerializer.serialize(new ArrayList<String>());
			ArrayList<String> list = (ArrayList<String>) ObjectSerializer.deserialize(pending);
			// The loop walks this local copy; removals made by the success listener go to the
			// stored preference, not to this list.
			int limit = list.size(); 
			if(limit > 0)
			{
				for(int i=0; i < limit; i++)
				{
					String j = list.get(i);
					if(j != null && j.length() > 0)
					{
						JSONObject jsonObject = new JSONObject(j);
						String data = jsonObject.optString("data");
						String s = jsonObject.optString("signature");
						sendData(data, s, j);
					}
				}// end of for
				// Runs only when at least one entry was pending, and only after every send has
				// been answered.
				getBalanceFromService();
			}
		}
		catch (Exception e)
		{
			Logger.e("Runnable "+LOG_TAG, e.toString());
		}
		Logger.i("Runnable "+LOG_TAG, "Process finished...");
	 }
	
	private void sendData(final String d, final String s, final String j)
	{
		final PaymentsRestConsumer rest = new PaymentsRestConsumer(mContext, null);
		final RestConsumerListener listener = new RestConsumerListener()
		{
			@Override
			public void responseSuccess(final Object o) 
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Only a Boolean true response removes the entry; false, another type or
						// an error leaves it pending. unlock runs in every case, so the waiting
						// sender resumes.
						if(o instanceof Boolean) 
						{
							boolean r = (Boolean) o;
							if(r)
							{
								try
								{
									String pending = Settings.getAppPrefs().getBillingPendingToSend();
									@SuppressWarnings("unchecked")
									ArrayList<String> list = (ArrayList<String>) ObjectSerializer.deserialize(pending);
									// Removes by equality with the original JSON string, taking
									// the first matching entry in the freshly read stored list.
									list.remove(j);
									String saved = ObjectSerializer.serialize(list);
									Settings.getAppPrefs().setBillingPendingToSend(saved);
								}
								catch (Exception e)
								{
									Logger.e("Runnable "+LOG_TAG, e.toString());
								}
							}
						}
						unlock();
					}
				}).start();
			}

			@Override
			public void responseError(RestUtils.RestError e) 
			{
				unlock();
			}
		};
		
		// The request is issued while holding the monitor, so a listener on another thread cannot
		// notify until wait releases it.
		synchronized(mLockObject)
		{
			try 
			{
				rest.getReceiptValidation(listener, d, s);
				mLockObject.wait();
			}
			catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
		}
	}

	private void getBalanceFromService()
	{
		final BalanceRestConsumer balanceService = new BalanceRestConsumer(mContext, null);
		final RestConsumerListener listener = new RestConsumerListener() 
		{
			@Override
		    public void responseSuccess(final Object o)
		    {
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if(o instanceof String)
	                    {
	                        try
	                        {
	                            String balance = (String) o;
	                            // Thousands separators are stripped before parsing, e.g.
	                            // "1,234.50" becomes "1234.50" and 1234.5f is stored; a parse
	                            // failure is logged and the stored balance is left unchanged.
	                            float b = Float.valueOf(balance.replace(",", ""));
	                            Settings.getDialpadPrefs().setBalance(b);
	                        }
	                        catch (Exception e)
	                        {
	                            Logger.e("Runnable "+LOG_TAG, e.toString());
	                        }
	                    }
						unlock();
					}
				}).start();
		    }
			
			@Override
			public void responseError(RestUtils.RestError e)
			{
				unlock();
			}
		};
		
		synchronized(mLockObject)
		{
			try 
			{
				balanceService.getBalance(listener);
				mLockObject.wait();
			}
			catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
		}
	}
	
	private void unlock()
	{
		synchronized(mLockObject)
		{
			mLockObject.notify();	
		}
	}
	
	////////////OVERRIDE EQUALS/////////////////
	@Override
    public boolean equals(Object obj)
	{
		// Threads compare equal by name, and the constructor always sets the same name, so any two
		// instances are equal; a non-Thread argument throws ClassCastException.
		if(this == obj) return true;
        Thread thread = (Thread) obj;
        return this.getName().equals(thread.getName());
    }
}
