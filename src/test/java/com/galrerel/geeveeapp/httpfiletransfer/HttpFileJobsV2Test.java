/*
 * Uploads a small file with HttpOutgoingFileJobV2 as one user and downloads it with
 * HttpIncomingFileJobV2 as another, through StandInServers. The stored account is switched between
 * the two jobs. Both jobs report into one queue of listener method names, read in order with a
 * 30-second wait each.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GalreRelApplication.class)
public class HttpFileJobsV2Test {

    /**
     * Outcome method names, in the order the listeners report them.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

    /** A listener that reports the name of each outcome, progress left out. */
    private <T> T listener(Class<T> type) {
        // A dynamic proxy implements any listener interface. Returning null suits only methods
        // that return void or an object type, since a primitive return would throw.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (!method.getName().equals("onProgress")) {
                            outcomes.add(method.getName());
                        }
                        return null;
                    }
                }));
    }

    /** Makes the user the one account stored, as a log-in leaves it; returns the user's JID. */
    private String storeAccount(JSONObject a) throws Exception {
        AccountHelper helper = AccountHelper.getHelper(RuntimeEnvironment.getApplication());
        helper.delete(null, null);
        // The password is fixed at s3cret and the country at US, matching the users this test
        // signs up.
        helper.addAccount(new Account(a.getLong("pin"), a.getString("ani"), a.getString("galrerel_id"),
                a.getLong("user_id"), a.getString("user_hash_id"), "s3cret", "US", a.getString("email"), 0));
        return a.getLong("user_id") + XMPPAdapter.BARE_ADDRESS;
    }

    @Test(timeout = 60000)
    public void uploadedFileIsDownloadedByItsRecipient() throws Exception {
        StandInServers.start();
        JSONObject sender = StandInServers.signUp("s3cret");
        JSONObject recipient = StandInServers.signUp("s3cret");
        // The content includes the recipient's id, so its bytes differ between runs.
        byte[] content = ("a note for " + recipient.getLong("user_id")).getBytes("UTF-8");
        File upload = new File(GalreRelApplication.FILES_TEMP_DIR, "note.txt");
        try (FileOutputStream out = new FileOutputStream(upload)) {
            out.write(content);
        }
        // The same sid, taken from the clock, ties the download to the upload.
        String sid = String.valueOf(System.currentTimeMillis());

        // The sender's account is stored while uploading.
        String from = storeAccount(sender);
        String to = recipient.getLong("user_id") + XMPPAdapter.BARE_ADDRESS;
        new HttpOutgoingFileJobV2().sendFile(to, upload.getPath(), sid, 0, false, listener(HttpOutgoingFileListener.class));
        // poll returns null after 30 seconds with no outcome, which fails the comparison.
        assertEquals("onSuccessfullyOutgoingFile", outcomes.poll(30, TimeUnit.SECONDS));

        // The recipient's account replaces the sender's before the download from the sender's JID.
        storeAccount(recipient);
        String target = GalreRelApplication.FILES_TRANSFER_DIR + "note.txt";
        new HttpIncomingFileJobV2().receiveFile(from, target, sid, listener(HttpIncomingFileListener.class));
        assertEquals("onSuccessfullyIncomingFile", outcomes.poll(30, TimeUnit.SECONDS));
        // The downloaded file must hold exactly the uploaded bytes.
        assertArrayEquals(content, Files.readAllBytes(new File(target).toPath()));
    }
}
