/*
 * Keeps one instance per process. The first init call builds it, and the constructor's call into
 * SmackConfiguration forces that class's static setup to run. Later calls return the same
 * instance.
 */
package org.jivesoftware.smack;

import android.content.Context;

/**
 * Prepares Smack in an Android process, once: Smack's configuration, with its providers and the
 * managers every new connection starts, is loaded before the first connection is made. No DNS
 * service lookup is set up, as the app names its XMPP host in the connection configuration.
 */
public final class SmackAndroid {

    private static SmackAndroid sSmackAndroid = null;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sSmackAndroid == null) {
            sSmackAndroid = new SmackAndroid();
        }
        return sSmackAndroid;
    }
}
