/*
 * Any broadcast it receives, whatever the action, starts an on-demand contact sync through
 * ContactSyncAdapter with the application context.
 */
package com.galrerel.geeveeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;

public class SyncReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        ContactSyncAdapter.runOnDemand(GalreRelApplication.appContext, false);
    }
}
