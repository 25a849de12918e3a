/*
 * Runs a full app session against a local ReportServer under Robolectric: init in server mode,
 * several reports and an APK URL request, then prints what the server received. The reports are
 * not sent until the device ids are delivered on the main looper, so the wait for them comes after
 * idleMainLooper.
 */
package com.dallatro.adserving.report.example;

import com.dallatro.adserving.report.core.config.AdservingSdkConfig;
import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.core.listener.BokeRequestListener;
import com.dallatro.adserving.report.main.ReportManager;
import com.dallatro.adserving.report.server.ReportServer;
import com.dallatro.adserving.report.transport.model.MsgType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app reporting to the stub report server, run by Robolectric: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void run() throws Exception {
        ReportServer server = new ReportServer();
        // Server mode, set in init below, sends requests to testServerUrl, so pointing it at the
        // local server captures them.
        SdkRuntimeConfig.testServerUrl = server.getUrl();
        // The OAID the device id query reports in this run, as BeforeInitTest checks with oaid-1.
        System.setProperty("msa.oaid", "example-oaid");

        ReportManager.init(RuntimeEnvironment.getApplication(), new AdservingSdkConfig().setServerMode(true), 100, "1.2.0", 2001);
        ReportManager.activateAccount(501);
        ReportManager.enqueueAccountInfull(501, 9001, 12, "6.00");
        ReportManager.enqueueCustomEvent(3, "level 1 done");
        ReportManager.enqueueEffectiveUser(1);
        ReportManager.requestApkUrl(new BokeRequestListener() {
            @Override
            public void onSuccess(String data) {
                System.out.println("APK URL: " + data);
            }

            @Override
            public void onFail(int code, String msg) {
                System.out.println("APK URL refused: " + code + " " + msg);
            }
        });
        // The app's main looper delivers the device ids.
        ShadowLooper.idleMainLooper();

        // The package update, then the five queued reports.
        for (int i = 0; i < 300 && server.reports.size() < 6; i++)
            Thread.sleep(50);
        // The wait above gives up after 300 × 50 ms = 15 s, so fewer than six reports may be
        // printed. msgType is turned back into a MsgType by its ordinal.
        for (JSONObject report : server.reports)
            System.out.println(MsgType.values()[report.getInt("msgType")] + " " + report.getJSONObject("body"));
        server.stop();
    }
}
