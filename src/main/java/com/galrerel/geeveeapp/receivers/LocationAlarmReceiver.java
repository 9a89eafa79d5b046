/*
 * Each broadcast it receives, whatever the intent, queues one AsyncGetLocation task on
 * SerialExecutor, built with the application context instead of the receiver's context.
 */
package com.galrerel.geeveeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.utils.AsyncGetLocation;
import com.galrerel.geeveeapp.utils.SerialExecutor;

public class LocationAlarmReceiver extends BroadcastReceiver {


	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	SerialExecutor.getInstance().execute(new AsyncGetLocation(GalreRelApplication.appContext, null, true));
	    }
	}
