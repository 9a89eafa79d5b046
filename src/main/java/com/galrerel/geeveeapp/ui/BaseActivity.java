/*
 * Base activity that, when it stops outside a call, schedules a check 500 ms later of whether the
 * app has left the foreground, and clears that state whenever one of its activities starts. onStop
 * posts mTaskRunningWorker on a shared static Handler. When it runs, the worker reads this
 * process's importance from Lollipop on, or the top running task's package before that. On a
 * positive result it marks the app backgrounded and queues an AsyncDeleteContentPrivateChat task
 * on the SerialExecutor. isProcessInBackground is package-visible so BaseFragmentActivity and
 * BaseMapActivity reuse it.
 */
package com.galrerel.geeveeapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AsyncDeleteContentPrivateChat;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.List;

@SuppressLint("Registered")
public class BaseActivity extends ActionBarActivity {
	/**
	 * Static, so setting it from any subclass suppresses the background check for every activity
	 * extending this class until it is reset; BaseFragmentActivity and BaseMapActivity keep their
	 * own separate flags.
	 */
	protected static boolean DONT_DISCONNECT = false;
	/**
	 * One Handler shared by all instances and created when the class loads; posted runnables run
	 * on that Handler's looper.
	 */
	private static Handler mHandler = new Handler();
	
	@Override
    protected void onStop() {
        super.onStop();
		// Skipped during a VoIP call or while DONT_DISCONNECT is set. The delay means the state is
		// read half a second after the stop, not at it. onStart does not cancel the post, so a run
		// that finds the app still in front simply does nothing.
		if(!VoipActivity_v2.IN_CALL && !DONT_DISCONNECT)
			mHandler.postDelayed(mTaskRunningWorker, 500);
    }
	
	/**
	 * From Lollipop on, other packages' tasks are not visible, so this process's own importance is
	 * read. True once it has left the foreground while the screen is on; a locked screen leaves
	 * the app as it is, as the top-task check did.
	 */
	static boolean isProcessInBackground() {
		// getMyMemoryState fills this object for the calling process only.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		boolean background = info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& ((PowerManager) GalreRelApplication.appContext.getSystemService(POWER_SERVICE)).isScreenOn();
		if (background)
			Logger.i("BaseActivity", "importance " + info.importance);
		return background;
	}

	// Marks the app as backgrounded when another package's task is on top
	Runnable mTaskRunningWorker = new Runnable() {
		@Override
		public void run() {
			// On Lollipop and later only the process-importance test is used; the early return
			// keeps the task-list branch for older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (isProcessInBackground()) {
					GalreRelApplication.setAppInBackground(true, true);
					SerialExecutor.getInstance().execute(new AsyncDeleteContentPrivateChat(GalreRelApplication.appContext, false));
				}
				return;
			}
			ActivityManager am = (ActivityManager) GalreRelApplication.appContext.getSystemService(ACTIVITY_SERVICE);
        	// Three tasks are requested, but only the first, the most recent, is compared.
        	List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(3);
        	if (!taskInfo.isEmpty()) {
        		ComponentName topActivity = taskInfo.get(0).topActivity;
    			
    			// Any top package other than this app's counts as leaving, for example the
    			// launcher after Home is pressed.
    			if (!topActivity.getPackageName().equals(GalreRelApplication.appContext.getPackageName())) {
    				GalreRelApplication.setAppInBackground(true, true);
    				SerialExecutor.getInstance().execute(new AsyncDeleteContentPrivateChat(GalreRelApplication.appContext, false));
    				Logger.i("BaseActivity", topActivity.getPackageName());
    			}
        	}
		}
	};
	
	@Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the app reads as foreground again as soon as any activity
        // extending this class comes up.
        GalreRelApplication.setAppInBackground(false, false);
    }
		
	protected void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

}
