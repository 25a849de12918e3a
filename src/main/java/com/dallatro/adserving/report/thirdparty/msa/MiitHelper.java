/*
 * Wraps the MSA OAID SDK's id query. getDeviceIds starts the query with this object as the
 * listener. OnSupport then packs the answer into a JSON string and hands it to the AppIdsUpdater
 * given at construction.
 */
package com.dallatro.adserving.report.thirdparty.msa;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the MSA OAID SDK for the device ids, and calls back with JSON text holding "support" and
 * "OAID".
 */
public class MiitHelper implements IIdentifierListener {

    private final AppIdsUpdater listener;

    public MiitHelper(AppIdsUpdater callback) {
        listener = callback;
    }

    public void getDeviceIds(Context context) {
        // The answer comes later through OnSupport, not from this call.
        MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (listener == null)
            return;

        JSONObject ids = new JSONObject();
        try {
            ids.put("support", isSupport);
            // A missing supplier still produces a callback, with an empty OAID and support as
            // reported.
            ids.put("OAID", supplier == null ? "" : supplier.getOAID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached even if a put failed, so the updater hears back once per OnSupport, possibly
        // with a partial object.
        listener.OnIdsAvalid(ids.toString());
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String ids);
    }
}
