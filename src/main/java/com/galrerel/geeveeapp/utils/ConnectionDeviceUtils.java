/*
 * Keeps the most recently supplied NetworkInfo and its type in one lazily created instance. The
 * connectivity checks read only this cached state and never ask ConnectivityManager, so their
 * answers are only as current as the last setNetworkInfo call.
 */
package com.galrerel.geeveeapp.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDeviceUtils {

    private static ConnectionDeviceUtils instance;
    /**
     * Stays -1 until a non-null NetworkInfo is set, and keeps its last value after that.
     */
    private int networkType = -1;
    private NetworkInfo networkInfo;

    private ConnectionDeviceUtils() {
    }

    public static ConnectionDeviceUtils getInstance() {
        if (instance == null) {
            instance = new ConnectionDeviceUtils();
        }
        return instance;
    }

    public boolean isWifiConnected() {
        return getNetworkInfo() != null
                && getNetworkType() == ConnectivityManager.TYPE_WIFI
                && getNetworkInfo().isConnected();
    }

    public boolean isConnected() {
        return getNetworkInfo() != null && getNetworkInfo().isConnected();
    }

    public boolean isRoaming() {
        return getNetworkInfo() != null && getNetworkInfo().isRoaming();
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        // Passing null clears the info but leaves the old type. The null checks in the query
        // methods still make them return false.
        if (networkInfo != null) {
            setNetworkType(networkInfo.getType());
        }
        this.networkInfo = networkInfo;
    }

    /**
     * Returns an empty string when there is no info. The reason is added only when the network is
     * not connected.
     */
    public String getDetailedInfo() {
        String info = "";
        if(networkInfo != null) {
            info = " STATUS: " + networkInfo.getDetailedState().toString();
            info += "\r\n NETWORK TYPE: " + networkInfo.getTypeName();
            if (!networkInfo.isConnected()) {
                info += "\r\n REASON: " + networkInfo.getReason();
            }
        }
        return info;
    }


}
