/*
 * Persists SDK state across restarts through PrefsUtil: the IMEI as plain text, one device
 * activation message, and a queue of report messages. Messages go out through encode (Java
 * serialization, then Base64 with NO_WRAP) and come back through decode. The queue is rewritten
 * whole on each change: read the stored string, split it on commas, edit the list, join it and
 * store it again. The queue methods are synchronized on the class so one read-modify-write can't
 * interleave with another.
 */
package com.dallatro.adserving.report.core.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.dallatro.adserving.report.transport.model.ReportMsg;
import com.dallatro.adserving.report.transport.model.body.DeviceActivateMsg;
import com.dallatro.adserving.report.util.Logger;
import com.dallatro.adserving.report.util.PrefsUtil;
import com.dallatro.adserving.report.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kept in PrefsUtil's SharedPreferences, objects as Base64 of their Java serialization. The retry
 * cache is one comma-separated list of them, oldest first.
 */
public class CacheHelper {

    private static final String IMEI_KEY = "imei";
    private static final String DEVICE_ACTIVATE_MSG_KEY = "deviceActivateMsg";
    private static final String REQUEST_MSGS_KEY = "requestMsgs";
    /**
     * Works as a separator because standard Base64 output never contains a comma.
     */
    private static final String SEPARATOR = ",";

    public static void saveImei(String imei) {
        PrefsUtil.putString(IMEI_KEY, imei);
    }

    public static String getImei() {
        return PrefsUtil.getString(IMEI_KEY);
    }

    public static void saveDeviceActivateMsg(DeviceActivateMsg msg) {
        PrefsUtil.putString(DEVICE_ACTIVATE_MSG_KEY, encode(msg));
    }

    public static DeviceActivateMsg getDeviceActivateMsg() {
        return (DeviceActivateMsg) decode(PrefsUtil.getString(DEVICE_ACTIVATE_MSG_KEY));
    }

    public static synchronized void saveRequestMsg(ReportMsg msg) {
        List<String> msgs = getRequestMsgs();
        // Appended at the end, so getRequestMsgObject, which reads index 0, sees the oldest
        // message first.
        msgs.add(encode(msg));
        putRequestMsgs(msgs);
    }

    public static synchronized ReportMsg getRequestMsgObject() {
        List<String> msgs = getRequestMsgs();
        // Only peeks; taking the entry out is a separate removeRequestMsg call. Null comes back
        // both for an empty queue and when the head fails to decode.
        return msgs.isEmpty() ? null : (ReportMsg) decode(msgs.get(0));
    }

    /**
     * Removes one cached copy of msg: its serialization is matched, so a message read back from the
     * cache finds its entry.
     */
    public static synchronized void removeRequestMsg(ReportMsg msg) {
        List<String> msgs = getRequestMsgs();
        // List.remove(Object) drops only the first equal string, so of two identical cached
        // messages one stays. Prefs are rewritten only when something was actually removed.
        if (msgs.remove(encode(msg)))
            putRequestMsgs(msgs);
    }

    public static synchronized int getRequestMsgCount() {
        return getRequestMsgs().size();
    }

    private static List<String> getRequestMsgs() {
        String msgs = PrefsUtil.getString(REQUEST_MSGS_KEY);
        // A missing key, or prefs not yet initialized, reads as an empty queue.
        if (TextUtil.isEmpty(msgs))
            return new ArrayList<>();

        // Copied into a new ArrayList because Arrays.asList alone is fixed-size and would throw on
        // add or remove.
        return new ArrayList<>(Arrays.asList(msgs.split(SEPARATOR)));
    }

    private static void putRequestMsgs(List<String> msgs) {
        PrefsUtil.putString(REQUEST_MSGS_KEY, TextUtils.join(SEPARATOR, msgs));
    }

    private static String encode(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps each entry on one line with no trailing newline, so joined entries
            // split back cleanly on the separator.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.error("CacheHelper encode error. msg: " + e.getLocalizedMessage());
            return null;
        }
    }

    private static Object decode(String text) {
        if (TextUtil.isEmpty(text))
            return null;

        try {
            // Bad Base64, a stream written by a changed class, or any other failure is logged and
            // gives null, the same result as an absent value.
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).readObject();
        } catch (Exception e) {
            Logger.error("CacheHelper decode error. msg: " + e.getLocalizedMessage());
            return null;
        }
    }
}
