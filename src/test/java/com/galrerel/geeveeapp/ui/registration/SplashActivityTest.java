/*
 * Checks where SplashActivity sends the user at launch. With no stored account it opens
 * RegistrationActivity, and the fresh-install test then carries the sign-up through to a stored
 * account against StandInServers. With a stored account and the first sync marked as done, it
 * opens GalreRel. Both tests build the splash with create() only, read the next started activity
 * from its shadow and expect the splash to be finishing. The account table is cleared before each
 * test, and contacts and settings after it, because the database and settings outlive a single
 * test in the same JVM.
 */
package com.galrerel.geeveeapp.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.galrerel.geeveeapp.ContactsAndFriendsTest;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void clearAccount() {
        // An account left by an earlier test would send the splash to GalreRel instead of
        // registration.
        AccountHelper.getHelper(RuntimeEnvironment.getApplication()).delete(null, null);
    }

    /** The next tests of this JVM share the database and settings: no contact or setting left. */
    @After
    public void forgetTheSync() {
        ContactsHelper.getHelper(RuntimeEnvironment.getApplication()).delete(null, null);
        Settings.deleteAll();
    }

    /** A fresh install: the launcher's first sync fills the countries, and a US number signs up. */
    @Test(timeout = 90000)
    public void freshInstallSignsUpWithAUsNumber() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Starts from empty settings, so the sync flag and access number asserted at the end can
        // only come from this run.
        Settings.deleteAll();
        // Stores an empty country list, so the US country can only appear once the sync started by
        // the splash fills it in.
        CountryHelperV2.getHelper(app).updateFromWs("[]");
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registers ContactsAndFriendsTest.AddressBook as the provider for
        // ContactsContract.AUTHORITY, so contact queries made during sign-up and sync get an
        // answer without a device address book.
        Robolectric.buildContentProvider(ContactsAndFriendsTest.AddressBook.class).create(info);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Only create() has run, yet an activity has already been started, so the splash makes its
        // choice in onCreate.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Waits up to 20000 ms for the sync started by the splash to store the US country that the
        // US number below depends on.
        StandInServers.idleUntil(() -> CountryHelperV2.getHelper(app).getCountryForIsoCode("us") != null, 20000);

        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        activity.findViewById(R.id.btnSignUp).performClick();
        // 201555 followed by four digits from uniqueDigits makes a ten-digit number. The stored
        // ani is expected to be 1 followed by it; for example, 2015551234 becomes 12015551234.
        String phone = "201555" + StandInServers.uniqueDigits(4);
        ((EditText) activity.findViewById(R.id.eEnterPhoneNumber_number)).setText(phone);
        activity.findViewById(R.id.btnEnterPhoneNumber_confirm).performClick();
        // Confirming the number shows an alert, and the sign-up form appears only after its
        // positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServers.idleUntil(() -> activity.findViewById(R.id.eSignUp_first_name).isShown(), 20000);
        ((EditText) activity.findViewById(R.id.eSignUp_first_name)).setText("Fresh");
        ((EditText) activity.findViewById(R.id.eSignUp_last_name)).setText("Install");
        ((EditText) activity.findViewById(R.id.eSignUp_email)).setText("f" + phone + "@example.org");
        ((EditText) activity.findViewById(R.id.eSignUp_password)).setText("fresh-secret");
        ((EditText) activity.findViewById(R.id.eSignUp_retype_password)).setText("fresh-secret");
        // Continue leads to the page with the galrerel id field. Setting the id's text brings an
        // availability answer into textViewMessageGalrerelId.
        activity.findViewById(R.id.btnSignUp_continue).performClick();
        ((EditText) activity.findViewById(R.id.eSignUp_galreRelId)).setText("f" + phone);
        TextView checked = (TextView) activity.findViewById(R.id.textViewMessageGalrerelId);
        String available = activity.getString(R.string.grate_this_is_perfect);
        // Sign-up is pressed only once the answer reads as available, up to 20000 ms.
        StandInServers.idleUntil(() -> available.equals(checked.getText().toString()), 20000);
        activity.findViewById(R.id.btnSignUp_sign_up).performClick();
        // Waits for the account and for ContactSyncAdapter to stop running, so the sync's flags
        // are written before the asserts.
        StandInServers.idleUntil(() -> AccountHelper.getHelper(app).hasAccount() && !ContactSyncAdapter.isSyncRunning, 20000);

        assertEquals("1" + phone, AccountHelper.getHelper(app).getAccount().getAni());
        // Besides the account, sign-up must leave a default access number in the dialpad
        // preferences and mark the sync as run.
        assertNotNull(Settings.getDialpadPrefs().getDefaultAccessNumber());
        assertTrue(Settings.getAppPrefs().isSyncRunned());
        // Drains the remaining server work so nothing from this test spills into the next one.
        StandInServers.idleUntilQueueEmpty();
    }

    @Test(timeout = 60000)
    public void withAStoredAccountTheMainScreenOpens() {
        Context ctx = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setUser_id(4711);
        account.setAni("+34600000001");
        account.setGalrerel_id("ana");
        account.setUser_hash_id("h4711");
        account.setPassword("secret");
        account.setCountry("ES");
        account.setEmail("ana@mail.example");
        // The account is written straight into the table, with no server involved.
        AccountHelper.getHelper(ctx).addAccount(account);
        // Together with the stored account, the sync-done flag is what sends the splash to
        // GalreRel.
        Settings.getAppPrefs().setSyncWasRunned(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(GalreRel.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
