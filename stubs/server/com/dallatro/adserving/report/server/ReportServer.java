/*
 * Stand-in for the ad-serving report server, for the tests and the example: a small HTTP server on
 * 127.0.0.1 that checks each report's signature, refuses adsense id 0, refuses an account activated
 * twice, answers a package-update message with an APK URL, takes log lines, and keeps what it
 * accepted.
 */
package com.dallatro.adserving.report.server;

import com.dallatro.adserving.report.core.constant.ErrorCode;
import com.dallatro.adserving.report.transport.model.MsgType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportServer {

    /** Refuses a report with adsense id 0; below ACCOUNT_REGISTERED, as the client expects. */
    public static final int ADS_ID_ERROR = 1;

    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<String> activations = new HashSet<>();
    private final HttpServer server;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted reports of one message type, oldest first. */
    public List<JSONObject> reports(MsgType type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject report : reports.toArray(new JSONObject[0]))
            if (report.getInt("msgType") == type.ordinal())
                found.add(report);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = read(exchange);
        JSONObject answer;
        try {
            if (exchange.getRequestURI().getPath().equals("/log")) {
                logs.add(new JSONObject(text));
                answer = new JSONObject().put("code", 0);
            } else if (!sign(text).equals(exchange.getRequestHeaders().getFirst("Sign"))) {
                answer = error(ErrorCode.SIGN_ERROR.getCode(), ErrorCode.SIGN_ERROR.getMessage());
            } else {
                answer = report(new JSONObject(text));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        answer(exchange, answer);
    }

    private synchronized JSONObject report(JSONObject msg) throws JSONException {
        int adsenseId = msg.getInt("adsenseId");
        if (adsenseId == 0)
            return error(ADS_ID_ERROR, "ads id is 0");

        JSONObject body = msg.getJSONObject("body");
        if (msg.getInt("msgType") == MsgType.AccountActivateMsgType.ordinal()
                && !activations.add(body.getInt("userId") + "/" + body.getInt("activateType")))
            return error(ErrorCode.ACCOUNT_REGISTERED.getCode(), ErrorCode.ACCOUNT_REGISTERED.getMessage());

        reports.add(msg);
        JSONObject answer = new JSONObject().put("code", 0);
        if (msg.getInt("msgType") == MsgType.PackageUpdateMsgType.ordinal())
            answer.put("data", getUrl() + "/apk/" + adsenseId + ".apk");
        return answer;
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
