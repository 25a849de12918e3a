/*
 * Device and app details attached to a report as reportInfo. The fields are set one by one and
 * turned into JSON by JsonModel under their field names. Strings left unset are omitted. Int
 * fields such as networkType and projectId are sent as 0 unless set.
 */
package com.dallatro.adserving.report.transport.model.info;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class ReportInfo extends JsonModel {

    private String imei;
    private String macNoColon;
    private String mac;
    private String oaid;
    private String androidId;
    private String ip;
    private int networkType;
    private int platform;
    private String sdkVersion;
    private String appVersion;
    private int projectId;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMacNoColon(String macNoColon) {
        this.macNoColon = macNoColon;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
}
