/*
 * Places outgoing calls from the dial pad, either by dialing a speed-dial or access number through
 * the device dialer or by asking a REST service to set up a callback. callAuto first fetches
 * per-number rates and stores their sum in rateTotal, then callDirect picks the route based on
 * whether a default access number exists, on roaming and on country match, with dialogs that let
 * the user confirm or redirect. Before any call is placed, the stored balance is compared with
 * rateTotal to block the call or warn of low credit. A contact matched by searchContact is kept in
 * fields that saveCall later writes into the call log, and one shared progress dialog is swapped
 * in for each pending request and cancelled by its listener.
 */
package com.galrerel.geeveeapp.ui.dialpad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.model.AccessNumber;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.ui.more.MoreCommunicationSettingsActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DialPadActionCall {

    /**
     * Sum of the rates returned by the last successful rate request; the balance checks read it,
     * and saveCall stores it truncated. It starts at 0 and keeps its old value when a response
     * holds no usable rate.
     */
    private float rateTotal;
    /**
     * Context used for every dialog, database helper and startActivity call; it is set only
     * through the constructor or setContext.
     */
    private Context context;
    /**
     * User id found by the last searchContact run, or 0 when nothing matched; saveCall attaches
     * that contact to the log entry only when this is nonzero.
     */
    private long userIdForCall;
    /**
     * Display name of the matched contact; saveCall falls back to the dialed number when this is
     * empty. A match without a profile leaves the previous name in place.
     */
    private String textContactName;
    /**
     * Progress dialog of the request in flight; each new request replaces it, and each listener
     * cancels whatever it points to on success or error.
     */
    private Dialog progressDialog = null;

    public DialPadActionCall(Context _context) {
        this.setContext(_context);
    }


    //-- Public Methods
    public void callAuto(String number) {
        // Empty or null numbers are ignored; otherwise the rate for this one number is fetched
        // first, and its response goes on to callDirect in auto mode.
        if (!TextUtils.isEmpty(number)) {
            String[] string = {number};
            getRateFromService(string, true, false);
        }
    }

    /**
     * Chooses the dialing route once rates are known. With no default access number, manual mode
     * only shows an info dialog, while auto mode falls back to a callback to the account's own
     * number. With an access number, a same-country call while not roaming goes straight to the
     * auto or manual path; otherwise a roaming dialog asks the user first.
     */
    public void callDirect(final String number, final boolean auto) {
        final AccessNumberHelper accHelper = AccessNumberHelper.getHelper(getContext());
        // The access number is resolved from the default saved in dial pad prefs and is null when
        // no stored access number matches it.
        final AccessNumber mAccessNumberObject = accHelper.getAccessNumberByNumber(Settings.getDialpadPrefs().getDefaultAccessNumber());
        final Account account = AccountHelper.getHelper(getContext()).getAccount();
        if (mAccessNumberObject == null && auto == false) {
            DialogFactory.getInstance().showInformationDialog(getContext(), getContext().getString(R.string.dialpad_text_title_without_access_number), getContext().getString(R.string.dialpad_text_info_without_access_number));
        } else if (mAccessNumberObject == null && auto == true) {
            // The account ani is the number the callback rings; doCallCallBack requests rates for
            // both numbers before the balance is checked again.
            String number_at = account.getAni();
            doCallCallBack(DialPadUtils.deleteInvalidChars(number), number_at);
        } else if (!ConnectionDeviceUtils.getInstance().isRoaming() && account.getCountry().equalsIgnoreCase(mAccessNumberObject.getCountry())) {
            if (auto == true) {
                doCallAuto(number, mAccessNumberObject);
            } else {
                doCallManual(number, mAccessNumberObject);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme));
            // The negative button drops the call and opens communication settings; only the
            // positive button continues with the same dialing path the non-roaming branch would
            // take.
            builder.setMessage(getContext().getString(R.string.pop_info_roaming_on_text)).setNegativeButton(getContext().getString(R.string.pop_info_roaming_on_btn_1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(getContext(), MoreCommunicationSettingsActivity.class);
                    getContext().startActivity(intent);
                }
            });
            builder.setPositiveButton(getContext().getString(R.string.pop_info_roaming_on_btn_2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (auto == true) {
                        doCallAuto(number, mAccessNumberObject);
                    } else {
                        doCallManual(number, mAccessNumberObject);
                    }
                }
            });
            builder.show();
        }
    }

    //-- Private Services Methods
    private void doCallAuto(String number, AccessNumber accessNumberObject) {
        // Resolves the contact first so that saveCall can label the log entry when the call is
        // placed later.
        this.searchContact(number);
        // Without a connection, the speed-dial lookup is skipped and the access number is dialed
        // with the destination appended.
        if (ConnectionDeviceUtils.getInstance().isConnected()) {

            TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(getContext(), null);
            final String number_local = number;
            RestConsumerListener _listener = new RestConsumerListener() {

                @Override
                public void responseSuccess(Object o) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // A nonempty string is dialed directly as a speed-dial number; an empty or
                    // non-string result switches to a callback to the account ani, and so does any
                    // error.
                    if (o instanceof String && ((String) o).length() > 0) {
                        String speedNumber = (String) o;
                        Uri uri = Uri.parse("tel:".concat(speedNumber));
                        DialPadActionCall.this.startActivityForCall(uri, number_local, null, CallTable.CallType.DIRECT_CALL);
                    } else {
                        final Account account = AccountHelper.getHelper(getContext()).getAccount();
                        String number_at = account.getAni();
                        DialPadActionCall.this.startActivityForCall(null, number_local, number_at, CallTable.CallType.CALLBACK);
                    }
                }

                @Override
                public void responseError(RestUtils.RestError e) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    final Account account = AccountHelper.getHelper(getContext()).getAccount();
                    String number_at = account.getAni();
                    DialPadActionCall.this.startActivityForCall(null, number_local, number_at, CallTable.CallType.CALLBACK);
                }
            };

            // The dialog is shown before the request so the listener can cancel it; the
            // destination is stripped of invalid characters and sent with the access number's
            // country and number.
            progressDialog = DialogFactory.getInstance().showProgressDialog(getContext(), getContext().getString(R.string.loading));
            service.getSpeedDialNumber(_listener, DialPadUtils.deleteInvalidChars(number), accessNumberObject.getCountry(), accessNumberObject.getAccess_number());

        } else {
            makeCallWithAccessNumber(number, accessNumberObject);
        }
    }

    /**
     * Builds a dial string of the access number, a comma and the destination, so the dialer pauses
     * after the access number before sending the destination; access "A" and destination "D" give
     * tel:A,D. Returns true only when the access number is non-null, and otherwise dials nothing.
     * The unstripped number is passed on for logging.
     */
    private boolean makeCallWithAccessNumber(String number, AccessNumber accessNumberObject) {
        boolean callToAccessNumberDirect = false;
        final String dest_number = DialPadUtils.deleteInvalidChars(number);
        final String accessNumber = accessNumberObject.getAccess_number();
        if (accessNumber != null) {
            Uri uri = Uri.parse("tel:".concat(DialPadUtils.deleteInvalidChars(accessNumber)).concat(",").concat(dest_number));
            startActivityForCall(uri, number, null, CallTable.CallType.DIRECT_CALL);
            callToAccessNumberDirect = true;
        }
        return callToAccessNumberDirect;
    }

    /**
     * A direct call may first show an info dialog while the prefs flag is set; its negative button
     * clears the flag so later direct calls skip the dialog, and both buttons go on to makeCall.
     * Callback requests never see this dialog.
     */
    private void startActivityForCall(final Uri uri, final String number, final String numberAt, final int callType) {
        final boolean showDialogInfo = Settings.getDialpadPrefs().getShowdialogInfoFirstDirectCall();
        if (callType == CallTable.CallType.DIRECT_CALL && showDialogInfo) {
            DialogInterface.OnClickListener onClickNegativeButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Settings.getDialpadPrefs().setShowdialogInfoFirstDirectCall(false);
                    DialPadActionCall.this.makeCall(uri, number, numberAt, callType);
                }
            };
            DialogInterface.OnClickListener onClickPositiveButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    DialPadActionCall.this.makeCall(uri, number, numberAt, callType);
                }
            };
            DialogFactory.getInstance().showFirstDirectCallDialog(getContext(), onClickNegativeButton, onClickPositiveButton);
        } else {
            DialPadActionCall.this.makeCall(uri, number, numberAt, callType);
        }
    }

    /**
     * Gates the call on the balance: below rateTotal, nothing is placed and a no-balance dialog
     * shows; below fifteen times rateTotal, a low-balance dialog shows the estimate. Type 2
     * launches the dialer with uri and logs a call of type 2, type 3 starts the callback flow, and
     * any other type places nothing.
     */
    private void makeCall(final Uri uri, final String number, final String numberAt, final int callType) {
        // No balance is tested first, since any balance below rateTotal is also below fifteen
        // times it and would otherwise get the low-balance dialog instead.
        if (controlNoBalance()) {
            DialogFactory.getInstance().getDialogNoBalanceInfo(getContext()).show();
        } else if (controlLowBalance()) {
            String minutes = getMinXBalance();
            final Dialog dialog = DialogFactory.getInstance().getDialogLowBalanceInfo(getContext(), minutes);

            // Both buttons are looked up by view id in the dialog layout, and the close button
            // proceeds exactly like confirm rather than cancelling.
            Button btnok = (Button) dialog.findViewById(R.id.pop_info_low_balance_btn_3);
            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callType == 2) {
                        doActionCall(uri);
                        // The log entry is written right after the dialer starts, using rateTotal
                        // and the contact fields left by searchContact.
                        saveCall(number, 2);
                    } else if (callType == 3) {
                        doCallCallBack(number, numberAt);
                    }
                    dialog.dismiss();
                }
            });

            ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.pop_info_keypad_btn_close);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callType == 2) {
                        doActionCall(uri);
                        saveCall(number, 2);
                    } else if (callType == 3) {
                        doCallCallBack(number, numberAt);
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            if (callType == 2) {
                doActionCall(uri);
                saveCall(number, 2);
            } else if (callType == 3) {
                doCallCallBack(number, numberAt);
            }
        }
    }

    /**
     * Hands the tel URI to the intent built by AppUtils, then increments the tracking counter
     * keyed to today's date.
     */
    private void doActionCall(final Uri uri) {
        getContext().startActivity(AppUtils.getDefaultDialerComponent(uri));
        TrackingInfoHelper.getHelper(getContext()).updateTrackingInfo("celular_direct_per_day", TimeUtils.getDateForTrackingInfo(), true, 0);
    }

    /**
     * Same flow as doCallAuto, except that a missing speed-dial number or a failed lookup falls
     * back to dialing through the access number instead of a callback.
     */
    private void doCallManual(String number, AccessNumber accessNumberObject) {
        this.searchContact(number);
        if (ConnectionDeviceUtils.getInstance().isConnected()) {

            // This request is built with the application context rather than the instance context.
            TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(GalreRelApplication.appContext, null);
            final String number_local = number;
            final AccessNumber accessNumberLocal = accessNumberObject;
            RestConsumerListener _listener = new RestConsumerListener() {

                @Override
                public void responseSuccess(Object o) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    if (o instanceof String && ((String) o).length() > 0) {
                        String speedNumber = (String) o;
                        Uri uri = Uri.parse("tel:".concat(speedNumber));
                        DialPadActionCall.this.startActivityForCall(uri, number_local, null, CallTable.CallType.DIRECT_CALL);
                    } else {
                        makeCallWithAccessNumber(number_local, accessNumberLocal);
                    }
                }

                @Override
                public void responseError(RestUtils.RestError e) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    makeCallWithAccessNumber(number_local, accessNumberLocal);
                }
            };

            progressDialog = DialogFactory.getInstance().showProgressDialog(getContext(), getContext().getString(R.string.loading));
            service.getSpeedDialNumber(_listener, DialPadUtils.deleteInvalidChars(number), accessNumberObject.getCountry(), accessNumberObject.getAccess_number());

        } else {
            makeCallWithAccessNumber(number, accessNumberObject);
        }
    }

    //-- Private Methods
    private boolean controlLowBalance() {
        // Low balance means less than fifteen times rateTotal; for rateTotal 0.10 and balance
        // 1.20, 1.20 < 1.50, so this returns true.
        boolean status = false;
        float balance = Settings.getDialpadPrefs().getBalance();
        if (balance < (rateTotal * 15)) {
            status = true;
        }
        return status;
    }

    private String getMinXBalance() {
        float balance = Settings.getDialpadPrefs().getBalance();
        // The estimate passed to the low-balance dialog as minutes is the balance divided by
        // rateTotal, rounded to the nearest whole number; balance 1.20 at rate 0.10 gives "12".
        float total = balance / rateTotal;
        return String.valueOf(Math.round(total));
    }

    private boolean controlNoBalance() {
        boolean status = false;
        float balance = Settings.getDialpadPrefs().getBalance();
        // True when the balance cannot cover even one rateTotal, as with balance 0.05 against rate
        // 0.10; while rateTotal is still 0, only a negative balance counts.
        if (balance < rateTotal) {
            status = true;
        }
        return status;
    }

    private void saveCall(final String number, final int type) {
        // Writes a finished outgoing call record. The int cast truncates the rate, so 0.75 is
        // stored as 0 and 2.9 as 2.
        Call mCallObject = new Call();
        mCallObject.setType(type);

        // The label comes from the last searchContact run; paths that never call it, such as the
        // callback started directly from callDirect, keep whatever name an earlier search left.
        if (!TextUtils.isEmpty(textContactName)) {
            mCallObject.setDisplayText(textContactName);
        } else {
            mCallObject.setDisplayText(number);
        }

        mCallObject.setDate(System.currentTimeMillis());
        mCallObject.setPhone(number);
        mCallObject.setRate((int) rateTotal);

        if (userIdForCall != 0) {
            // The contact is fetched by user id and stored as a single-item list.
            final Contact contact = ContactsHelper.getHelper(getContext()).getContactByIdorUserId(userIdForCall);
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            contacts.add(contact);
            mCallObject.setContacts(contacts);
        }
        mCallObject.setCall_direction(CallTable.CallDirection.OUTGOING);
        mCallObject.setStatus(CallTable.CallStatus.FINISHED);
        CallHelper.getHelper(getContext()).insertCall(mCallObject);
    }

    private void searchContact(String number) {
        // Empty numbers leave both contact fields unchanged.
        if (!TextUtils.isEmpty(number)) {
            long userid = 0;
            // Strips parentheses, spaces, dashes and plus signs, so "+1 (555) 123-4567" becomes
            // "15551234567".
            String numberformated = number.replaceAll("[() -]", "").replaceAll("[+]", "");

            // Compare only the last 10 digits of the number
            if (numberformated != null && numberformated.length() >= 10) {
                // For "15551234567" this keeps "5551234567", dropping the leading digit.
                numberformated = numberformated.substring(numberformated.length() - 10);
            }

            String[] proyection = {"user_id"};
            // Runs a substring match on the contacts ani column; sqlEscapeString quotes the
            // pattern, and only the first matching row's user_id is read.
            Cursor cursor = ContactsHelper.getHelper(getContext()).query("contacts", proyection, "ani LIKE " + DatabaseUtils.sqlEscapeString("%" + numberformated + "%"), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                userid = cursor.getLong(cursor.getColumnIndex("user_id"));
            } else {
                // Fallback scan over every stored phone: each number is stripped of parentheses,
                // spaces and dashes but keeps any plus sign, and it matches when either string
                // contains the other. The first match wins.
                String[] sel = {"number", "user_id"};
                Cursor c = PhonesHelper.getHelper(getContext()).query(sel, null, null, null);

                if (c.moveToFirst()) {
                    do {
                        String n = c.getString(c.getColumnIndex("number")).replaceAll("[() -]", "");
                        if (numberformated.contains(n) || n.contains(numberformated)) {
                            userid = c.getLong(c.getColumnIndex("user_id"));
                            break;
                        }
                    } while (c.moveToNext());
                    c.close();
                }
            }
            if (cursor != null) cursor.close();

            // A match sets the id and, when a profile exists, its display name; no match clears
            // both fields so earlier values do not carry into saveCall.
            if (userid != 0) {
                userIdForCall = userid;
                ContactProfile p = ContactsProfileHelper.getHelper(getContext()).getProfile(String.valueOf(userid));
                if (p != null) {
                    textContactName = p.getDisplayName();
                }
            } else {
                textContactName = "";
                userIdForCall = 0;
            }
        }
    }

    //--Callback methods
    private void doCallCallBack(final String number, final String numberAt) {
        // Requests rates for both the destination and the number to be rung, with the callback
        // flag set, so the response continues in controlCallCallBack with rateTotal holding their
        // sum.
        String[] string = {number, numberAt};
        getRateFromService(string, true, true);
    }

    private void controlCallCallBack(final String number, final String numberAt) {
        // Uses the same balance gating as makeCall: no balance blocks the callback, while low
        // balance warns but both dialog buttons still request it.
        if (controlNoBalance()) {
            DialogFactory.getInstance().getDialogNoBalanceInfo(getContext()).show();
        } else if (controlLowBalance()) {
            final String minutes = getMinXBalance();
            final Dialog dialog = DialogFactory.getInstance().getDialogLowBalanceInfo(getContext(), minutes);

            Button btnok = (Button) dialog.findViewById(R.id.pop_info_low_balance_btn_3);
            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPadActionCall.this.callBackService(number, numberAt);
                    dialog.dismiss();
                }
            });

            ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.pop_info_keypad_btn_close);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPadActionCall.this.callBackService(number, numberAt);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            callBackService(number, numberAt);
        }
    }

    private void callBackService(final String number_to, final String number_at) {
        // Asks the service to connect number_at with number_to, both stripped of invalid
        // characters.
        TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(GalreRelApplication.appContext, null);
        RestConsumerListener _listener = new RestConsumerListener() {
            @Override
            public void responseSuccess(Object o) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // Only a String response counts as success: it shows the confirmation, logs the
                // call and stores both numbers as the selected pair in prefs. Any other response
                // object only closes the progress dialog.
                if (o instanceof String) {
                    DialogFactory.getInstance().showInformationDialog(getContext(), getContext().getString(R.string.tab_call_back), getContext().getString(R.string.dialpad_text_info_callback_success));
                    DialPadActionCall.this.saveCall(number_to, CallTable.CallType.CALLBACK);
                    Settings.getDialpadPrefs().setNumberCallAtSelected(number_at);
                    Settings.getDialpadPrefs().setNumberCallToSelected(number_to);
                }
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                DialogFactory.getInstance().showInformationDialog(getContext(), getContext().getString(R.string.tab_call_back), getContext().getString(R.string.dialpad_text_info_callback_error));
            }
        };
        Logger.d(DialPadActionCall.class.getSimpleName(), "number_at:".concat(number_at).concat("-number_to:").concat(number_to));
        service.getCallBack(_listener, DialPadUtils.deleteInvalidChars(number_at), DialPadUtils.deleteInvalidChars(number_to));
        // Unlike the other requests, this one shows its progress dialog after the request has been
        // issued.
        progressDialog = DialogFactory.getInstance().showProgressDialog(getContext(), getContext().getString(R.string.loading));
    }

    /*-- Rate */
    private void getRateFromService(final String[] numbers, final boolean auto, final boolean isCallBack) {
        TelephonyServicesRestConsumer rest = new TelephonyServicesRestConsumer(getContext(), null);
        // Null or empty arrays do nothing. Only arrays of length 1 or 2 send a request, with each
        // number stripped of invalid characters first, and the response handler still receives the
        // unstripped originals.
        if (numbers != null && numbers.length != 0) {
            RestConsumerListener _listener = new RestConsumerListener() {
                @Override
                public void responseSuccess(Object object) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // Only an ArrayList response is processed; items that are not a Rate or have
                    // an empty region rate are skipped. Float.parseFloat throws on a non-numeric
                    // rate.
                    if (object instanceof ArrayList<?>) {
                        float rateCallTo = 0.0f;
                        float rateCallAt = 0.0f;
                        for (int i = 0; i < ((List<?>) object).size(); i++) {
                            Object item = ((List<?>) object).get(i);
                            if (item instanceof Rate) {
                                final Rate rate = (Rate) item;
                                final String result = rate.getRegion_rate();
                                if (!TextUtils.isEmpty(result)) {
                                    // When a non-null second number is present, the rate whose ani
                                    // equals the stripped first number becomes rateCallTo, the one
                                    // matching the second becomes rateCallAt, and rateTotal is
                                    // their running sum; rates 0.05 and 0.02 give a rateTotal of
                                    // 0.07.
                                    if (numbers.length > 1 && numbers[1] != null) {
                                        if (String.valueOf(rate.getAni()).equals(DialPadUtils.deleteInvalidChars(numbers[0]))) {
                                            rateCallTo = Float.parseFloat(result);
                                            Logger.d(DialPadActivity.class.getSimpleName(), "rateCallTo:" + rateCallTo);
                                        } else if (String.valueOf(rate.getAni()).equals(DialPadUtils.deleteInvalidChars(numbers[1]))) {
                                            rateCallAt = Float.parseFloat(result);
                                            Logger.d(DialPadActivity.class.getSimpleName(), "rateCallAt:" + rateCallAt);
                                        }
                                        float value = rateCallAt + rateCallTo;
                                        String.valueOf(value);
                                        rateTotal = value;
                                    } else {
                                        // With a single number, each usable item overwrites
                                        // rateTotal, so the last one wins.
                                        rateTotal = Float.parseFloat(result);
                                    }
                                }
                            }
                        }
                        // Dispatch happens even when no usable rate arrived, in which case
                        // rateTotal keeps its previous value. Callback requests go to balance
                        // gating; otherwise callDirect picks the dialing route using the original
                        // number.
                        if (isCallBack) {
                            controlCallCallBack(numbers[0], numbers[1]);
                        } else {
                            callDirect(numbers[0], auto);
                        }
                    }
                }

                @Override
                public void responseError(RestUtils.RestError e) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // A failed rate request ends the flow with a connection error dialog, and no
                    // call or callback is attempted.
                    DialogFactory.getInstance().showInternetErrorInformationDialog(getContext());
                }
            };

            progressDialog = DialogFactory.getInstance().showProgressDialog(getContext(), getContext().getString(R.string.loading));
            if (numbers.length == 1) {
                String number = numbers[0];
                number = DialPadUtils.deleteInvalidChars(number);
                String[] numberss = {number};
                rest.getRateNumbers(_listener, numberss);
            }

            if (numbers.length == 2) {
                String number = numbers[0];
                number = DialPadUtils.deleteInvalidChars(number);

                String numberat = numbers[1];
                numberat = DialPadUtils.deleteInvalidChars(numberat);

                String[] numberss = {number, numberat};
                rest.getRateNumbers(_listener, numberss);
            }
        }
    }

    //-- Getters & Setters
    public Context getContext() {
        return context;
    }

    /**
     * Replaces the context used by all later dialogs, lookups and listeners, including listeners
     * whose responses are still pending.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
