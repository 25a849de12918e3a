/*
 * Holds one app-private SharedPreferences file for string values.
 */
package com.dallatro.adserving.report.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences. Until init, reads find nothing and writes are skipped.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "adserving_report";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        // The application context avoids holding an activity. Calling init again just opens the
        // same file.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (prefs != null)
            prefs.edit().putString(key, value).apply();
    }
}
