package com.galrerel.geeveeapp.ui.invitefriends.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

/**
 * Connects to Google+ while started and opens the share dialog once connected. It finishes after
 * the share returns, or at once when a failed connection has no resolution.
 */
public class ShareOnGooglePlusActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	private static final String TAG = "ShareOnGooglePlusActivity";

	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/* Client used to interact with Google APIs. */
	private GoogleApiClient mPlusClient;

	private boolean isShare = false, isFromSkipTheLine = false;

	/* Store the connection result from onConnectionFailed callbacks */
	private ConnectionResult mConnectionResult;

	private ProgressDialog mConnectionProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with no account name. onActivityResult rebuilds it for the account chosen during
		// sign-in.
		mPlusClient = new GoogleApiClient.Builder(getApplicationContext(),
				this, this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE).build();
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Signing in...");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Trying to connect to Google+
		mPlusClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnecting from Google+
		mPlusClient.disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				// Starts the user sign-in flow. Its result comes back to onActivityResult under
				// REQUEST_CODE_RESOLVE_ERR.
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				// Error connecting, retry.
				mPlusClient.connect();
			}
		} else {
			finish();
		}
		// Save the result.
		mConnectionResult = result;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// A successful resolution reconnects. When the result names an account, a new client is
		// built for it, and the return skips the share handling below.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR
				&& responseCode == RESULT_OK) {
			mConnectionResult = null;
			if (intent != null && intent.hasExtra("authAccount")) {
				String accountName = intent.getStringExtra("authAccount");
				// Rebuild the client for the chosen account.
				mPlusClient.disconnect();
				mPlusClient = new GoogleApiClient.Builder(
						getApplicationContext(), this, this)
						.addApi(Plus.API)
						.addScope(Plus.SCOPE_PLUS_LOGIN)
						.addScope(Plus.SCOPE_PLUS_PROFILE)
						.setAccountName(accountName).build();
				mPlusClient.connect();
				return;
			} else {
				mPlusClient.connect();
			}

		} else if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			finish();
			return;
		}

		// Results other than the sign-in flow's end up here, including the share dialog's result (request code 0).
		// Once sharing has started, the activity closes, first showing a confirmation dialog when
		// isFromSkipTheLine is set.
		if (isShare) {
			if (isFromSkipTheLine) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final AlertDialog.Builder builder = DialogFactory
								.getInstance()
								.getCustomCuestionDialog(
										ShareOnGooglePlusActivity.this,
										getString(R.string.skip_the_line_promote_pop_success),
										getString(R.string.skip_the_line_promote_pop_text));

						builder.setNegativeButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										finish();
									}
								});
						builder.show();
					}
				});
			} else {
				finish();
			}
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// isShare is set after launching, but the share result only arrives later, so
		// onActivityResult already sees it as true.
		if (!isShare) {
			startActivityForResult(getIntetForShare(), 0);
			isShare = true;
		}
		Settings.getAppPrefs().setGooglePlusConnected(true);
	}

	private Intent getIntetForShare() {
		PlusShare.Builder builder = new PlusShare.Builder(this);
		// The share text includes the current account's galrerel id. The deep link points to the URL
		// held in resources.
		Intent shareIntent = builder
				.setText(
						getString(R.string.promote_galrerel_text_for_share, AccountHelper.getHelper(this)
								.getAccount().getGalrerel_id()))
				.setType("text/plain")
				.setContentDeepLinkId(
						"/galrerel",
						"GalreRel",
						"GalreRel",
						Uri.parse(getString(R.string.promote_galrerel_text_for_share_link)))
				.getIntent();
		return shareIntent;
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		Log.d(TAG, "disconnected");
	}

}
