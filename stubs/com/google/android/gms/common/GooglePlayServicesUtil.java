// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: tells
// whether the device's Play services (here, the stand-ins in stubs/) can be used.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** The device's state of Play services: present unless a run or test says otherwise. */
    private static volatile int sAvailability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context and returns the value last set, where the library inspects the
        // installed Play services package.
        return sAvailability;
    }

    /**
     * Sets the device's Play services state (a ConnectionResult code) for a run or test: missing,
     * disabled or outdated services make every connection fail with that code.
     */
    public static void setAvailability(int statusCode) {
        sAvailability = statusCode;
    }
}
