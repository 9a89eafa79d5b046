/*
 * Gives FragmentActivity screens the same delayed background check as BaseActivity, plus a static
 * helper that locks an activity to the orientation it currently shows. onStop posts
 * mTaskRunningWorker after 500 ms unless a call is active or DONT_DISCONNECT is set. From Lollipop
 * on the worker reuses BaseActivity.isProcessInBackground; otherwise it compares the top task's
 * package. onStart marks the app foreground again.
 */
package com.galrerel.geeveeapp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.WindowManager;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AsyncDeleteContentPrivateChat;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity  {
    /**
     * Separate from BaseActivity.DONT_DISCONNECT; only activities extending this class read it.
     */
    protected static boolean DONT_DISCONNECT = false;
	private static Handler mHandler = new Handler();

	/**
	 * Turns the current display rotation into a fixed requested orientation, so the screen stops
	 * following the sensor until the activity requests otherwise. The natural position matters
	 * because rotation is measured from it: rotation 90 is landscape on a portrait-natural phone
	 * but reverse portrait on a landscape-natural device.
	 */
	public static void lockScreenOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        // Rotation is relative to the natural position while configuration.orientation is
        // absolute, so a landscape report at 0 or 180, or a portrait report at 90 or 270, reveals
        // a landscape-natural device.
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && 
           (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
           configuration.orientation == Configuration.ORIENTATION_PORTRAIT && 
           (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        {
            // Natural position is Landscape
            switch (rotation) 
            {
                // Example: a landscape-natural tablet held upright at rotation 270 reports
                // portrait, the condition above chose this branch, and the activity is locked to
                // PORTRAIT.
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;               
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;             
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;                
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }            
        }
        else
        {
            // Natural position is Portrait
            switch (rotation) 
            {
                // Example: a phone turned on its side reports landscape at rotation 90 and is
                // locked to LANDSCAPE; turned the other way it reports 270 and gets
                // REVERSE_LANDSCAPE. A rotation outside the four constants changes nothing, since
                // neither switch has a default.
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;               
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;             
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;                
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }                            
        }        
    }
	
	@Override
    protected void onStop() {
        super.onStop();
		// Skipped during a VoIP call or when DONT_DISCONNECT is set; the half-second delay lets
		// foreground state settle before the runnable reads it.
		if(!VoipActivity_v2.IN_CALL && !DONT_DISCONNECT)
			mHandler.postDelayed(mTaskRunningWorker, 500);
    }
	
	// Marks the app as backgrounded when another package's task is on top
	Runnable mTaskRunningWorker = new Runnable() {
		@Override
		public void run() {
			// From Lollipop on the shared importance test decides; unlike the task branch, it does
			// nothing while the screen is off.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (BaseActivity.isProcessInBackground()) {
					GalreRelApplication.setAppInBackground(true, true);
					SerialExecutor.getInstance().execute(new AsyncDeleteContentPrivateChat(GalreRelApplication.appContext, false));
				}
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
					SerialExecutor.getInstance().execute(
							new AsyncDeleteContentPrivateChat(
									GalreRelApplication.appContext, false));
					// The log tag matches BaseActivity's, so entries from both classes appear
					// under one tag.
					Logger.i("BaseActivity", topActivity.getPackageName());
				}
			}
		}
	};
	
	@Override
    protected void onStart() {
        super.onStart();
        // Clears the background flag whenever an activity of this class starts.
        GalreRelApplication.setAppInBackground(false, false);
    }
		
}
