/*
 * Reacts to content changes by starting an on-demand contact sync, unless
 * AsyncModifyAddressBookContacts.IS_RUNNING is set. Both onChange variants do the same thing; the
 * second also logs the changed URI.
 */
package com.galrerel.geeveeapp.observers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;
import com.galrerel.geeveeapp.utils.AsyncModifyAddressBookContacts;
import com.galrerel.geeveeapp.utils.Logger;

public class AddressBookContentObserver extends ContentObserver{

	public AddressBookContentObserver() {
		// With a null handler, onChange is not posted through a Handler.
		super(null);
	}
	public AddressBookContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Logger.d("OBSERVER CHANGE", "old method...");
		if (!AsyncModifyAddressBookContacts.IS_RUNNING){
			ContactSyncAdapter.runOnDemand(GalreRelApplication.appContext, false);
		}
	}


	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange);
		// uri must not be null, since toString is called on it.
		Logger.d("OBSERVER CHANGE", uri.toString() + " -- self:" + selfChange);
		if (!AsyncModifyAddressBookContacts.IS_RUNNING){
			ContactSyncAdapter.runOnDemand(GalreRelApplication.appContext, false);
			
		}
	}

}
