/*
 * Queues reporting messages that carry device identifiers, account events, payments and custom
 * events, and uploads them one at a time on a background HandlerThread, while a second thread
 * retries failed uploads from a persistent cache. init stores the parameters, puts a
 * device-activation message at the head of the queue, starts both threads and begins an
 * asynchronous device-id lookup. Sending is held back until that lookup calls back, which fills
 * the OAID into the queued activation message and then dispatches. The public enqueue methods
 * append to the shared queue and dispatch, so events recorded early are all sent once the lookup
 * completes.
 */
package com.dallatro.adserving.report.main;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.dallatro.adserving.report.transport.HttpRequester;
import com.dallatro.adserving.report.transport.LogReporter;
import com.dallatro.adserving.report.transport.model.MsgType;
import com.dallatro.adserving.report.transport.model.ReportMsg;
import com.dallatro.adserving.report.transport.model.body.AccountActivateMsg;
import com.dallatro.adserving.report.transport.model.body.AccountInfullMsg;
import com.dallatro.adserving.report.transport.model.body.CustomEventMsg;
import com.dallatro.adserving.report.transport.model.body.DeviceActivateMsg;
import com.dallatro.adserving.report.transport.model.body.EffectiveUserMsg;
import com.dallatro.adserving.report.transport.model.body.PackageUpdateMsg;
import com.dallatro.adserving.report.transport.model.info.ReportInfo;
import com.dallatro.adserving.report.util.AppUtil;
import com.dallatro.adserving.report.util.DeviceInfo;
import com.dallatro.adserving.report.util.Logger;
import com.dallatro.adserving.report.util.NetUtil;
import com.dallatro.adserving.report.util.PrefsUtil;
import com.dallatro.adserving.report.util.TextUtil;
import com.dallatro.adserving.report.core.cache.CacheHelper;
import com.dallatro.adserving.report.core.config.AdservingSdkConfig;
import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.core.constant.ErrorCode;
import com.dallatro.adserving.report.core.constant.LogType;
import com.dallatro.adserving.report.core.listener.ActionListener;
import com.dallatro.adserving.report.core.listener.BokeRequestListener;
import com.dallatro.adserving.report.thirdparty.common.ThirdPartyInitializer;
import com.dallatro.adserving.report.thirdparty.msa.MiitHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主类
 */

public class ReportManager {

    /**
     * Keys into paramMap. projectId, appVersion and adsenseId are written by saveParams, and
     * support, ids and oaid by the device-id callback.
     */
    private static final String PROJECT_ID_KEY = "projectId";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String SUPPORT_KEY = "support";
    private static final String IDS_KEY = "ids";
    private static final String OAID_KEY = "oaid";
    private static final String ADSENSE_ID_KEY = "adsenseId";
    private static final int REPORT_MSG_WHAT = 1;

    /**
     * Holds the application context rather than the caller's, so a passed Activity is not retained
     * by this static field.
     */
    private static WeakReference<Context> contextRef;

    /**
     * Returns null before init has stored a context, or once the referenced context has been
     * collected.
     */
    public static Context getContext() {
        if (contextRef == null) {
            return null;
        }

        return contextRef.get();
    }

    /**
     * Shared parameters that are read when building every report and attached to every log call.
     * saveParams replaces the whole map on each init.
     */
    private static HashMap<String, Object> paramMap;
    /**
     * Pending messages. Device activation is pushed at the head with addFirst, and every other
     * event is appended at the tail, so activation is sent before any event queued earlier.
     */
    private static ConcurrentLinkedDeque<ReportMsg> msgQueue;
    private static HandlerThread reportThread;
    private static ReportHandler handler;
    private static Thread cacheThread;
    /**
     * Set only by the device-id lookup, whether it succeeds or fails. It is separate from
     * SdkRuntimeConfig.initialized and gates both dispatchQueue and how fetchDeviceIds answers.
     */
    private static volatile boolean initialized;

    public static void init(Context context, AdservingSdkConfig adservingSdkConfig, int projectId, String appVersion) {
        // An adsenseId of 0 means unset, and resolveAdsenseId then uses the app's default adsense
        // id.
        init(context, adservingSdkConfig, projectId, appVersion, 0);
    }

    /**
     * Exceptions thrown during setup are caught here and logged, and SdkRuntimeConfig.initialized
     * is left false, so init never throws to the caller.
     */
    public static void init(Context context, AdservingSdkConfig adservingSdkConfig, int projectId, String appVersion, int adsenseId) {
        try {

            // The config is applied before the enabled check, so a config with reporting disabled
            // stops init before any context, thread or queue is set up.
            applyConfig(adservingSdkConfig);

            // When init returns here, the private initialized flag is never set, so later enqueue
            // calls only add to msgQueue and dispatchQueue returns early.
            if (!SdkRuntimeConfig.sdkEnabled) {
                return;
            }

            contextRef = new WeakReference<>(context.getApplicationContext());

            // A second init replaces both paramMap and msgQueue. Ids from an earlier lookup and
            // any messages still waiting are dropped until the new lookup calls back.
            saveParams(projectId, appVersion, adsenseId);

            // The threads must exist before the id lookup starts, because its callback reaches
            // dispatchQueue, and dispatchQueue dereferences reportThread and cacheThread.
            startThreads();

            //获取设备IDS并初始化
            initDeviceIds(context);

            PrefsUtil.init(context);

            ThirdPartyInitializer.init(getContext());

            // Marks the runtime config as initialized only after every step above has finished
            // without throwing.
            SdkRuntimeConfig.initialized = true;

            String detailMsg = "SDK init success.";
            Logger.info(detailMsg);
            LogReporter.reportLog(LogType.NORMAL.ordinal(), detailMsg, getParams());

        } catch (Exception e) {
            e.printStackTrace();

            SdkRuntimeConfig.initialized = false;

            String detailMsg = "SDK init error: " + e.getLocalizedMessage();
            Logger.error(detailMsg);
            LogReporter.reportLog(LogType.NORMAL.ordinal(), detailMsg, getParams());
        }
    }

    /**
     * A null config leaves the current runtime settings unchanged. The enabled flag is overwritten
     * only when isReportEnable returns a non-null Boolean, while server mode and logging are
     * always taken from the config.
     */
    private static void applyConfig(AdservingSdkConfig adservingSdkConfig) {
        if (adservingSdkConfig == null)
            return;

        if (adservingSdkConfig.isReportEnable() != null) {
            SdkRuntimeConfig.sdkEnabled = adservingSdkConfig.isReportEnable();
        }

        SdkRuntimeConfig.testServer = adservingSdkConfig.isServerMode();

        Logger.setEnabled(adservingSdkConfig.isLogEnable());
    }

    private static void saveParams(final int projectId, final String appVersion, final int adsenseId) {
        paramMap = new HashMap<>();
        paramMap.put(PROJECT_ID_KEY, projectId);
        paramMap.put(APP_VERSION_KEY, appVersion);
        paramMap.put(ADSENSE_ID_KEY, adsenseId);

        msgQueue = new ConcurrentLinkedDeque<>();

        // The activation message is built here, before any OAID is known. reportDeviceActivate
        // later refreshes its ReportInfo instead of adding a second one.
        enqueueDeviceActivate();
    }

    /**
     * Both the success callback and the catch block set initialized and call reportDeviceActivate,
     * so reporting starts even when the id lookup throws.
     */
    private static void initDeviceIds(Context context) {
        try {
            MiitHelper.AppIdsUpdater updater = new MiitHelper.AppIdsUpdater() {

                @Override
                public void OnIdsAvalid(@NonNull String ids) {

                    // An empty ids string skips the parsing entirely, which leaves support, ids
                    // and oaid unset. Reports then carry an empty OAID.
                    if (!TextUtil.isEmpty(ids)) {
                        try {
                            JSONObject sdkData = new JSONObject(ids);

                            // support defaults to false when the key is missing or null. ids and
                            // oaid are stored only when support is true.
                            boolean support = false;
                            if (!sdkData.isNull(SUPPORT_KEY))
                                support = sdkData.getBoolean(SUPPORT_KEY);

                            getParams().put(SUPPORT_KEY, support);
                            if (support) {
                                // The OAID is read from the JSON key "OAID" but stored under the
                                // lower-case "oaid" key, which is the key buildDeviceInfo reads.
                                String oaid = sdkData.isNull("OAID") ? "" : sdkData.getString("OAID");

                                getParams().put(IDS_KEY, ids);
                                getParams().put(OAID_KEY, oaid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sending starts only once the device-id lookup has called back or failed.
                    initialized = true;
                    reportDeviceActivate();
                }
            };
            MiitHelper mdidSdk = new MiitHelper(updater);
            mdidSdk.getDeviceIds(context);
        } catch (Throwable ex) {
            Logger.error("initMiitSDK MiitHelper error. msg: " + ex.getLocalizedMessage());
            initialized = true;
            reportDeviceActivate();
        }

    }

    /**
     * 获取设备OAID等信息
     */
    public static void fetchDeviceIds(MiitHelper.AppIdsUpdater callback) {

        // After the lookup has finished, the answer comes from the stored params: an empty string
        // when support is false or absent, otherwise the stored ids string. Before that, a new
        // lookup is run and the caller's callback receives its result directly, without it being
        // stored.
        HashMap<String, Object> params = getParams();
        if (initialized) {
            try {
                boolean support = false;
                if (getParams().containsKey(SUPPORT_KEY))
                    support = (boolean) getParams().get(SUPPORT_KEY);
                if (!support) {
                    if (callback != null)
                        callback.OnIdsAvalid("");
                    return;
                }

                String ids = "";
                if (params.containsKey(IDS_KEY))
                    ids = String.valueOf(params.get(IDS_KEY));

                if (callback != null)
                    callback.OnIdsAvalid(ids);
            } catch (Exception ex) {
                ex.printStackTrace();

                if (callback != null)
                    callback.OnIdsAvalid("");
            }
        } else {
            // getContext may be null here if init has not run. Any Throwable from the lookup is
            // turned into an empty-ids callback.
            try {
                MiitHelper mdidSdk = new MiitHelper(callback);
                mdidSdk.getDeviceIds(getContext());
            } catch (Throwable ex) {
                Logger.error("getMdidSdkIds error. msg: " + ex.getLocalizedMessage());

                if (callback != null)
                    callback.OnIdsAvalid("");
            }
        }
    }

    /**
     * Creates the map lazily, so callers before init get an empty map rather than null.
     */
    public static HashMap<String, Object> getParams() {
        if (paramMap == null)
            paramMap = new HashMap<>();

        return paramMap;
    }

    /**
     * Creates the queue lazily so that the enqueue methods work even before init has created it.
     */
    private static ConcurrentLinkedDeque<ReportMsg> getMsgQueue() {
        if (msgQueue == null)
            msgQueue = new ConcurrentLinkedDeque<>();

        return msgQueue;
    }

    private static void startThreads() {
        if (reportThread == null) {
            reportThread = new HandlerThread("reportHandlerThread");
            reportThread.start();
        }

        if (handler == null) {
            // HandlerThread.getLooper blocks until the thread's looper is ready, so the handler is
            // always bound to a running looper.
            handler = new ReportHandler(reportThread.getLooper());
        }

        if (cacheThread == null) {
            cacheThread = new ReportCacheThread();
            cacheThread.start();
        }
    }

    /**
     * Drains the persistent request cache one message at a time for as long as the thread lives.
     * An exception, including an interrupt during sleep or await, ends the loop, and dispatchQueue
     * starts a new thread when it finds this one dead.
     */
    private static class ReportCacheThread extends Thread {

        @Override
        public void run() {
            try {
                do {
                    // The count is re-read on every pass, so messages cached by the report handler
                    // are picked up at the next check.
                    int length = CacheHelper.getRequestMsgCount();
                    Logger.debug("check RequestCache length = " + length);

                    // 无网络或无缓存时等待5分钟再检查
                    if (!NetUtil.isNetworkAvailable(getContext()) || length == 0) {
                        Thread.sleep(300000);
                        continue;
                    }

                    // When getRequestMsgObject returns null, the loop goes straight back to
                    // checking the count instead of sleeping.
                    final ReportMsg msg = CacheHelper.getRequestMsgObject();
                    if (msg == null) {
                        continue;
                    }

                    final String msgName = msg.getMsgName();
                    String detailMsg = String.format("reportCacheMsg %s", msgName);
                    LogReporter.reportLog(LogType.CACHE_NORMAL.ordinal(), msg.getMsgType(), detailMsg, getParams(),
                            msg.getReportJson());


                    // The latch holds this thread until the upload reports back, so at most one
                    // cached message is in flight at a time.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    HttpRequester.uploadData(msg, new ActionListener() {
                        @Override
                        public void onDone() {
                            // The message leaves the cache on both success and failure, so a
                            // cached message gets exactly one retry from this thread.
                            CacheHelper.removeRequestMsg(msg);

                            String detailMsg2 = String.format("reportCacheMsg %s successed", msgName);
                            Logger.debug(detailMsg2);
                            LogReporter.reportLog(LogType.CACHE_NORMAL.ordinal(), msg.getMsgType(), detailMsg2, getParams(), msg.getBody().toJson());

                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            String detailMsg2 = String.format("reportCacheMsg %s failed. ret:%s msg:%s.", msgName, errorCode, errorMsg);
                            Logger.debug(detailMsg2);
                            CacheHelper.removeRequestMsg(msg);

                            // SIGN_ERROR logs also carry the unsigned and signed payloads, so a
                            // signature mismatch can be compared.
                            if (errorCode == ErrorCode.SIGN_ERROR.getCode())
                                detailMsg2 += String.format(" unsignedMsg:%s signedMsg:%s", msg.getUnsignedMsg(), msg.getSignedMsg());
                            LogReporter.reportLog(LogType.CACHE_NORMAL.ordinal(), msg.getMsgType(), detailMsg2, getParams(), msg.getBody().toJson());

                            countDownLatch.countDown();
                        }
                    });

                    countDownLatch.await();
                } while (true);
            } catch (Exception e) {
                String detailMsg = "ReportCacheThread error. msg: " + e.getLocalizedMessage();
                Logger.error(detailMsg);
                LogReporter.reportLog(LogType.CACHE_ERROR.ordinal(), detailMsg, getParams());
            }
        }
    }

    /**
     * Each REPORT_MSG_WHAT message sends one queued report. The handler then posts itself again
     * while the queue still has items, so reports go out strictly one after another on the report
     * thread.
     */
    private static class ReportHandler extends Handler {

        public ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Any other message code is ignored.
            if (msg.what != REPORT_MSG_WHAT)
                return;

            try {
                ConcurrentLinkedDeque<ReportMsg> queue = getMsgQueue();
                if (queue.isEmpty())
                    return;

                // pop takes the head, so a device-activation message pushed with addFirst is sent
                // before events appended earlier.
                final ReportMsg reportMsg = queue.pop();
                if(reportMsg == null){
                    sendEmptyMessage(REPORT_MSG_WHAT);
                    return;
                }

                final String msgName = reportMsg.getMsgName();
                String detailMsg = String.format("report%s 2", msgName);
                LogReporter.reportLog(LogType.NORMAL.ordinal(), reportMsg.getMsgType(), detailMsg, getParams(), reportMsg.getReportJson());

                // Blocking the handler thread until the callback arrives keeps a second report
                // from starting while one is in flight.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                HttpRequester.uploadData(reportMsg, new ActionListener() {
                    @Override
                    public void onDone() {
                        String detailMsg2 = String.format("report%s onSuccess", msgName);
                        Logger.debug(detailMsg2);
                        LogReporter.reportLog(LogType.NORMAL.ordinal(), reportMsg.getMsgType(), detailMsg2, getParams(), reportMsg.getBody().toJson());

                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // 可重试的失败写入缓存，由缓存线程补报
                        if (errorCode < ErrorCode.ACCOUNT_REGISTERED.getCode() && !errorMsg.equals("ads id is 0"))
                            CacheHelper.saveRequestMsg(reportMsg);

                        // Whether or not the message was cached for retry, the failure is logged
                        // and the latch released, so the handler moves on to the next message.
                        String detailMsg2 = String.format("report%s onFail. ret:%s msg:%s.", msgName, errorCode, errorMsg);
                        if (errorCode == ErrorCode.SIGN_ERROR.getCode())
                            detailMsg2 += String.format(" unsignedMsg:%s signedMsg:%s", reportMsg.getUnsignedMsg(), reportMsg.getSignedMsg());

                        Logger.debug(detailMsg2);
                        LogReporter.reportLog(LogType.NORMAL.ordinal(), reportMsg.getMsgType(), detailMsg2, getParams(), reportMsg.getBody().toJson());

                        countDownLatch.countDown();
                    }
                });

                // await returns only after onDone or onError has called countDown, so an upload
                // that never reports back would block all later reports.
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();

                String detailMsg = "handleMessage error. msg: " + e.getLocalizedMessage();
                Logger.error(detailMsg);
                LogReporter.reportLog(LogType.ERROR.ordinal(), detailMsg, getParams());
            }

            // This re-post runs even after an exception, so one failing message does not leave the
            // rest of the queue stuck.
            if (!getMsgQueue().isEmpty()) {
                sendEmptyMessage(REPORT_MSG_WHAT);
            }
        }
    }

    private static void enqueueDeviceActivate() {
        ReportMsg reportMsg = new ReportMsg().setMsgType(MsgType.DeviceActivateMsgType.ordinal())
                .setAdsenseId(resolveAdsenseId())
                .setReportInfo(buildDeviceInfo())
                .setBody(buildSdkInfo());
        // addFirst puts activation ahead of everything already waiting.
        getMsgQueue().addFirst(reportMsg);
    }

    /**
     * Called once the id lookup finishes. It rebuilds ReportInfo so that it now carries the OAID
     * stored by the callback.
     */
    private static void reportDeviceActivate() {
        try {
            ReportInfo deviceInfo = buildDeviceInfo();
            // When the head is already an activation message, such as the one queued by init, only
            // its ReportInfo is replaced, which avoids a duplicate. Otherwise a new activation
            // message is pushed at the head.
            if (!getMsgQueue().isEmpty() && getMsgQueue().peek().getMsgType() == MsgType.DeviceActivateMsgType.ordinal()) {
                getMsgQueue().peek().setReportInfo(deviceInfo);
            } else {
                ReportMsg msg = new ReportMsg().setMsgType(MsgType.DeviceActivateMsgType.ordinal())
                        .setAdsenseId(resolveAdsenseId())
                        .setReportInfo(deviceInfo)
                        .setBody(buildSdkInfo());
                getMsgQueue().addFirst(msg);
            }

            LogReporter.reportLog(LogType.NORMAL.ordinal(), MsgType.DeviceActivateMsgType.ordinal()
                    , "reportDeviceActivateMsg 1", getParams(), deviceInfo.toJson());

            // This is the first call after initialized became true, so it releases everything that
            // queued up while the lookup was running.
            dispatchQueue();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportDeviceActivate error. msg: " + e.getLocalizedMessage());
        }

    }

    /**
     * Device fields are captured once and then reused from the cache on later calls and across
     * restarts, as long as CacheHelper keeps the saved message.
     */
    private static DeviceActivateMsg buildSdkInfo() {
        DeviceActivateMsg msg = CacheHelper.getDeviceActivateMsg();
        if (msg == null) {
            msg = new DeviceActivateMsg();
            msg.setModel(DeviceInfo.getModel());
            msg.setBrand(DeviceInfo.getBrand());
            msg.setOsVersion(DeviceInfo.getOsVersion());
            msg.setAdvertisingId(DeviceInfo.getAdvertisingId(getContext()));
            msg.setImsi(DeviceInfo.getImsi(getContext()));
            msg.setPlatform(DeviceInfo.getPlatform());

            CacheHelper.saveDeviceActivateMsg(msg);
        }

        return msg;
    }

    /**
     * Built afresh for every message, so network type, IP and OAID reflect the moment the report
     * is created.
     */
    private static ReportInfo buildDeviceInfo() {
        HashMap<String, Object> params = getParams();
        ReportInfo msg = new ReportInfo();
        // A fresh IMEI is preferred, and the cached value is used when it is empty. Whichever is
        // chosen is saved back to the cache.
        String imei = TextUtil.isEmpty(DeviceInfo.getImei(getContext())) ? CacheHelper.getImei() : DeviceInfo.getImei(getContext());
        CacheHelper.saveImei(imei);
        msg.setImei(imei);

        String mac = DeviceInfo.getMac(getContext());
        // For example, a MAC of "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF" for the no-colon field
        // and "AA:BB:CC:DD:EE:FF" for the plain field.
        msg.setMacNoColon(mac.replace(":", "").toUpperCase());
        msg.setMac(mac.toUpperCase());

        // The OAID stays empty until the id callback has stored it with support true.
        String oaid = "";
        if (params.containsKey(OAID_KEY))
            oaid = (String) params.get(OAID_KEY);
        msg.setOaid(oaid);
        msg.setAndroidId(DeviceInfo.getAndroidId(getContext()));

        msg.setIp(NetUtil.getIpAddress(getContext()));
        msg.setNetworkType(NetUtil.getNetworkType(getContext()));
        msg.setPlatform(DeviceInfo.getPlatform());

        msg.setSdkVersion("1.0.9");
        // The fallback to the installed app version applies only when the key is absent, for
        // example when getParams created an empty map before init ran.
        String appVersion = params.containsKey(APP_VERSION_KEY) ? String.valueOf(params.get(APP_VERSION_KEY))
                : String.valueOf(DeviceInfo.getAppVersion(getContext()));
        msg.setAppVersion(appVersion);

        // The project id is 0 when init has not stored one.
        int projectId = params.containsKey(PROJECT_ID_KEY) ? (int) params.get(PROJECT_ID_KEY) : 0;
        msg.setProjectId(projectId);

        return msg;
    }

    /**
     * @param userId accountId
     */
    public static void activateAccount(int userId) {

        // The activate type is passed through unchanged into AccountActivateMsg. The other variant
        // sends 2.
        int activateType = 1;

        reportAccountActivate(userId, activateType);
    }

    /**
     * @param userId accountId
     */
    public static void activateAccountWithType2(int userId) {
        int activateType = 2;

        reportAccountActivate(userId, activateType);
    }

    /**
     * The message is appended at the tail and dispatched. If the id lookup has not finished yet,
     * it simply waits in the queue.
     */
    private static void reportAccountActivate(int userId, int activateType) {

        try {
            ReportMsg msg = new ReportMsg()
                    .setMsgType(MsgType.AccountActivateMsgType.ordinal())
                    .setAdsenseId(resolveAdsenseId())
                    .setReportInfo(buildDeviceInfo())
                    .setBody(new AccountActivateMsg(userId, activateType));

            getMsgQueue().add(msg);

            LogReporter.reportLog(LogType.NORMAL.ordinal(), MsgType.AccountActivateMsgType.ordinal()
                    , "reportAccountActivateMsg 1"
                    , getParams(), msg.getBody().toJson());

            dispatchQueue();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportAccountActivate error. msg: " + e.getLocalizedMessage());
        }
    }

    /**
     * @param userId   accountId
     * @param orderId  订单id
     * @param objectId 商品id
     * @param payMoney 支付金额
     */
    public static void enqueueAccountInfull(int userId, int orderId, int objectId, String payMoney) {

        // The pay amount is passed through as a string, unchanged, into AccountInfullMsg.
        try {
            ReportMsg msg = new ReportMsg()
                    .setMsgType(MsgType.AccountInfullMsgType.ordinal())
                    .setAdsenseId(resolveAdsenseId())
                    .setReportInfo(buildDeviceInfo())
                    .setBody(new AccountInfullMsg(userId, orderId, objectId, payMoney));

            getMsgQueue().add(msg);

            LogReporter.reportLog(LogType.NORMAL.ordinal(), MsgType.AccountInfullMsgType.ordinal()
                    , "reportAccountInfullMsg 1"
                    , getParams(), msg.getBody().toJson());
            dispatchQueue();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportAccountInfull error. msg: " + e.getLocalizedMessage());
        }
    }

    /**
     * The tag and text go into CustomEventMsg and follow the same queue-then-dispatch path as the
     * other events.
     */
    public static void enqueueCustomEvent(int tag, String logMsg) {

        try {
            ReportMsg msg = new ReportMsg().setMsgType(MsgType.CustomEventMsgType.ordinal())
                    .setAdsenseId(resolveAdsenseId())
                    .setReportInfo(buildDeviceInfo())
                    .setBody(new CustomEventMsg(tag, logMsg));
            getMsgQueue().add(msg);

            LogReporter.reportLog(LogType.NORMAL.ordinal(), MsgType.CustomEventMsgType.ordinal()
                    , "reportCustomEventMsg 1"
                    , getParams(), msg.getBody().toJson());

            dispatchQueue();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportCustomEvent error. msg: " + e.getLocalizedMessage());
        }
    }

    /**
     * The message is appended at the tail and sent in order behind anything already queued.
     */
    public static void enqueueEffectiveUser(int tag) {

        try {
            ReportMsg msg = new ReportMsg().setMsgType(MsgType.EffectiveUserMsgType.ordinal())
                    .setAdsenseId(resolveAdsenseId())
                    .setReportInfo(buildDeviceInfo())
                    .setBody(new EffectiveUserMsg(tag));
            getMsgQueue().add(msg);

            LogReporter.reportLog(LogType.NORMAL.ordinal(), MsgType.EffectiveUserMsgType.ordinal()
                    , "reportEffectiveUserMsg 1"
                    , getParams(), msg.getBody().toJson());

            dispatchQueue();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportEffectiveUserEvent error. msg: " + e.getLocalizedMessage());
        }

    }

    /**
     * Does nothing until the device-id lookup has set initialized, so messages queued earlier
     * stay in msgQueue and are all sent on the first dispatch after it.
     */
    private static void dispatchQueue() {

        if (!initialized)
            return;

        // The report thread is replaced when it has died, and a new handler is bound to the new
        // looper, because the old handler's looper no longer runs.
        if (!reportThread.isAlive()) {
            reportThread = new HandlerThread("reportHandlerThread");
            reportThread.start();

            handler = new ReportHandler(reportThread.getLooper());
        }

        // One trigger is enough, because handleMessage keeps re-posting until the queue is empty.
        handler.sendEmptyMessage(REPORT_MSG_WHAT);

        // The cache thread ends on any exception, so it is restarted here on the next dispatch.
        if (!cacheThread.isAlive()) {
            cacheThread = new ReportCacheThread();
            cacheThread.start();
        }

    }

    /**
     * Sends a free-text log tagged REPORT_PARAMS_ERROR, together with the current params. Failures
     * are only logged.
     */
    public static void reportLog(String msg) {
        try {
            LogReporter.reportLog(LogType.REPORT_PARAMS_ERROR.ordinal(), msg, getParams());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("reportLog error. msg: " + e.getLocalizedMessage());
        }
    }

    /**
     * A stored adsense id of 0 means unset and is replaced by the app default. For example, init
     * with 42 gives 42, while init without an adsense id, or with 0, gives AppUtil's default.
     */
    private static int resolveAdsenseId() {
        int adsenseId = getParams().containsKey(ADSENSE_ID_KEY) ? (int) getParams().get(ADSENSE_ID_KEY) : 0;
        if (adsenseId == 0)
            adsenseId = AppUtil.getDefaultAdsenseId(getContext());
        return adsenseId;
    }

    /**
     * Goes through the same fallback as messages do, so callers see the id that is actually sent.
     */
    public static int getAdsenseId() {
        return resolveAdsenseId();
    }

    /**
     * Unlike the queued events, this request is sent immediately. Its result goes only to the
     * listener and is not cached for retry.
     */
    public static void requestApkUrl(final BokeRequestListener listener) {

        try {

            ReportMsg msg = new ReportMsg()
                    .setMsgType(MsgType.PackageUpdateMsgType.ordinal())
                    .setAdsenseId(resolveAdsenseId())
                    .setReportInfo(buildDeviceInfo())
                    .setBody(new PackageUpdateMsg());

            HttpRequester.uploadData(msg, listener);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building or sending the request is reported to the listener as
            // REQUEST_ERROR.
            listener.onFail(ErrorCode.REQUEST_ERROR.getCode(), ErrorCode.REQUEST_ERROR.getMessage());

            Logger.error("getBokeAdsenseApkUrlV2 error. msg: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the four identifiers from the given context rather than the stored one, so it works
     * without init. If a put throws JSONException, the fields added before the failure are still
     * returned.
     */
    public static String buildDeviceJson(final Context context) {
        JSONObject sdkJson = new JSONObject();
        try {
            sdkJson.put("imei", DeviceInfo.getImei(context));
            sdkJson.put("imsi", DeviceInfo.getImsi(context));
            sdkJson.put("mac", DeviceInfo.getMac(context));
            sdkJson.put("androidId", DeviceInfo.getAndroidId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdkJson.toString();
    }


}
