/*
 * Gives SIM and carrier details through one lazily created instance. Each method fetches the
 * TelephonyManager from the application context again before reading from it.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galrerel.geeveeapp.GalreRelApplication;

public class DeviceUtils {

	private static DeviceUtils instance = null;
	private TelephonyManager tm;

	public static DeviceUtils getInstance() {
		if (instance == null) {
			instance = new DeviceUtils();
		}
		return instance;
	}

	public String getCountryIsoCode() {
		tm = (TelephonyManager) GalreRelApplication.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// SIM state constants below SIM_STATE_READY (unknown, absent and the locked states) fall
		// back to "US". Ready and later states return the ISO code the SIM reports.
		return tm.getSimState() < TelephonyManager.SIM_STATE_READY ? "US" : tm
				.getSimCountryIso();
	}
	
	public String getNumber()
	{
	    tm = (TelephonyManager) GalreRelApplication.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The line number is whatever the SIM or carrier provides and can be empty or null.
        return tm.getLine1Number();
	}
	
	public String getCarrier()
	{
	    tm = (TelephonyManager) GalreRelApplication.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
	}
}
