// Stand-in for the Facebook SDK 3.x com.facebook.UiLifecycleHelper: keeps the active Session in
// step with an activity's lifecycle (restores or makes it, reopens it from a cached token on
// resume, saves it with the instance state) and tracks the dialog the activity presented.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private static final String PENDING_CALL_ID = "com.facebook.UiLifecycleHelper.pendingFacebookDialogCallKey";

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Unlike the SDK's helper, this does not read back the pending dialog call that
     * onSaveInstanceState saved. A dialog presented before the activity is recreated is forgotten.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.restoreSession(mActivity, savedInstanceState);
            if (session == null) {
                session = new Session(mActivity);
            }
            Session.setActiveSession(session);
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
            if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                session.openForRead(null);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
        if (mPendingCall != null) {
            outState.putString(PENDING_CALL_ID, mPendingCall.getCallId().toString());
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onDestroy() {
        mPendingCall = null;
    }

    /** The dialog just presented; it replaces any earlier one still unanswered. */
    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }
}
