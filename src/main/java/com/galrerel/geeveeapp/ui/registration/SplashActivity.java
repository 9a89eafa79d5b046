package com.galrerel.geeveeapp.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;

/**
 * Launcher. Starts the first address-book sync while none has run, then sends the user to
 * registration while no account is stored and to the main screen once there is one; it shows
 * nothing itself and closes right away.
 */
public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Settings.getAppPrefs().isSyncRunned()) {
			ContactSyncAdapter.runOnDemandFirstSync(getApplicationContext());
		}
		Intent intent;
		if (AccountHelper.getHelper(this).hasAccount()) {
			intent = new Intent(this, GalreRel.class);
		} else {
			Logger.d(TAG, "No account stored, starting registration");
			intent = new Intent(this, RegistrationActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
