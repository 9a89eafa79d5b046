// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names one API a
// GoogleApiClient is built with (Plus.API, LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
