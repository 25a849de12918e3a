/* Stand-in for the MSA OAID SDK, which no registry here serves: only what the library calls. */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {

    /**
     * A device whose OAID is the system property msa.oaid, and that has none (not supported)
     * when it is unset; "error" makes the SDK fail. It answers later, on the main looper, as a
     * device's id service does.
     */
    public static void InitSdk(Context context, boolean isSdkLogOn, final IIdentifierListener listener) {
        final String oaid = System.getProperty("msa.oaid");
        if ("error".equals(oaid))
            throw new IllegalStateException("MSA SDK failed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnSupport(oaid != null, oaid == null ? null : new IdSupplier() {
                    @Override
                    public String getOAID() {
                        return oaid;
                    }
                });
            }
        });
    }
}
