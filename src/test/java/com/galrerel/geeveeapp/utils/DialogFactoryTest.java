/*
 * Checks two dialogs from DialogFactory on a bare Activity. For the friend-request dialog, it
 * counts which of the two listeners runs when the positive button is pressed. For the low-balance
 * dialog, it checks that the minutes passed in appear in its message.
 */
package com.galrerel.geeveeapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

	@Test(timeout = 60000)
	public void acceptingAFriendRequestRunsOnlyThePositiveListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One counter per listener: index 0 for the listener passed first, index 1 for the one
		// passed second. An array lets the anonymous classes change them.
		final int[] clicks = new int[2];
		DialogFactory.getInstance().showApproveFriendRequestDialog(activity, "Ana",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicks[0]++;
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicks[1]++;
					}
				});

		// The dialog is taken from ShadowDialog as the last one shown, not from the call's result.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so any posted click or dismiss work has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, clicks[0]);
		// The positive button runs the listener passed last and leaves the first one at zero.
		assertEquals(1, clicks[1]);
		assertFalse(dialog.isShowing());
	}

	@Test(timeout = 60000)
	public void lowBalanceDialogTellsTheMinutesLeft() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog dialog = DialogFactory.getInstance().getDialogLowBalanceInfo(activity, "37");

		TextView text = (TextView) dialog.findViewById(R.id.tv_message);
		// The expected text is the resource formatted with 37; the next check keeps the number
		// required even if the resource text changes.
		assertEquals(activity.getString(R.string.pop_info_low_balance_text, "37"), text.getText().toString());
		assertTrue(text.getText().toString().contains("37"));
	}
}
