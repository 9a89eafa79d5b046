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
import com.galrerel.geeveeapp.utils.Settings;

/**
 * Non-cancellable dialog showing the stored blocked message. Its only way out is the button, which
 * returns to GalreRel with the "exit" extra.
 */
public class BlockAccountDialog {
	
	private Context context;
	
	public BlockAccountDialog(){
		super();
	}

	public void showScreen(Context context) {
		if (context != null) {
			this.context = context;
			final Dialog dialog = new Dialog(context);

			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_block_account);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			Button btn = (Button) dialog.findViewById(R.id.pop_block_ok_btn);
			TextView text = (TextView) dialog.findViewById(R.id.pop_block_account_message);
            // The message is parsed as HTML, and the movement method makes links in it clickable.
            text.setText(Html.fromHtml(Settings.getAppPrefs().getBlockedMessage()));
            text.setMovementMethod(LinkMovementMethod.getInstance());
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					closeAllActivities();
				}
			});

			dialog.show();
		}
	}
	
	/**
	 * CLEAR_TOP removes the activities above an existing GalreRel instance, and the "exit" flag is
	 * passed along to it.
	 */
	private void closeAllActivities(){
		Intent intent = new Intent(context, GalreRel.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("exit", true);
		context.startActivity(intent);
	}
}
