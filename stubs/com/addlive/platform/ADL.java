// Stand-in for the AddLive SDK's com.addlive.platform.ADL: the platform entry point. initialize
// makes the AddLiveService (the stand-in media engine, see there) and answers on the main thread;
// getService is null until then, as with the real platform; release drops it with its scopes.
package com.addlive.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.addlive.service.AddLiveService;
import com.addlive.service.Responder;
import com.addlive.service.ResponderAdapter;

public final class ADL {

    private static AddLiveService sService;

    private ADL() {
    }

    public static void initialize(Context context, final Responder<Void> responder) {
        synchronized (ADL.class) {
            if (sService == null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                sService = new AddLiveService(app);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responder.resultHandler(null);
            }
        });
    }

    public static synchronized boolean isInitialized() {
        return sService != null;
    }

    public static synchronized AddLiveService getService() {
        return sService;
    }

    public static synchronized void release() {
        if (sService != null) {
            sService.release();
            sService = null;
        }
    }

    /** A responder for calls whose outcome is not acted on. */
    public static <T> Responder<T> r() {
        return new ResponderAdapter<T>();
    }
}
