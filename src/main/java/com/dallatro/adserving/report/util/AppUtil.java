/*
 * Reads app-level settings from the app's own manifest.
 */
package com.dallatro.adserving.report.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtil {

    /** The manifest meta-data entry that gives the app's default adsense id. */
    public static final String ADSENSE_ID_META_DATA = "ADSERVING_ADSENSE_ID";

    /**
     * Gives 0 when the package info, the meta-data bundle or the key is missing. Bundle.getInt
     * also gives 0 when the value isn't an integer, such as a non-numeric string.
     */
    public static int getDefaultAdsenseId(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? 0 : metaData.getInt(ADSENSE_ID_META_DATA);
        } catch (Exception e) {
            return 0;
        }
    }
}
