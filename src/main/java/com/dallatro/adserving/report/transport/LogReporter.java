/*
 * Turns a log event into one JSON line holding logType, msgType, detail, params and data. The line
 * is posted without a Sign header to the log path, using HttpRequester's shared pool. Nothing is
 * sent while SdkRuntimeConfig.sdkEnabled is false. Failures are logged and dropped, with no retry
 * or caching.
 */
package com.dallatro.adserving.report.transport;

import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Sends log lines to the report server's log path in the background; its answer is only logged.
 */
public class LogReporter {

    private static final String LOG_PATH = "/log";
    /**
     * Sent as msgType when the log line is not about a particular message.
     */
    private static final int NO_MSG_TYPE = -1;

    public static void reportLog(int logType, String detail, HashMap<String, Object> params) {
        reportLog(logType, NO_MSG_TYPE, detail, params, null);
    }

    public static void reportLog(int logType, int msgType, String detail, HashMap<String, Object> params, String data) {
        if (!SdkRuntimeConfig.sdkEnabled)
            return;

        final String line;
        // new JSONObject(params) copies the map's entries at this point. A null detail or data
        // leaves its key out, because JSONObject.put with a null value removes the mapping.
        try {
            // Built on the caller's thread, which owns params.
            line = new JSONObject().put("logType", logType).put("msgType", msgType).put("detail", detail)
                    .put("params", new JSONObject(params)).put("data", data).toString();
        } catch (JSONException e) {
            Logger.error("reportLog error. msg: " + e.getLocalizedMessage());
            return;
        }

        HttpRequester.WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("reportLog answer: " + HttpRequester.post(LOG_PATH, line, null));
                } catch (IOException e) {
                    Logger.error("reportLog failed. msg: " + e.getLocalizedMessage());
                }
            }
        });
    }
}
