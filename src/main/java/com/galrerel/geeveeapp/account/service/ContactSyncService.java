/*
 * Gives the system sync manager the binder of one ContactSyncAdapter, built under a lock on first
 * creation, so later creations of the service in the same process reuse that adapter.
 */
package com.galrerel.geeveeapp.account.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts ContactSyncAdapter for the system's sync manager (address book sync of the "com.galrerel"
 * account). One adapter serves every bind.
 */
public class ContactSyncService extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static ContactSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The lock guards the first creation against two services starting at once; the adapter
		// gets the application context rather than this service.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
