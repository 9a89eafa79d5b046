/*
 * Shows a title-less dialog that can't be cancelled, holding the stored blocked message. Its only
 * button dismisses it, sends the user back to GalreRel with the exit extra, and then opens Google
 * Play through AppUtils.
 */
package com.galrerel.geeveeapp.ui.blockingapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.Settings;

public class BlockApplicationDialog {
	
	/**
	 * Saved in showScreen for closeAllActivities, which runs later from the button.
	 */
	private Context context;
	
	public BlockApplicationDialog(){
		super();
	}

	public void showScreen(Context context) {
		if (context != null) {
			this.context = context;
			final Dialog dialog = new Dialog(context);

			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_block_account);
			// The back key and touches outside are both turned off, so the button is the only way
			// to close the dialog.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			Button btn = (Button) dialog.findViewById(R.id.pop_block_ok_btn);
			TextView text = (TextView) dialog.findViewById(R.id.pop_block_account_message);
            // The stored message is read as HTML, and LinkMovementMethod makes the links inside it
            // clickable.
            text.setText(Html.fromHtml(Settings.getAppPrefs().getBlockedMessage()));
            text.setMovementMethod(LinkMovementMethod.getInstance());
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					closeAllActivities();
					// Google Play is opened after the exit intent is sent, so its screen is
					// started last.
					AppUtils.openGlooglePlay();
				}
			});

			dialog.show();
		}
	}
	
	private void closeAllActivities(){
		// CLEAR_TOP removes the activities above an existing GalreRel instance, and GalreRel
		// receives the exit extra set to true.
		Intent intent = new Intent(context, GalreRel.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("exit", true);
		context.startActivity(intent);
	}
}
