/*
 * Static logging helpers: debug and info messages reach logcat only when DEBUG_ENABLE is set,
 * while warnings and errors always do. Every level is then passed to writeToFile, with its level
 * letter joined to the tag as "D/tag".
 */
package com.galrerel.geeveeapp.utils;

import android.util.Log;

import com.galrerel.geeveeapp.GalreRelApplication;

public class Logger {

	public static final boolean DEBUG_ENABLE = false;

	private static final String DEFAULT_TAG = "GalreRel";

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG_ENABLE) {
			// String.valueOf turns a null message into the text "null" before it reaches logcat.
			Log.d(tag, String.valueOf(msg));
		}
		writeToFile("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG_ENABLE) {
			Log.i(tag, String.valueOf(msg));
		}
		writeToFile("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
		writeToFile("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		writeToFile("E", tag, msg);
	}

	/**
	 * Lines go to LogWriter's file (PRIVATE_FILES_DIR/log.txt) once it has been created, in debug
	 * builds or while the server has put the client in debug mode.
	 */
	private static void writeToFile(String level, String tag, String msg) {
		if (LogWriter.LOG_PATH == null || !(DEBUG_ENABLE || isInDebugMode())) {
			return;
		}
		LogWriter.Log(level + "/" + tag, msg);
	}

	private static boolean isInDebugMode() {
		// Without an application context the preferences are not consulted, so only DEBUG_ENABLE
		// can turn file logging on.
		if (GalreRelApplication.appContext == null) {
			return false;
		}
		return Settings.getAppPrefs().isInDebugMode();
	}
}
