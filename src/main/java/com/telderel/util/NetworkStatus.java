/*
 * Reports which network type is available as an integer code, preferring Wi-Fi, so a device with
 * both Wi-Fi and mobile available gets 0.
 */
package com.telderel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {
    /**
     * 네트워크 상태를 확인한다.
     * @return Wifi: 0, Mobile: 1, Not: 2
     */
    public static int getStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null info means the device lacks that network type, and isAvailable tests whether the
        // network can be used, not whether it is connected now.
        return wifi != null && wifi.isAvailable() ? 0 : mobile != null && mobile.isAvailable() ? 1 : 2;
    }
}
