/*
 * Exercises ReportManager before and around init, against a fresh ReportServer per test. The
 * device id query works without init. Init with reporting off starts nothing and sends nothing.
 * Reports queued before the ids arrive go out after a device activation, in the order they were
 * queued.
 */
package com.dallatro.adserving.report.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallatro.adserving.report.core.config.AdservingSdkConfig;
import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.server.ReportServer;
import com.dallatro.adserving.report.transport.model.MsgType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * ReportManager's statics last the whole class, so the tests run in name order: the first that
 * reports (the last by name) is the first time the device ids arrive.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeforeInitTest {

    private ReportServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReportServer();
        // Each test gets its own server, so its reports and logs lists start empty.
        SdkRuntimeConfig.testServerUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchDeviceIdsBeforeInitAsksMsa() throws Exception {
        List<String> ids = new ArrayList<>();
        // The property counts when each query starts, not when its callback runs. The first query
        // gets oaid-1 with support true. The second, made after the property is cleared, gets
        // support false.
        System.setProperty("msa.oaid", "oaid-1");
        ReportManager.fetchDeviceIds(ids::add);
        System.clearProperty("msa.oaid");
        ReportManager.fetchDeviceIds(ids::add);
        // Neither answer arrives until the main looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals(2, ids.size());
        JSONObject supported = new JSONObject(ids.get(0));
        assertTrue(supported.getBoolean("support"));
        assertEquals("oaid-1", supported.getString("OAID"));
        assertFalse(new JSONObject(ids.get(1)).getBoolean("support"));
    }

    @Test
    public void initWithReportDisabledSetsNothingUpAndSendsNothing() throws Exception {
        ReportManager.init(RuntimeEnvironment.getApplication(),
                new AdservingSdkConfig().setReportEnable(false).setServerMode(true), 1, "1.0", 5);
        ReportManager.reportLog("disabled");
        ShadowLooper.idleMainLooper();
        // Gives any background send time to reach the server before the check that none did.
        Thread.sleep(500);

        assertNull(ReportManager.getContext());
        assertTrue(ReportManager.getParams().isEmpty());
        assertFalse(SdkRuntimeConfig.initialized);
        // No thread named reportHandlerThread may exist, showing init stopped before starting its
        // worker.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertNotEquals("reportHandlerThread", thread.getName());
        assertTrue(server.logs.isEmpty());
    }

    @Test
    public void reportsMadeBeforeTheIdsArriveGoOutAfterTheDeviceActivationInOrder() throws Exception {
        System.setProperty("msa.oaid", "oaid-3");
        ReportManager.init(RuntimeEnvironment.getApplication(),
                new AdservingSdkConfig().setReportEnable(true).setServerMode(true), 3, "2.0", 11);
        ReportManager.enqueueCustomEvent(1, "first");
        ReportManager.enqueueEffectiveUser(2);
        // The main looper is not yet idled here, so the ids are still pending and the two events
        // must not have been sent.
        Thread.sleep(500);
        assertTrue(server.reports.isEmpty());

        // Delivering the ids releases the device activation and the two queued reports.
        ShadowLooper.idleMainLooper();
        Await.until("three reports", () -> server.reports.size() == 3);
        List<JSONObject> reports = server.reports;
        // The device activation comes first, carrying the OAID from the property, then the reports
        // in the order they were enqueued.
        assertEquals(MsgType.DeviceActivateMsgType.ordinal(), reports.get(0).getInt("msgType"));
        assertEquals("oaid-3", reports.get(0).getJSONObject("reportInfo").getString("oaid"));
        assertEquals(MsgType.CustomEventMsgType.ordinal(), reports.get(1).getInt("msgType"));
        assertEquals(MsgType.EffectiveUserMsgType.ordinal(), reports.get(2).getInt("msgType"));
    }
}
