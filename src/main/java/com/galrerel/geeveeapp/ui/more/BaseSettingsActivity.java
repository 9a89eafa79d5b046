/*
 * Base activity for settings screens that loads the stored privacy settings on creation and pushes
 * changed settings to the server. saveSettings shows a progress dialog, sends the settings, and on
 * success rereads the stored settings, updates the application's connection mode and closes the
 * screen; on failure it shows an error dialog whose OK button also closes it. showProgress and
 * hideProgress post to the UI thread so the REST callbacks can call them.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

public class BaseSettingsActivity extends BaseContactActivity {

	private ProgressDialog dialog;
	/**
	 * Starts as the locally stored settings and is refreshed after a successful save; subclasses
	 * edit it before calling saveSettings.
	 */
	protected PrivacySettings settings;

	public PrivacySettings getSettings() {
		return settings;
	}

	public void setSettings(PrivacySettings settings) {
		this.settings = settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PrivacySettingsHelper.getHelper(this).getPrivacySettings();

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_proccessing));
		// Cancelable, so the user can dismiss it with back while a request is pending.
		dialog.setCancelable(true);

	}

	/**
	 * The argument, not the settings field, is what gets sent; the field is only updated after the
	 * server call succeeds.
	 */
	protected void saveSettings(PrivacySettings settings) {
		final MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object obj) {
				//Update locally stored settings
				PrivacySettings settings = PrivacySettingsHelper.getHelper(BaseSettingsActivity.this).getPrivacySettings();
				// The field is replaced with a fresh read from local storage rather than with the
				// object that was sent.
				BaseSettingsActivity.this.setSettings(settings);
				((GalreRelApplication) GalreRelApplication.appContext).changeConnectionMode();
				hideProgress();
				finish();
			}

			@Override
			public void responseError(RestUtils.RestError err) {
				// Skipped when the activity is already closing, since a dialog cannot be shown on
				// a finishing window.
				if (!isFinishing()) {
					hideProgress();
					AlertDialog alert;
					alert = DialogFactory.getInstance().getInformationDialog(BaseSettingsActivity.this, getString(R.string.more_privacy_settings),
							getString(R.string.general_server_error));
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Closing on OK means a failed save leaves the screen as well, just
							// like a successful one.
							finish();
						}
					});
					alert.show();
				}
			}
		};

		showProgress();
		rest.sendPrivacySettings(listener, settings);

	}

	protected void showProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The isShowing check keeps repeated calls from showing the dialog twice.
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	protected void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Not dismissed once the activity is finishing, since the window is being torn
				// down.
				if (dialog != null && dialog.isShowing() && !isFinishing())
					dialog.dismiss();
			}
		});
	}

	protected void getSettingsFromServer() {
		MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object obj) {
			}

			@Override
			public void responseError(RestUtils.RestError err) {
			}
		};

		rest.getPrivacySettings(listener);
	}
}
