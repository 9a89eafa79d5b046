package com.galrerel.geeveeapp.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.ui.main.GalreRel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void clearAccount() {
        AccountHelper.getHelper(RuntimeEnvironment.getApplication()).delete(null, null);
    }

    @Test(timeout = 60000)
    public void withoutAnAccountRegistrationOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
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
        AccountHelper.getHelper(ctx).addAccount(account);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(GalreRel.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
