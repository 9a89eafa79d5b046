package com.galrerel.geeveeapp.utils;

import android.util.Log;

public class Logger {

	public static final boolean DEBUG_ENABLE = false;

	private static final String DEFAULT_TAG = "GalreRel";

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG_ENABLE) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG_ENABLE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
