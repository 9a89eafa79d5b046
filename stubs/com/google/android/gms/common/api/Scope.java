// Stand-in for Google Play services' com.google.android.gms.common.api.Scope: an OAuth scope a
// GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    /**
     * Unlike Play services' Scope, accepts a null or empty URI.
     */
    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    public String getScopeUri() {
        return mScopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
