/*
 * Network facts for reports: whether the active network is connected, its ConnectivityManager
 * type, and a local IPv4 address. Each method returns a fallback (false, -1 or "") instead of
 * throwing.
 */
package com.dallatro.adserving.report.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

    private static final int NO_NETWORK = -1;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getIpAddress(Context context) {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. That can
            // be a Wi-Fi, mobile or other interface's local address, not a public one. If
            // getNetworkInterfaces gives null, Collections.list throws and the result is "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Logger.error("getIpAddress error. msg: " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * The active network's ConnectivityManager type, or -1 without one.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // For example, TYPE_MOBILE is 0 and TYPE_WIFI is 1.
        return info == null ? NO_NETWORK : info.getType();
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
