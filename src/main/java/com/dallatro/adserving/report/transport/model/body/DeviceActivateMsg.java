/*
 * Body of the device activation report, filled field by field through setters and also stored
 * whole by CacheHelper. Strings left unset stay null and are left out of the JSON, while platform
 * defaults to 0 unless set.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class DeviceActivateMsg extends JsonModel {

    private String model;
    private String brand;
    private String osVersion;
    private String advertisingId;
    private String imsi;
    private int platform;

    public void setModel(String model) {
        this.model = model;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
