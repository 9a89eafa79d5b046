/*
 * Shares through Facebook, choosing between the native share dialog and the web feed dialog, which
 * may need a session opened first. onCreate makes that choice only on a fresh start. isShare
 * records that a dialog was shown, so a later session callback opens no second feed dialog, and
 * onActivityResult knows that a result should end the activity. UiLifecycleHelper receives each
 * lifecycle call so that pending dialog calls and the session state carry across recreation.
 */
package com.galrerel.geeveeapp.ui.invitefriends.share;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.Logger;

/**
 * Promotes the app on Facebook: the Facebook app's share dialog when it is installed, otherwise
 * the feed dialog after opening a session (signing in if needed). It has no screen of its own and
 * closes once the dialog is done or the sign-in fails.
 */
public class ShareOnFaceBookDialogActivity extends BaseActivity {

	private static final String TAG = "ShareOnFaceBookDialogActivity";

	/**
	 * Must receive this activity's onCreate, onResume, onPause, onSaveInstanceState and onDestroy,
	 * which each pass their call on.
	 */
	private UiLifecycleHelper uiHelper;
	private boolean isShare = false;

	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The status callback can fire more than once for an open session; isShare limits the
			// feed dialog to one showing.
			if (session.isOpened() && state.isOpened() && !isShare) {
				feedDialog();
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				Logger.d(TAG, "Facebook login failed");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		// After a restore the share dialog handed out before is still pending; the feed dialog is shown again.
		if (savedInstanceState == null) {
			share();
		} else if (!FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)
				&& Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			feedDialog();
		}
	}

	private void share() {
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
			isShare = true;
		} else if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			feedDialog();
		} else {
			// Opens the session with login allowed; statusCallback then shows the feed dialog, or
			// finishes if login fails.
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private void feedDialog() {
		// Set before showing, so a repeated open-session callback does not show a second dialog.
		isShare = true;
		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(this).build();
		// Any dismissal, whether the post went out or was cancelled, ends the activity.
		feedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		feedDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// A login result goes to the session; the share dialog's result ends the screen.
		boolean login = session != null && session.onActivityResult(this, requestCode, resultCode, data);
		// While isShare is false no dialog has been shown yet, so a result that is not a login
		// leaves the activity running.
		if (!login && isShare) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Saved so that a recreated activity still knows a dialog was already shown.
		outState.putBoolean("isShare", isShare);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the saved value replaces whatever feedDialog may have set
		// there.
		isShare = savedInstanceState.getBoolean("isShare");
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
