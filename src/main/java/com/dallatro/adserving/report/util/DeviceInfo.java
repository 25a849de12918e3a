/*
 * Static readers for device, hardware and app identifiers used to fill report info. Build values
 * are returned directly. Every other reader goes through a system service or client library inside
 * a catch, so a SecurityException or a missing service yields "" instead of an exception.
 */
package com.dallatro.adserving.report.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Each call that needs a context gives "" when the value can't be read, such as without the
 * permission it needs.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {

    // The platform value this class reports for Android.
    private static final int ANDROID_PLATFORM = 1;

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getPlatform() {
        return ANDROID_PLATFORM;
    }

    public static String getImei(Context context) {
        try {
            // May still return null without throwing when the service has no id; only a thrown
            // error becomes "". On recent Android versions ordinary apps get a SecurityException
            // here.
            return telephony(context).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getMac(Context context) {
        try {
            // Uses the application context when looking up WifiManager, as Android lint asks for
            // this service.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            // On Android 6 and later this returns a fixed placeholder address rather than the
            // hardware one.
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAdvertisingId(Context context) {
        try {
            // A blocking call that throws if made on the main thread, so it needs a background
            // thread. That throw, like a missing Play services, also becomes "".
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }
}
