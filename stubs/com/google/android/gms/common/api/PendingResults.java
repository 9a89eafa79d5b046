// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResults: makes a
// PendingResult for a result already known, delivered on the main thread like the real one.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            private boolean mDelivered;

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                synchronized (this) {
                    if (mDelivered) {
                        throw new IllegalStateException("Result has already been consumed.");
                    }
                    mDelivered = true;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
