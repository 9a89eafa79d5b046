// Stand-in for the AddLive SDK's com.addlive.service.ResponderAdapter: a Responder for calls whose
// outcome the caller does not act on; it only logs it.
package com.addlive.service;

import android.util.Log;

public class ResponderAdapter<T> implements Responder<T> {

    private static final String TAG = "AddLive";

    @Override
    public void resultHandler(T result) {
        Log.d(TAG, "Call succeeded: " + result);
    }

    @Override
    public void errHandler(int errCode, String errMessage) {
        Log.w(TAG, "Call failed: " + errCode + " " + errMessage);
    }
}
