/*
 * Sends report messages by HTTP POST and turns the server's JSON answer into listener callbacks.
 * uploadData runs each request as a task on WORKERS, which LogReporter also uses. post does the
 * blocking exchange and picks the base URL from SdkRuntimeConfig.testServer. The ActionListener
 * form of uploadData adapts onto the BokeRequestListener form and drops the success data.
 */
package com.dallatro.adserving.report.transport;

import com.dallatro.adserving.report.core.config.SdkRuntimeConfig;
import com.dallatro.adserving.report.core.constant.ErrorCode;
import com.dallatro.adserving.report.core.listener.ActionListener;
import com.dallatro.adserving.report.core.listener.BokeRequestListener;
import com.dallatro.adserving.report.transport.model.ReportMsg;
import com.dallatro.adserving.report.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts to the report server on worker threads of its own: ReportManager's handler thread waits
 * for the call back, so it never comes on the caller's thread.
 */
public class HttpRequester {

    private static final String REPORT_PATH = "/report";
    /**
     * Applied to connecting and to each read separately, so a slow but steady answer can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A cached pool reuses idle threads and creates new ones as needed, with no upper bound. It is
     * package-private so LogReporter shares it.
     */
    static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    public static void uploadData(ReportMsg msg, final ActionListener listener) {
        uploadData(msg, new BokeRequestListener() {
            @Override
            public void onSuccess(String data) {
                listener.onDone();
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    /**
     * Server answer code 0 gives onSuccess with its data; another code gives onFail with it, and no
     * answer or an unreadable one gives REQUEST_ERROR.
     */
    public static void uploadData(final ReportMsg msg, final BokeRequestListener listener) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults stand if anything in the try fails, so any exception ends as
                // onFail(1000, "request error").
                int code = ErrorCode.REQUEST_ERROR.getCode();
                String message = ErrorCode.REQUEST_ERROR.getMessage();
                String data = null;
                try {
                    JSONObject answer = new JSONObject(post(REPORT_PATH, msg.getUnsignedMsg(), msg.getSignedMsg()));
                    // getInt throws on a missing or non-numeric code, which also leaves
                    // REQUEST_ERROR in place. optString gives "" for an absent msg or data, so
                    // {"code":0} yields onSuccess("").
                    code = answer.getInt("code");
                    message = answer.optString("msg");
                    data = answer.optString("data");
                } catch (Exception e) {
                    Logger.error("uploadData " + msg.getMsgName() + " error. msg: " + e.getLocalizedMessage());
                }

                // Only 0 counts as success. For example, {"code":1002,"msg":"x"} gives
                // onFail(1002, "x").
                if (code == 0)
                    listener.onSuccess(data);
                else
                    listener.onFail(code, message);
            }
        });
    }

    static String post(String path, String body, String sign) throws IOException {
        // Read on every call, so a change to testServer takes effect on the next request.
        String server = SdkRuntimeConfig.testServer ? SdkRuntimeConfig.testServerUrl : SdkRuntimeConfig.serverUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Log posts pass null here and go out without the Sign header.
            if (sign != null)
                connection.setRequestProperty("Sign", sign);

            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            // HttpURLConnection throws here for HTTP status 400 and above, so error statuses
            // surface as IOException rather than as a body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                answer.write(buffer, 0, n);
            in.close();
            // The answer is decoded as UTF-8 whatever charset the response declares.
            return answer.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
