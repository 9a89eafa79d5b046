/*
 * Gives map screens the same delayed background check as BaseActivity. onStop schedules
 * mTaskRunningWorker after 500 ms unless a call is active or DONT_DISCONNECT is set, and onStart
 * clears the background flag. Unlike the other base classes, a positive result here only calls
 * setAppInBackground and queues no AsyncDeleteContentPrivateChat task.
 */
package com.galrerel.geeveeapp.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.Logger;
import com.google.android.maps.MapActivity;

import java.util.List;

public class BaseMapActivity extends MapActivity {
    protected static boolean DONT_DISCONNECT = false;
	private static Handler mHandler = new Handler();
	
	@Override
    protected void onStop() {
        super.onStop();
		if(!VoipActivity_v2.IN_CALL && !DONT_DISCONNECT)
			mHandler.postDelayed(mTaskRunningWorker, 500);
    }
	
	// Marks the app as backgrounded when another package's task is on top
	Runnable mTaskRunningWorker = new Runnable() {
		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Only setAppInBackground depends on the test; the return always ends the Lollipop
				// branch.
				if (BaseActivity.isProcessInBackground())
					GalreRelApplication.setAppInBackground(true, true);
				return;
			}
			ActivityManager am = (ActivityManager) GalreRelApplication.appContext
					.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);
			if (!taskInfo.isEmpty()) {
				ComponentName topActivity = taskInfo.get(0).topActivity;

				if (!topActivity.getPackageName()
						.equals(GalreRelApplication.appContext.getPackageName())) {
					GalreRelApplication.setAppInBackground(true, true);
					Logger.i("BaseActivity", topActivity.getPackageName());
				}
			}
		}
	};
	
	@Override
    protected void onStart() {
        super.onStart();
        GalreRelApplication.setAppInBackground(false, false);
    }

	/**
	 * MapActivity requires this override; false reports that no route is being displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
