// Stand-in for the AddLive SDK's com.addlive.service.UIThreadResponder: a Responder that hands the
// result or error on to the activity's UI thread.
package com.addlive.service;

import android.app.Activity;

public abstract class UIThreadResponder<T> implements Responder<T> {

    private final Activity mActivity;

    public UIThreadResponder(Activity activity) {
        mActivity = activity;
    }

    @Override
    public final void resultHandler(final T result) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResult(result);
            }
        });
    }

    @Override
    public final void errHandler(final int errCode, final String errMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleError(errCode, errMessage);
            }
        });
    }

    protected abstract void handleResult(T result);

    protected abstract void handleError(int errCode, String errMessage);
}
