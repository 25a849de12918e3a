package com.dallatro.adserving.report.thirdparty.common;

import android.content.Context;

import com.bun.miitmdid.core.JLibrary;
import com.dallatro.adserving.report.util.Logger;

public class ThirdPartyInitializer {

    /**
     * Set only after a successful entry call, so a failed attempt is tried again on the next call.
     */
    private static boolean initialized;

    /**
     * The MSA OAID SDK's entry call, once per process. An app without that SDK goes on without it.
     */
    public static void init(Context context) {
        if (initialized)
            return;

        try {
            JLibrary.InitEntry(context);
            initialized = true;
        } catch (Throwable e) {
            Logger.error("ThirdPartyInitializer init error. msg: " + e.getLocalizedMessage());
        }
    }
}
