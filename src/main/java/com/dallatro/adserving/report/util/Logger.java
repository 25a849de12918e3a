/*
 * Writes to logcat under one tag, but only after setEnabled(true); until then every call is
 * dropped.
 */
package com.dallatro.adserving.report.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "AdservingReport";
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String msg) {
        if (enabled)
            Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (enabled)
            Log.i(TAG, msg);
    }

    public static void error(String msg) {
        if (enabled)
            Log.e(TAG, msg);
    }
}
