/*
 * Reports connectivity and reads the current Wi-Fi connection's name, IPv4 address and MAC. The
 * availability checks delegate to CommonUtils and AppConfig, and the Wi-Fi readers share
 * getWifiInfo and fall back to empty or zero values.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bravizo.doc88lib.AppConfig;

/**
 * Network state and Wi-Fi details of this device.
 */
public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        return CommonUtils.isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return CommonUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return AppConfig.isWifiConnected(context);
    }

    private static WifiInfo getWifiInfo(Context context) {
        // The application context is used so the WifiManager holds no activity.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /**
     * Name of the Wi-Fi network, without the quotes the system adds; empty when unknown.
     */
    public static String getSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID().replace("\"", "");
        // "<unknown ssid>" is the system's placeholder for an unavailable name, so it is mapped to
        // empty like a missing one.
        return "<unknown ssid>".equals(ssid) ? "" : ssid;
    }

    /**
     * This device's address on the Wi-Fi network, e.g. "192.168.1.5".
     */
    public static String getWifiIp(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static String getMac(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }
}
