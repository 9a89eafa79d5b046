// Stand-in for the Facebook SDK 3.x com.facebook.widget.WebDialog (no Facebook web dialogs here):
// the feed dialog as a plain dialog with a message box; Share publishes the message and the
// dialog's parameters as the signed-in user in the stand-in's GraphStore, Cancel publishes nothing.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.GraphStore;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public static class FeedDialogBuilder {

        private final Context mContext;
        private final Bundle mParams = new Bundle();

        /** For the active session, which must be open. */
        public FeedDialogBuilder(Context context) {
            Session session = Session.getActiveSession();
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            mContext = context;
        }

        /**
         * The parameters stay empty, since this builder has no setters for link, name or caption.
         * It also has no completion listener, so Share and Cancel report nothing, unlike the SDK's
         * OnCompleteListener.
         */
        public WebDialog build() {
            return new WebDialog(mContext, "feed", mParams);
        }
    }

    private WebDialog(Context context, final String action, final Bundle params) {
        super(context);
        setTitle("Facebook");
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final EditText message = new EditText(context);
        message.setHint("Say something about this...");
        content.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button share = new Button(context);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle post = new Bundle(params);
                post.putString("message", message.getText().toString());
                GraphStore.publish(action, post);
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(share);
        content.addView(buttons);
        setContentView(content);
    }
}
