/*
 * Upload callback that carries the server's data text on success, or its code and message on
 * failure.
 */
package com.dallatro.adserving.report.core.listener;

public interface BokeRequestListener {

    void onSuccess(String data);

    void onFail(int code, String msg);
}
