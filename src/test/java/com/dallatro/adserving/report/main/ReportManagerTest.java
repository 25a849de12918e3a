package com.dallatro.adserving.report.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dallatro.adserving.report.core.cache.CacheHelper;
import com.dallatro.adserving.report.core.config.AdservingSdkConfig;
import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.core.constant.ErrorCode;
import com.dallatro.adserving.report.core.constant.LogType;
import com.dallatro.adserving.report.core.listener.BokeRequestListener;
import com.dallatro.adserving.report.server.ReportServer;
import com.dallatro.adserving.report.transport.model.MsgType;
import com.dallatro.adserving.report.util.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each test starts with init in server mode against a new stub report server, with no OAID. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    /**
     * Robolectric's application, used both as the context for init and as the package whose
     * meta-data and system services the tests shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ReportServer server;

    @Before
    public void initAgainstTheServer() throws Exception {
        server = new ReportServer();
        // The URL is a static setting that outlives a test, so each test points it at its own
        // server before init sends the device activation.
        SdkRuntimeConfig.testServerUrl = server.getUrl();
        // System properties persist across tests in one JVM, so an OAID set by an earlier test
        // would otherwise reach this init.
        System.clearProperty("msa.oaid");
        init(11);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void init(int adsenseId) throws Exception {
        // Clearing first stops the wait below from matching a log line left by an earlier init on
        // the same server.
        server.logs.clear();
        ReportManager.init(app, new AdservingSdkConfig().setServerMode(true), 3, "2.0", adsenseId);
        // The MSA stub answers through a Handler on the main looper, and that looper does not run
        // by itself under Robolectric, so it is idled here.
        ShadowLooper.idleMainLooper();
        Await.logged(server, "reportDeviceActivateMsg on");
    }

    private List<JSONObject> await(final MsgType type, final int count) throws Exception {
        // The condition is an exact count, so a test that waits for 1 report does not pass while a
        // duplicate is also present.
        Await.until(count + " " + type, () -> server.reports(type).size() == count);
        return server.reports(type);
    }

    private static String requestApkUrl() throws Exception {
        // Capacity one holds the single answer, whichever of the two listener callbacks gives it.
        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        ReportManager.requestApkUrl(new BokeRequestListener() {
            @Override
            public void onSuccess(String data) {
                answers.add(data);
            }

            @Override
            public void onFail(int code, String msg) {
                answers.add("failed " + code);
            }
        });
        // Returns null if no answer comes within 15 seconds, which makes the caller's assertEquals
        // fail instead of hanging.
        return answers.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void deviceActivationArrivesWithAnEmptyOaidWhenMsaHasNone() throws Exception {
        JSONObject activation = await(MsgType.DeviceActivateMsgType, 1).get(0);
        assertEquals(11, activation.getInt("adsenseId"));
        // With msa.oaid unset the stub reports OnSupport(false, null), and the activation still
        // carries the oaid key, with an empty value.
        assertEquals("", activation.getJSONObject("reportInfo").getString("oaid"));
    }

    @Test
    public void deviceActivationGoesOutWhenMsaFails() throws Exception {
        System.setProperty("msa.oaid", "error");
        // init waits for the device activation's answer.
        init(11);
    }

    @Test
    public void accountActivationsArriveWithTheirTypeAndARepeatIsRefusedNotCached() throws Exception {
        ReportManager.activateAccount(5);
        ReportManager.activateAccountWithType2(5);
        // The server keys activations by userId and activateType, so this third call repeats "5/1"
        // and is refused with ACCOUNT_REGISTERED.
        ReportManager.activateAccount(5);
        Await.logged(server, "onFail. ret:" + ErrorCode.ACCOUNT_REGISTERED.getCode());

        List<JSONObject> activations = await(MsgType.AccountActivateMsgType, 2);
        assertEquals(1, activations.get(0).getJSONObject("body").getInt("activateType"));
        assertEquals(2, activations.get(1).getJSONObject("body").getInt("activateType"));
        // A count of zero shows that the refused repeat was not kept to be sent again.
        assertEquals(0, CacheHelper.getRequestMsgCount());
    }

    @Test
    public void paymentArrives() throws Exception {
        ReportManager.enqueueAccountInfull(5, 6, 7, "9.90");

        JSONObject body = await(MsgType.AccountInfullMsgType, 1).get(0).getJSONObject("body");
        // The whole body is compared as a string, which checks that payMoney stays the string
        // "9.90" and that no other fields are added.
        assertEquals("{\"userId\":5,\"orderId\":6,\"objectId\":7,\"payMoney\":\"9.90\"}", body.toString());
    }

    @Test
    public void customEventAndEffectiveUserArrive() throws Exception {
        ReportManager.enqueueCustomEvent(4, "opened");
        ReportManager.enqueueEffectiveUser(8);

        assertEquals("opened", await(MsgType.CustomEventMsgType, 1).get(0).getJSONObject("body").getString("logMsg"));
        assertEquals(8, await(MsgType.EffectiveUserMsgType, 1).get(0).getJSONObject("body").getInt("tag"));
    }

    @Test
    public void reportMadeWhileTheServerIsDownIsCachedThenResent() throws Exception {
        ReportServer down = new ReportServer();
        SdkRuntimeConfig.testServerUrl = down.getUrl();
        // Stopping the server frees its port, so sends to this URL fail and the report has to go
        // to the cache.
        down.stop();
        ReportManager.enqueueCustomEvent(4, "cached");
        Await.until("the report cached", () -> CacheHelper.getRequestMsgCount() == 1);

        // The cache thread sleeps five minutes between looks: ending it lets the next report start
        // a new one.
        SdkRuntimeConfig.testServerUrl = server.getUrl();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by their class's simple name; join waits until the interrupted
            // thread has ended.
            if (thread.getClass().getSimpleName().equals("ReportCacheThread")) {
                thread.interrupt();
                thread.join();
            }
        }
        ReportManager.enqueueEffectiveUser(8);

        // The cached report reaches the live server only after the new report has started a new
        // cache thread.
        assertEquals("cached", await(MsgType.CustomEventMsgType, 1).get(0).getJSONObject("body").getString("logMsg"));
        Await.until("the cache emptied", () -> CacheHelper.getRequestMsgCount() == 0);
        await(MsgType.EffectiveUserMsgType, 1);
    }

    @Test
    public void adsenseIdZeroIsRefusedAndNotCached() throws Exception {
        init(0);
        ReportManager.enqueueCustomEvent(4, "refused");
        // Init with 0 still succeeds here, because init waits only for the activation log line,
        // not for a successful answer.
        Await.logged(server, "reportCustomEventMsg onFail. ret:" + ReportServer.ADS_ID_ERROR + " msg:ads id is 0");
        assertEquals(0, CacheHelper.getRequestMsgCount());
        // The APK URL request is refused with the same ADS_ID_ERROR code as the custom event.
        assertEquals("failed " + ReportServer.ADS_ID_ERROR, requestApkUrl());
    }

    @Test
    public void requestApkUrlGivesTheServersUrl() throws Exception {
        // The server builds the answer from its own URL and the adsense id, here 11, as getUrl() +
        // "/apk/11.apk".
        assertEquals(server.getUrl() + "/apk/11.apk", requestApkUrl());
    }

    @Test
    public void reportLogReachesTheServersLogAsAParamsError() throws Exception {
        ReportManager.reportLog("params missing");
        // Log lines go to the server's /log path, which skips the signature check, and the type is
        // compared by its ordinal.
        assertEquals(LogType.REPORT_PARAMS_ERROR.ordinal(), Await.logged(server, "params missing").getInt("logType"));
    }

    @Test
    public void fetchDeviceIdsAfterInitGivesWhatMsaGaveInit() throws Exception {
        List<String> ids = new ArrayList<>();
        ReportManager.fetchDeviceIds(ids::add);
        System.setProperty("msa.oaid", "oaid-2");
        init(11);
        // The property is cleared before the second fetch, so the "oaid-2" it returns must be the
        // value init kept, not a fresh read.
        System.clearProperty("msa.oaid");
        ReportManager.fetchDeviceIds(ids::add);

        // The first fetch follows the setUp init, which ran without an OAID, so it gives an empty
        // string.
        assertEquals("", ids.get(0));
        assertEquals("oaid-2", new JSONObject(ids.get(1)).getString("OAID"));
    }

    @Test
    public void getAdsenseIdIsInitsOrElseTheAppsDefault() {
        Bundle metaData = new Bundle();
        metaData.putInt(AppUtil.ADSENSE_ID_META_DATA, 7);
        // The manifest meta-data gives the app a default adsense id of 7.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals(11, ReportManager.getAdsenseId());
        ReportManager.init(app, new AdservingSdkConfig(), 1, "1.0");
        // Init without an adsense id argument makes getAdsenseId fall back to the meta-data value,
        // 7, in place of the 11 from the setUp init.
        assertEquals(7, ReportManager.getAdsenseId());
    }

    @Test
    public void buildDeviceJsonReadsTheGivenContext() throws Exception {
        // Without these permissions the shadowed IMEI, IMSI and MAC values set below could not be
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("imei-1");
        shadowOf(telephony).setSubscriberId("imsi-1");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");

        JSONObject device = new JSONObject(ReportManager.buildDeviceJson(app));
        assertEquals("imei-1", device.getString("imei"));
        assertEquals("imsi-1", device.getString("imsi"));
        assertEquals("aa:bb:cc:dd:ee:ff", device.getString("mac"));
        assertEquals("android-1", device.getString("androidId"));
    }
}
