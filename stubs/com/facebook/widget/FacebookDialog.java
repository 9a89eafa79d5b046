// Stand-in for the Facebook SDK 3.x com.facebook.widget.FacebookDialog: the native share dialog
// of the Facebook app. It can be presented only when the device has an activity for the Facebook
// platform intent; presenting starts it for a result and records what was handed to it in the
// stand-in's GraphStore.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.GraphStore;

import java.util.UUID;

public class FacebookDialog {

    public static final String ACTION_PLATFORM = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String EXTRA_PROTOCOL_ACTION = "com.facebook.platform.protocol.PROTOCOL_ACTION";
    public static final String EXTRA_PROTOCOL_CALL_ID = "com.facebook.platform.protocol.CALL_ID";
    public static final String EXTRA_PROTOCOL_METHOD_ARGS = "com.facebook.platform.protocol.METHOD_ARGS";
    public static final String ACTION_FEED_DIALOG = "com.facebook.platform.action.request.FEED_DIALOG";
    private static final int REQUEST_CODE = 0xfacf;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    /** A dialog handed to the Facebook app and not answered yet. */
    public static class PendingCall {

        private final UUID mCallId = UUID.randomUUID();

        public UUID getCallId() {
            return mCallId;
        }
    }

    /**
     * The features argument is ignored. Where the SDK checks the Facebook app's protocol version,
     * this asks only whether some activity answers the platform intent.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return context.getPackageManager().resolveActivity(platformIntent(), 0) != null;
    }

    private static Intent platformIntent() {
        return new Intent(ACTION_PLATFORM).setPackage(FACEBOOK_PACKAGE).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public static class ShareDialogBuilder {

        private final Activity mActivity;

        public ShareDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        /**
         * Always gives a dialog with no parameters, since this builder takes no link or other
         * share fields, unlike the SDK's.
         */
        public FacebookDialog build() {
            return new FacebookDialog(mActivity, new Bundle());
        }
    }

    private final Activity mActivity;
    private final Bundle mParams;

    private FacebookDialog(Activity activity, Bundle params) {
        mActivity = activity;
        mParams = params;
    }

    public PendingCall present() {
        Intent intent = platformIntent();
        PendingCall call = new PendingCall();
        intent.putExtra(EXTRA_PROTOCOL_ACTION, ACTION_FEED_DIALOG);
        intent.putExtra(EXTRA_PROTOCOL_CALL_ID, call.getCallId().toString());
        intent.putExtra(EXTRA_PROTOCOL_METHOD_ARGS, new Bundle(mParams));
        GraphStore.publish("share", mParams);
        mActivity.startActivityForResult(intent, REQUEST_CODE);
        return call;
    }
}
