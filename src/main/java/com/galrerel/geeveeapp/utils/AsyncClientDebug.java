/*
 * Uploads the log file, the connection log and the app database for the stored client debug id,
 * one at a time. Each upload blocks until DevToolsRestConsumer answers. The static sendLog,
 * sendConnLog and sendDb flags keep which files still need sending across runs. Once all three
 * succeed, the debug id and debug mode are cleared and the flags are reset. start() calls run()
 * directly, so the caller's thread does the uploads.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.DevToolsRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;

public class AsyncClientDebug extends Thread {

    private static final String LOG_TAG = AsyncClientDebug.class.getSimpleName();

    private Context mContext;

    private DevToolsRestConsumer rest;

    private String clientDebugId;

    private static boolean sendLog = true;

    private static boolean sendConnLog = true;

    private static boolean sendDb = true;

    private boolean wasFailed = false;

    /**
     * Static, so every instance shares this lock and the answered flag.
     */
    private static final Object mLockObject = new Object();

    /**
     * Set by unlock(), under the lock, so an answer that comes before lock() waits is not lost
     * (an unreadable file's error comes at once, on this thread).
     */
    private static boolean answered;

    public AsyncClientDebug(Context context) {
        mContext = context;
        clientDebugId = Settings.getAppPrefs().getClientDebugId();
        Logger.i("Runnable " + LOG_TAG, "Process created");
        setName("AsyncClientDebugThread");
        setPriority(MIN_PRIORITY);
    }

    @Override
    public void start() {
        run();
    }

    @Override
    public void run() {
        Logger.i("Runnable " + LOG_TAG, "Process running");

        try {
            if (!TextUtils.isEmpty(clientDebugId)) {
                if (sendLog) {
                    sendFile(LogWriter.LOG_PATH);
                }
                // wasFailed is not cleared between files, so after one upload fails, its flag and
                // the flag of every later file stay set even if those later uploads succeed. For
                // example, if the log succeeds, the connection log fails and the database
                // succeeds, only sendLog becomes false, and the next run starts again from the
                // connection log.
                if (!wasFailed) {
                    sendLog = false;
                }
                if (sendConnLog) {
                    // String.replace changes every "log" in the path, including any inside
                    // directory names, not only the file name.
                    sendFile(LogWriter.LOG_PATH.replace("log", "cn"));
                }
                if (!wasFailed) {
                    sendConnLog = false;
                }
                String dataBasePath = GalreRelApplication.appContext.getDatabasePath("galrerel_v2.db").getAbsolutePath();
                if (sendDb) {
                    sendFile(dataBasePath);
                }
                if (!wasFailed) {
                    sendDb = false;
                }

                if (!wasFailed) {
                    Settings.getAppPrefs().setClientDebugId(null);
                    Settings.getAppPrefs().setDebugMode(false);
                    sendLog = true;
                    sendConnLog = true;
                    sendDb = true;
                } else {
                    // Reset here so the next run starts without a failure recorded, while the
                    // static flags keep which files remain.
                    wasFailed = false;
                }
            }
        } catch (Exception e) {
            Logger.i("Runnable " + LOG_TAG, e.toString());
            unlock();
        }
        Logger.i("Runnable " + LOG_TAG, "Process finished...");
    }

    private void sendFile(String path) {
        // Cleared before the request goes out; lock() returns only after one of the callbacks has
        // called unlock().
        answered = false;

        rest = new DevToolsRestConsumer(mContext, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object o) {
                unlock();
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                unlock();
                wasFailed = true;
            }
        });

        rest.sendDebugFiles(clientDebugId, path);
        lock();
    }

    private void unlock() {
        synchronized (mLockObject) {
            answered = true;
            mLockObject.notify();
        }
    }

    private void lock() {
        synchronized (mLockObject) {
            try {
                // The loop covers spurious wakeups and a notify that came before waiting; an
                // interrupt ends the wait early, and sendFile returns as if the upload were
                // answered.
                while (!answered) {
                    mLockObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Instances are equal when their names match; every instance is named
     * "AsyncClientDebugThread". The argument must be a Thread, or the cast throws.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        result = (this == o) || getName().equals(((Thread) o).getName());
        return result;
    }

}
