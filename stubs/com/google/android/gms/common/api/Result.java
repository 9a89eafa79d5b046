// Stand-in for Google Play services' com.google.android.gms.common.api.Result: what a
// PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
