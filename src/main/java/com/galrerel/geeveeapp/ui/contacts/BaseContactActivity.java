/*
 * Gives roster screens a bound connection to the roster interface of XMPPService for as long as
 * they are started. A subclass calls createRosterAdapter once, before onStart, to set up the
 * intent and the connection. onStart then binds and onStop unbinds, and isService records whether
 * a binding is in place so that neither step runs twice. Once the service connects, mRosterAdapter
 * wraps its binder for subclasses to use.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.utils.Logger;

/**
 * Base of the contact, profile and settings screens that act on the roster (unfriend, block,
 * group membership). It binds to the roster side of XMPPService while started.
 */
public class BaseContactActivity extends ActionBarActivity {

	private ServiceConnection mServiceConnection;
	private Intent mServiceIntent;
	protected XMPPRosterAdapter mRosterAdapter;
	/**
	 * True from a successful bindService or a connection until onStop unbinds. It keeps onStart
	 * from binding a second time.
	 */
	private boolean isService;

	@Override
	protected void onStart() {
		super.onStart();
		// Nothing binds until createRosterAdapter has set both the intent and the connection, so a
		// subclass that never calls it never gets a binding.
		if (mServiceConnection != null && mServiceIntent != null && !isService)
			isService = bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unbindService throws IllegalArgumentException for a connection the system no longer
		// holds. The exception is logged so that stopping the screen still completes.
		try {
			if (mServiceConnection != null && isService) {
				unbindService(mServiceConnection);
				isService = false;
			}
		} catch (IllegalArgumentException e) {
			Logger.e(BaseContactActivity.class.getSimpleName(), "Service wasn't bound!");
		}
	}

	/**
	 * Prepares the roster service intent and connection; the binding happens in the next onStart.
	 * mRosterAdapter stays null until the service is connected.
	 */
	protected void createRosterAdapter() {
		mServiceIntent = new Intent(this, XMPPService.class);
		// The action names the roster side of XMPPService; the broadcast screen binds the same
		// service with a different action.
		mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.ROSTER");

		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays in place and reconnects when the service restarts.
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Until this runs after a successful bind, mRosterAdapter is null, so subclasses
				// must check it before use.
				mRosterAdapter = new XMPPRosterAdapter(IXMPPRoster.Stub.asInterface(service));
				isService = true;
			}
		};
	}

	protected void hideSoftKeyboard(Activity activity) {
		// Nothing is hidden when no view has focus, because the window token comes from the
		// focused view.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		if (focused != null)
			inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}
}
