/*
 * Shows a dialog that can't be cancelled, whose only button wipes the local account and sends the
 * app back to its launcher activity. The wipe clears the chat, contact, account, call, email,
 * phone and weather tables through their helpers, logging what each returns. It then drops the
 * XMPP connection, blanks the GCM registration id, erases all settings, starts a background
 * account sync and restarts the launcher activity. The dialog is only dismissed after that whole
 * sequence has been started.
 */
package com.galrerel.geeveeapp.ui.blockingapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.EmailsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;

public class ChangeDevice {

    public ChangeDevice() {
        super();
    }

    /**
     * A null context shows nothing.
     */
    public void showScreen(Context context) {
        if (context != null) {
            final Dialog dialog = new Dialog(context);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pop_changed_device);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Button btn = (Button) dialog.findViewById(R.id.pop_change_device_btn);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // deleteAccount runs on the UI thread and starts the new activity before
                    // dismiss is called.
                    deleteAccount(context);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    private void deleteAccount(Context context) {
        String tag = "DELETE";
        // Each helper gets null for both arguments, and the count it returns is logged under the
        // DELETE tag; no step depends on an earlier count.
        int i = ChatsHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Chats " + i);
        i = ChatContactsHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "ChatContacts " + i);
        i = ChatMessagesHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "ChatMessages " + i);
        i = ContactsHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Contacts " + i);
        i = ContactsProfileHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "ContactsProfile " + i);
        i = AccountHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Account " + i);
        i = CallHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Call " + i);
        // CallHelper holds a second table, the call contacts, which is cleared by a separate call.
        i = CallHelper.getHelper(context).deleteCallContactsTable(null, null);
        Logger.i(tag, "CallContacts " + i);
        i = EmailsHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Emails " + i);
        i = PhonesHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Phones " + i);
        i = WeatherHelper.getHelper(context).delete(null, null);
        Logger.i(tag, "Weather " + i);
        ((GalreRelApplication) context.getApplicationContext()).forceXmppDisconnection();

        // The XMPP disconnect, this GCM call and the launch intent all go through the application
        // context rather than the dialog's context.
        GcmManager.getInstance(context.getApplicationContext())
                .setRegistrationId(context.getApplicationContext(), "");

        // Settings are erased after the tables and the connection are torn down, and before the
        // sync task starts.
        Settings.deleteAll();
        SyncAccountTask ts = new SyncAccountTask();
        // execute returns at once, so the sync runs on a worker thread while the launcher activity
        // is being started, and the two run in no fixed order.
        ts.execute("");
        startActivityAfterCleanup(RegistrationActivity.class, context);
    }

    private class SyncAccountTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Calls the application's account sync with true and returns null, since nothing reads
            // the result.
            GalreRelApplication.sincronizeAccount(true);
            return null;
        }
    }

    private void startActivityAfterCleanup(Class<?> cls, Context context) {
        // Builds the package's launcher intent from the package manager, and CLEAR_TOP removes the
        // activities above an existing instance of that activity.
        Intent i = context.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
