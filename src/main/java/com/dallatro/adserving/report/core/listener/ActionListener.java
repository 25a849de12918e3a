/*
 * Completion callback for an upload that needs only success or failure, with the failure's code
 * and message.
 */
package com.dallatro.adserving.report.core.listener;

public interface ActionListener {

    void onDone();

    void onError(int errorCode, String errorMsg);
}
