/*
 * Signs a user up and logs in through RegistrationRestConsumer against StandInServers, checking
 * the created account, a rejected password and the stored access token. Each call's listener
 * writes into the one outcome field, and outcome() waits for it and then clears it, so calls must
 * run one at a time.
 */
package com.galrerel.geeveeapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GalreRelApplication.class)
public class RegistrationRestConsumerTest {

    /**
     * Holds the latest answer, or null while one is still awaited.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<Object>();

    private RegistrationRestConsumer consumer() {
        return new RegistrationRestConsumer(RuntimeEnvironment.getApplication(), new RestConsumerListener() {
            @Override
            public void responseSuccess(Object result) {
                // A null success result becomes "success", so it can be told apart from no answer
                // yet.
                outcome.set(result == null ? "success" : result);
            }

            @Override
            public void responseError(RestUtils.RestError error) {
                outcome.set(error);
            }
        });
    }

    private Object outcome() throws Exception {
        StandInServers.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.get() != null;
            }
        }, 30000);
        // Cleared on read, so the next call's wait does not see this answer.
        return outcome.getAndSet(null);
    }

    @Test(timeout = 60000)
    public void signsUpThenLogsInWithThePhoneNumberAndPassword() throws Exception {
        StandInServers.start();
        String phone = "1555" + StandInServers.uniqueDigits(7);
        consumer().signUpUser(phone, "Ana", "Gil", "a" + phone + "@example.org", "s3cret", "a" + phone, "us", null,
                null, null);
        JSONObject account = (JSONObject) outcome();
        assertEquals(phone, account.getString("ani"));
        String firstToken = account.getJSONObject("first_login_info").getString("access_token");

        consumer().loginUser(phone, "wrong");
        // A wrong password comes back as a RestError with code 401.
        assertEquals(401, ((RestUtils.RestError) outcome()).getErrorCode());

        consumer().loginUser(phone, "s3cret");
        assertEquals("success", outcome());
        // Logging in replaces the token the sign-up returned, and the stored token expires in the
        // future.
        assertNotEquals(firstToken, Settings.getAppPrefs().getAccessToken());
        assertTrue(Settings.getAppPrefs().getAccessTokenExpireDate() > System.currentTimeMillis());
    }
}
