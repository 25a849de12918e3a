/*
 * Stand-in for Google Play services' AdvertisingIdClient, which Maven Central does not serve; an
 * app brings the real one. A device whose advertising id is the system property gms.adid, and
 * that has no Play services when it is unset.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * No main-thread check, unlike Play services, which throws there.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = System.getProperty("gms.adid");
        if (id == null)
            throw new IOException("Google Play services not available");

        return new Info(id);
    }

    public static class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
