package com.dallatro.adserving.report.core.config;

/**
 * Process-wide settings read by the transport classes.
 */
public class SdkRuntimeConfig {

    /**
     * True by default, so log lines go out until this is cleared.
     */
    public static boolean sdkEnabled = true;
    /**
     * Picks testServerUrl over serverUrl in HttpRequester.post.
     */
    public static boolean testServer;
    public static boolean initialized;

    /**
     * Report server addresses, such as "https://host:port"; the app sets them, as none is known
     * here. testServerUrl is used in server mode.
     */
    public static String serverUrl;
    public static String testServerUrl;
}
