/*
 * Holds the options an app passes in at setup. Each setter returns this, so calls chain, as in new
 * AdservingSdkConfig().setServerMode(true).
 */
package com.dallatro.adserving.report.core.config;

public class AdservingSdkConfig {

    /**
     * Boxed so that "not set" (null) is distinct from an explicit false.
     */
    private Boolean reportEnable;
    private boolean serverMode;
    private boolean logEnable;

    /**
     * null leaves SdkRuntimeConfig.sdkEnabled as it is.
     */
    public Boolean isReportEnable() {
        return reportEnable;
    }

    public AdservingSdkConfig setReportEnable(Boolean reportEnable) {
        this.reportEnable = reportEnable;
        return this;
    }

    /**
     * true sends to SdkRuntimeConfig.testServerUrl instead of serverUrl.
     */
    public boolean isServerMode() {
        return serverMode;
    }

    public AdservingSdkConfig setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
        return this;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public AdservingSdkConfig setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
        return this;
    }
}
