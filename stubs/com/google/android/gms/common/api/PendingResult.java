// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result of
// an API call, handed to a ResultCallback on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
