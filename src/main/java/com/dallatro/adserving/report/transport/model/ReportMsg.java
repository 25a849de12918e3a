/*
 * Represents one report: message type, adsense id, device info and a body, set through chained
 * setters. getReportJson nests reportInfo and body via their toJsonObject. That same text is both
 * the request body and, through its MD5, the Sign header. Because the class is Serializable, the
 * whole message, body included, is what CacheHelper stores.
 */
package com.dallatro.adserving.report.transport.model;

import com.dallatro.adserving.report.transport.model.info.ReportInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReportMsg implements Serializable {

    /**
     * A MsgType ordinal.
     */
    private int msgType;
    private int adsenseId;
    private ReportInfo reportInfo;
    private JsonModel body;

    public ReportMsg setMsgType(int msgType) {
        this.msgType = msgType;
        return this;
    }

    public ReportMsg setAdsenseId(int adsenseId) {
        this.adsenseId = adsenseId;
        return this;
    }

    public ReportMsg setReportInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
        return this;
    }

    public ReportMsg setBody(JsonModel body) {
        this.body = body;
        return this;
    }

    public int getMsgType() {
        return msgType;
    }

    public JsonModel getBody() {
        return body;
    }

    public String getMsgName() {
        // Requires a body to be set. For example, a CustomEventMsg body gives "CustomEventMsg".
        return body.getClass().getSimpleName();
    }

    public String getReportJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("msgType", msgType);
            json.put("adsenseId", adsenseId);
            // A null part is put as null, which removes the key, so an absent reportInfo or body
            // simply doesn't appear.
            json.put("reportInfo", reportInfo == null ? null : reportInfo.toJsonObject());
            json.put("body", body == null ? null : body.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The text that is sent and signed: the whole report.
     */
    public String getUnsignedMsg() {
        return getReportJson();
    }

    /**
     * MD5 hex of getUnsignedMsg(), which the server checks against the text it receives.
     */
    public String getSignedMsg() {
        try {
            // Rebuilds the JSON, so the digest matches the sent body only while the message is not
            // changed between the two calls.
            byte[] digest = MessageDigest.getInstance("MD5").digest(getUnsignedMsg().getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads leading zeros. A digest whose
            // first byte is 0x0f still gives 32 hex digits, starting "0f".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
