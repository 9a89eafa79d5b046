/*
 * Creates and shows the app's dialogs through one shared instance. Plain information and yes/no
 * dialogs are built on AlertDialog.Builder via getCustomCuestionDialog, while layout-based dialogs
 * come from createDialog, which only wires a close button. The recharge path runs in order:
 * getInAppProducts loads products behind a progress dialog, showInAppProducts lists them, and
 * purchase launches the billing flow. A successful purchase is queued by queueReceipt in the app
 * preferences before the pending-billing task starts. The recharge callbacks check that the
 * Activity is not finishing before they show anything.
 */
package com.galrerel.geeveeapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.PaymentsRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.model.InAppProduct;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.ui.recharge.RechargeAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Builds the app's dialogs. The show* methods show the dialog themselves; the get* methods return
 * it unshown so the caller can wire its views first.
 */
public class DialogFactory {

	private static final String TAG = DialogFactory.class.getSimpleName();

	/**
	 * getInstance creates it lazily on the first call and keeps it from then on; the factory holds
	 * no other state.
	 */
	private static DialogFactory instance;

	public static DialogFactory getInstance() {
		if (instance == null)
			instance = new DialogFactory();

		return instance;
	}

	private DialogFactory() {

	}

	/*-- Generic dialogs */

	public Dialog showProgressDialog(Context context, String message) {
		// Indeterminate, and touches outside do not cancel it, so the caller must dismiss it, as
		// getInAppProducts does on both REST outcomes.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * The OK button sits on BUTTON_NEGATIVE, so a caller that sets its own negative button
	 * replaces it.
	 */
	public AlertDialog getInformationDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		// The button is set on the already created dialog rather than on the builder, which works
		// because the dialog has not been shown yet.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public void showInformationDialog(Context context, String title, String message) {
		getInformationDialog(context, title, message).show();
	}

	public void showInformationDialog(Context context, int title, int message) {
		// Both string resources are resolved with the given context before delegating.
		showInformationDialog(context, context.getString(title), context.getString(message));
	}

	/**
	 * Title and message only; the caller adds the buttons.
	 */
	public AlertDialog.Builder getCustomCuestionDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	public void showXmppConnectionErrorDialog(Context context) {
		showInformationDialog(context, R.string.app_name, R.string.pop_xmpp_connection_error_text);
	}

	public void showInternetErrorInformationDialog(Context context) {
		showInformationDialog(context, R.string.app_name, R.string.internet_error_message);
	}

	public void invitationLimitDialog(Context context) {
		showInformationDialog(context, R.string.pop_invitation_limit_title, R.string.pop_invitation_limit_text);
	}

	/*-- Friend requests: the name is the title; each button runs the caller's listener */

	private void showQuestionDialog(Context context, String title, int message,
			int negativeText, DialogInterface.OnClickListener negative,
			int positiveText, DialogInterface.OnClickListener positive) {
		// The name passed in becomes the title; the message is a string resource resolved here.
		AlertDialog.Builder builder = getCustomCuestionDialog(context, title, context.getString(message));
		builder.setNegativeButton(negativeText, negative);
		builder.setPositiveButton(positiveText, positive);
		builder.show();
	}

	public void showInviteFriendRequestDialog(Context context, String name,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		showQuestionDialog(context, name, R.string.pop_invite_friend_request_text,
				R.string.cancel, negative, R.string.invite, positive);
	}

	public void showApproveFriendRequestDialog(Context context, String name,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		showQuestionDialog(context, name, R.string.pop_approve_friend_request_text,
				R.string.pop_approve_friend_request_btn_decline, negative,
				R.string.pop_approve_friend_request_btn_accept, positive);
	}

	public void showRejectFriendRequestDialog(Context context, String name,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		// The positive listener runs the rejection, and its label is the same decline text that
		// the approve dialog puts on its negative button.
		showQuestionDialog(context, name, R.string.pop_reject_friend_request_text,
				R.string.cancel, negative, R.string.pop_approve_friend_request_btn_decline, positive);
	}

	public void showResendFriendRequestDialog(Context context, String name,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		showQuestionDialog(context, name, R.string.pop_resend_friend_request_text,
				R.string.cancel, negative, R.string.pop_resend_friend_request_btn, positive);
	}

	public void showCancelInviteFriendDialog(Context context, String name,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		showQuestionDialog(context, name, R.string.pop_cancel_invite_friend_text,
				R.string.generic_text_nevermind, negative, R.string.pop_cancel_invite_friend_btn, positive);
	}

	/**
	 * A null listener leaves its way of inviting out of the dialog.
	 */
	public void showInviteFriendSmsORMailDialog(Context context, String message,
			DialogInterface.OnClickListener bySms, DialogInterface.OnClickListener byMail) {
		// SMS goes on the positive button and mail on the neutral one; Cancel is always added and
		// only dismisses.
		AlertDialog.Builder builder = getCustomCuestionDialog(context, context.getString(R.string.invite), message);
		if (bySms != null)
			builder.setPositiveButton(R.string.pop_invite_by_sms, bySms);
		if (byMail != null)
			builder.setNeutralButton(R.string.email, byMail);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public Dialog getInviteFriendsSmsOrMailDialog(Context context) {
		// Only dialog_close is wired here; any other view in the layout is left to the caller.
		return createDialog(context, R.layout.pop_invite_friends_sms_or_mail, R.id.dialog_close);
	}

	/*-- Application */

	public void showUpdateApplicationDialog(final Context context) {
		AlertDialog.Builder builder = getCustomCuestionDialog(context,
				context.getString(R.string.pop_update_application_title),
				context.getString(R.string.pop_update_application_text));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.pop_update_application_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openStorePage(context);
			}
		});
		builder.show();
	}

	/**
	 * Opens the store listing of this app's own package. It first tries the store app's market
	 * scheme and, when no activity handles that intent, opens the store's web page instead.
	 */
	private void openStorePage(Context context) {
		final String appPackageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			// This second start is not inside the try, so an ActivityNotFoundException from it
			// reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public Dialog getSetupGalreRelIdLegacy(Context context) {
		return createDialog(context, R.layout.pop_galrerel_id_legacy, R.id.dialog_close);
	}

	/*-- Dial pad and calls */

	public void showFirstDirectCallDialog(Context context,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		AlertDialog.Builder builder = getCustomCuestionDialog(context,
				context.getString(R.string.pop_info_first_direct_call_title),
				context.getString(R.string.pop_info_first_direct_call_text));
		// Both listeners come from the caller; the negative one carries the don't-show-again
		// label.
		builder.setNegativeButton(R.string.pop_info_first_direct_call_btn_dont_show, negative);
		builder.setPositiveButton(R.string.ok, positive);
		builder.show();
	}

	public Dialog getDialogNoBalanceInfo(Context context) {
		return getKeypadInfoDialog(context, context.getString(R.string.pop_info_no_balance_title),
				context.getString(R.string.pop_info_no_balance_text));
	}

	/**
	 * Its close button only dismisses until the caller sets its own listener.
	 */
	public Dialog getDialogLowBalanceInfo(Context context, String minutes) {
		// The layout's tv_message gets the low-balance text with minutes formatted into it, for
		// example "15".
		Dialog dialog = createDialog(context, R.layout.pop_info_low_balance, R.id.pop_info_keypad_btn_close);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(
				context.getString(R.string.pop_info_low_balance_text, minutes));
		return dialog;
	}

	public Dialog getDialogDialPadInfo(Context context) {
		return getKeypadInfoDialog(context, context.getString(R.string.pop_info_keypad_auto_title),
				context.getString(R.string.pop_info_keypad_auto_text));
	}

	public Dialog getDialogDirectCallInfo(Context context) {
		return getKeypadInfoDialog(context, context.getString(R.string.pop_info_keypad_direct_calls_title),
				context.getString(R.string.pop_info_keypad_direct_calls_text));
	}

	public Dialog getDialogCallBackInfo(Context context) {
		return getKeypadInfoDialog(context, context.getString(R.string.tab_call_back),
				context.getString(R.string.pop_info_keypad_call_back_text));
	}

	private Dialog getKeypadInfoDialog(Context context, String title, String message) {
		// All keypad info dialogs share pop_info_keypad and differ only in tv_header and
		// tv_message; createDialog wires the close button.
		Dialog dialog = createDialog(context, R.layout.pop_info_keypad, R.id.pop_info_keypad_btn_close);
		((TextView) dialog.findViewById(R.id.tv_header)).setText(title);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
		return dialog;
	}

	/**
	 * Buttons pop_info_rate_call_btn_1 to _4 are left to the caller.
	 */
	public Dialog getDialogRateCallInfo(Context context) {
		return createDialog(context, R.layout.pop_info_rate_call, R.id.pop_info_keypad_btn_close);
	}

	/*-- Surfacing strategy: the caller wires the action button */

	public Dialog getDialogSurfacingTellMyFriends(Context context) {
		return createDialog(context, R.layout.pop_surfacing_strategy_tell_my_friends, R.id.dialog_close);
	}

	public Dialog getDialogSurfacingMoreFunWithFriends(Context context) {
		return createDialog(context, R.layout.pop_surfacing_strategy_galrerel_is_more_fun_with_friends, R.id.dialog_close);
	}

	public Dialog getDialogSurfacingCompleteProfile(Context context) {
		return createDialog(context, R.layout.pop_surfacing_strategy_galrerel_let_your_friends_find_your_complete_profile, R.id.dialog_close);
	}

	public Dialog getDialogSurfacingPrivacy(Context context) {
		return createDialog(context, R.layout.pop_surfacing_strategy_a_little_privacy_please, R.id.dialog_close);
	}

	public Dialog getDialogSurfacingRateApp(Context context) {
		return createDialog(context, R.layout.pop_surfacing_strategy_like_galrerel, R.id.dialog_close);
	}

	/*-- Contact profiles */

	public Dialog getDialogContactProfileMore(Context context) {
		return createDialog(context, R.layout.pop_contact_profile_more, R.id.pop_contact_profile_more_btn_close);
	}

	public Dialog getDialogContactProfileGalreRelFriendMore(Context context) {
		return createDialog(context, R.layout.pop_contact_profile_galrerel_friend_more, R.id.pop_contact_profile_more_btn_close);
	}

	/**
	 * Asks first; on OK the messages of the conversation are deleted and the chat row is kept with
	 * its last message and unread count reset.
	 */
	public AlertDialog getDialogForClearConversation(final Context context, final String user) {
		AlertDialog.Builder builder = getCustomCuestionDialog(context,
				context.getString(R.string.chat_details_clear_chat_history),
				context.getString(R.string.chat_details_delete_chat_room_explanation));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The messages are deleted first, matched on the xmpp_user column with the user
				// passed in; the chat row itself is kept.
				context.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xmpp_user=?", new String[] { user });

				// Zeroing last_message_id and messages_unread clears what the chat row still
				// showed of the deleted messages.
				ContentValues cv = new ContentValues();
				cv.put("last_message_id", 0);
				cv.put("messages_unread", 0);
				context.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[] { user });
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// builder.show() creates and shows the dialog at once, so unlike the other get methods
		// this one returns a dialog that is already on screen.
		return builder.show();
	}

	/*-- Recharge */

	/**
	 * Loads the products offered for in-app purchase and lists them.
	 */
	public static void getInAppProducts(final Activity activity) {
		// The progress dialog is shown before the request starts, and both listener callbacks
		// dismiss it.
		final Dialog progress = getInstance().showProgressDialog(activity, activity.getString(R.string.progress_loading));
		RestConsumerListener listener = new RestConsumerListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void responseSuccess(Object o) {
				progress.dismiss();
				// A result can arrive after the Activity has begun finishing, and then no dialog
				// is shown. The cast to ArrayList<InAppProduct> is unchecked, so only the
				// ArrayList type is verified at run time.
				if (!activity.isFinishing())
					getInstance().showInAppProducts(activity, (ArrayList<InAppProduct>) o);
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				progress.dismiss();
				// The error's display message is shown under the recharge title.
				if (!activity.isFinishing())
					getInstance().showInformationDialog(activity, activity.getString(R.string.pop_recharge_title), e.getDisplayMessage());
			}
		};
		new PaymentsRestConsumer(activity, null).getProductsInApp(listener);
	}

	private void showInAppProducts(final Activity activity, ArrayList<InAppProduct> products) {
		final RechargeAdapter adapter = new RechargeAdapter(activity);
		// The adapter holds the products in the order received, so the row index passed to the
		// click listener maps back to the same product.
		adapter.addAll(products);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.pop_recharge_title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismissed before the purchase flow starts; adapter.getItem(which) turns the
				// tapped row into its InAppProduct.
				purchase(activity, adapter.getItem(which));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * A paid purchase leaves its receipt queued for AsyncPendingDataBilling, which has the backend
	 * validate it and then refreshes the balance.
	 */
	private void purchase(final Activity activity, InAppProduct product) {
		// Only the product id goes to the billing flow; the listener gets the response code and,
		// on success, the purchase data and its signature.
		InAppBilling.launchPurchaseFlow(activity, product.getProduct_id(), null, new InAppBilling.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(int responseCode, String purchaseData, String dataSignature) {
				if (responseCode == InAppBilling.BILLING_RESPONSE_RESULT_OK) {
					// The receipt is written to the preferences first, so the task queued next
					// already finds it.
					queueReceipt(purchaseData, dataSignature);
					SerialExecutor.getInstance().execute(new AsyncPendingDataBilling(activity.getApplicationContext()));
				} else {
					// Every response code other than OK is logged and reported with the
					// not-completed message.
					Logger.d(TAG, "Purchase not completed, response " + responseCode);
					if (!activity.isFinishing())
						showInformationDialog(activity, activity.getString(R.string.pop_recharge_title),
								activity.getString(R.string.pop_recharge_purchase_not_completed));
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void queueReceipt(String data, String signature) {
		try {
			// Pending receipts live in one preference as a serialized ArrayList of JSON strings;
			// null means nothing is queued yet.
			String pending = Settings.getAppPrefs().getBillingPendingToSend();
			ArrayList<String> list = new ArrayList<String>();
			if (pending != null)
				list = (ArrayList<String>) ObjectSerializer.deserialize(pending);

			// Each receipt becomes a JSON object with "data" and "signature". It is appended to
			// the stored list, so earlier unsent receipts are kept.
			JSONObject receipt = new JSONObject();
			receipt.put("data", data);
			receipt.put("signature", signature);
			list.add(receipt.toString());
			Settings.getAppPrefs().setBillingPendingToSend(ObjectSerializer.serialize(list));
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	/*-- Helpers */

	/**
	 * A title-less dialog on the given layout; the view closeId, when the layout has it, dismisses
	 * it.
	 */
	private Dialog createDialog(Context context, int layout, int closeId) {
		final Dialog dialog = new Dialog(context);
		// FEATURE_NO_TITLE has to be requested before setContentView; Android rejects window
		// features requested after the content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		View close = dialog.findViewById(closeId);
		// A layout without closeId makes findViewById return null, and then no close listener is
		// set.
		if (close != null) {
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		return dialog;
	}
}
