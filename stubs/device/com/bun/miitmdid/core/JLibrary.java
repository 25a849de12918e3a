/* Stand-in for the MSA OAID SDK, which no registry here serves: only what the library calls. */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    /**
     * The stand-in has no native part to load.
     */
    public static void InitEntry(Context context) {
    }
}
