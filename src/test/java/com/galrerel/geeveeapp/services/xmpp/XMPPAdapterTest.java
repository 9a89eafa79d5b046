/*
 * Signs up a new account on StandInServers, connects a real XMPPAdapter with it and checks through
 * reflection which privacy lists the adapter stored after logging in. The callback is a dynamic
 * proxy that returns null for every call, so the adapter can report events without the test
 * reacting to them. doConnect has to succeed before the field is read, because the lists are only
 * present after the log-in.
 */
package com.galrerel.geeveeapp.services.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.StandInServers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smackx.privacy.PrivacyList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GalreRelApplication.class)
public class XMPPAdapterTest {

    @Test(timeout = 60000)
    public void logsInOverTlsAndReceivesThePrivacyLists() throws Exception {
        StandInServers.start();
        JSONObject account = StandInServers.signUp("s3cret");
        // A Proxy over the XMPPServiceCallback interface avoids writing out every callback method;
        // invoke ignores the method and its arguments.
        XMPPServiceCallback callback = (XMPPServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { XMPPServiceCallback.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        XMPPAdapter adapter = new XMPPAdapter(account.getString("user_id"), "s3cret",
                RuntimeEnvironment.getApplication(), callback);

        assertTrue(adapter.doConnect());
        // mPrivacyList is private and has no getter in this code, so it is read through
        // reflection, and setAccessible must come before get.
        Field field = XMPPAdapter.class.getDeclaredField("mPrivacyList");
        field.setAccessible(true);
        // A TreeSet sorts the names, so the expected string does not depend on the order in which
        // the server sent the lists.
        Set<String> names = new TreeSet<String>();
        for (PrivacyList list : (PrivacyList[]) field.get(adapter)) {
            names.add(list.getName());
        }
        assertEquals("[default, invisible]", names.toString());
        adapter.doDisconnect();
    }
}
