/*
 * Handles system broadcasts by controlling XMPPService and queuing background tasks. onReceive
 * chooses a branch by action. Shutdown stops the service, boot starts it, user presence asks it to
 * connect, and a connectivity change asks it to connect or disconnect depending on the active
 * network, then queues pending work on SerialExecutor. A ringer change sets the app's mute flag.
 * The active NetworkInfo is kept in a static field and copied into ConnectionDeviceUtils, both by
 * initNetworkStatus and on each connectivity change.
 */
package com.galrerel.geeveeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.utils.AsyncAccessNumbers;
import com.galrerel.geeveeapp.utils.AsyncClientDebug;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.AsyncContactsMatcher;
import com.galrerel.geeveeapp.utils.AsyncPendingDataBilling;
import com.galrerel.geeveeapp.utils.AsyncPendingExceptionData;
import com.galrerel.geeveeapp.utils.AsyncProfileImageDownloader;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.xmpp.AsyncMUCTask;
import com.galrerel.geeveeapp.xmpp.AsyncRosterTask;

public class GalrerelBroadCastReceiver extends BroadcastReceiver { 
	
	private static final String TAG = "GalrerelBroadCastReceiver";
	/**
	 * Shared by all receiver instances and overwritten on each connectivity change.
	 */
	private static NetworkInfo networkInfo;
	
	
	/**
	 * Seeds the cached network state; when there is no active network, ConnectionDeviceUtils is
	 * given null.
	 */
	public static void initNetworkStatus(Context context){
		
	     ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     networkInfo = connMgr.getActiveNetworkInfo();
	     if (networkInfo != null){
	    	 Logger.d (TAG,"Init: ACTIVE NetworkInfo: " + networkInfo.toString());
	    	 ConnectionDeviceUtils.getInstance().setNetworkInfo(networkInfo);
	     }else{
	    	 ConnectionDeviceUtils.getInstance().setNetworkInfo(null);
	     }
		
	}

    public void onReceive(Context context, Intent intent) {
    	
        // Actions are compared as plain strings with equals, and any action not listed here is
        // ignored.
        if(intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
        	Logger.d (TAG, "stop service");
        	
   		 	Intent xmppServiceIntent = new Intent(context, XMPPService.class);
   		 	// Each service intent names XMPPService explicitly and also carries this action
   		 	// string.
   		 	xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
   		 	context.stopService(xmppServiceIntent);
   		 		
        }else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	
   		 	Intent xmppServiceIntent = new Intent(context, XMPPService.class);
   		 	xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
   		 	
       		context.startService(xmppServiceIntent);
       		

        }  else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        	
     	     ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
     	     networkInfo = connMgr.getActiveNetworkInfo();
     	     ConnectionDeviceUtils.getInstance().setNetworkInfo(networkInfo);
     	     // The two checks exclude each other: no network or a disconnected one sends
     	     // disconnect, a connected one sends connect, so each change sends exactly one
     	     // request.
     	     if (networkInfo == null || (networkInfo != null && !networkInfo.isConnected())){
     	    	 
     	    	 Logger.d (TAG,"we got disconnected");
 
   	    		 Intent xmppServiceIntent = new Intent(context, XMPPService.class);
   	    		 xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
   	    		 xmppServiceIntent.putExtra("disconnect", true);
   	    		 xmppServiceIntent.putExtra("from_receiver", true);
   	    		 
   	             context.startService(xmppServiceIntent);
   		             
     	     }
     	     
     	     if (networkInfo!= null && networkInfo.isConnected()){
     	    	 
     	    	 Logger.d (TAG,"we got connected");

     	    	 Intent xmppServiceIntent = new Intent(context, XMPPService.class);
  	    		 xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
  	    		 xmppServiceIntent.putExtra("from_receiver", true);
  	    		 xmppServiceIntent.putExtra("connect", true);
   	    		 context.startService(xmppServiceIntent);
   	    		 
   	    		// The roster, contact matching and contact display tasks are queued in that order,
   	    		// and only while the roster has not yet run and an account exists.
   	    		if (!Settings.getAppPrefs().isRosterRunned() && AccountHelper.getHelper(GalreRelApplication.appContext).hasAccount()){
     				SerialExecutor.getInstance().execute(new AsyncRosterTask(GalreRelApplication.appContext, 0L));
     			    SerialExecutor.getInstance().execute(new AsyncContactsMatcher(GalreRelApplication.appContext));
     				SerialExecutor.getInstance().execute(new AsyncContactsDisplay(GalreRelApplication.appContext));        					
     			}
   	    		 
    			// Only when getFirstRun returns false is the GCM registration checked and the
    			// pending work below queued.
    			if (!Settings.getAppPrefs().getFirstRun()){	
 
    				
    				GcmManager.getInstance(GalreRelApplication.appContext).checkAndRegisterGCM();
			   		 	
			   		 // At most one of these two is queued: with 3 contacts needing a profile
			   		 // update and 5 needing an image, only AsyncContactsDisplay runs.
			   		 if (ContactsHelper.getHelper(context).countContactsForProfileUpdate()>0){
			   			SerialExecutor.getInstance().execute(new AsyncContactsDisplay(GalreRelApplication.appContext));
			   		 }else if (ContactsHelper.getHelper(context).countContactsForProfileImageUpdate()>0){
			   			SerialExecutor.getInstance().execute(new AsyncProfileImageDownloader(GalreRelApplication.appContext));
			   		 }
			
					
			   		 // Each pending item is queued only when its stored string is non-empty;
			   		 // TextUtils.isEmpty treats null as empty too.
			   		 if (!TextUtils.isEmpty(Settings.getAppPrefs().getBillingPendingToSend())){
			   			SerialExecutor.getInstance().execute(new AsyncPendingDataBilling(GalreRelApplication.appContext));
   					 }
			   		 
			   		 if (!TextUtils.isEmpty(Settings.getAppPrefs().getExceptionPendingToSend())){
					   	SerialExecutor.getInstance().execute(new AsyncPendingExceptionData(GalreRelApplication.appContext));
					 }
			   		 
    				 if (!TextUtils.isEmpty(Settings.getAppPrefs().getMucRequestPendingToSend())){
    				    SerialExecutor.getInstance().execute(new AsyncMUCTask(GalreRelApplication.appContext, null));		   			
			   		 }
    				 
			   		 
    				 if (Settings.getAppPrefs().isInDebugMode()){
					   	SerialExecutor.getInstance().execute(new AsyncClientDebug(GalreRelApplication.appContext));
					 }
    			}
		   		 
    			// Checked whether or not this is the first run, so the task is queued on every
    			// connect while getAccessNumberUpdated returns false.
    			if (!Settings.getAppPrefs().getAccessNumberUpdated()){
    	    		SerialExecutor.getInstance().execute(new AsyncAccessNumbers(GalreRelApplication.appContext));
    			}
    			
    			
   	    		
     	     }
     	     
        }else if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
        	
   		 	Intent xmppServiceIntent = new Intent(context, XMPPService.class);
   		 	xmppServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE");
   		 	
      		// Unlike the connectivity branch, this asks for a connection without checking the
      		// network first.
      		xmppServiceIntent.putExtra("from_receiver", true);
      		
      		xmppServiceIntent.putExtra("connect", true);
      		
      		context.startService(xmppServiceIntent);
        	
        	
        }
        
        else if (intent.getAction().equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                       
        }else if(intent.getAction().equals("android.media.RINGER_MODE_CHANGED")){ 
            if(intent.hasExtra("android.media.EXTRA_RINGER_MODE")) {
	
               // A missing value defaults to RINGER_MODE_NORMAL, which unmutes the app.
               final int newValue = intent.getExtras().getInt(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);

               // Silent and vibrate both mute the app; only normal mode unmutes it.
               if(newValue != AudioManager.RINGER_MODE_NORMAL) {
            	   Settings.getAppPrefs().setAppMute(true);
               }else{
            	   Settings.getAppPrefs().setAppMute(false);
               }

            }		
            		
        }

    }
	
}
