/*
 * Body of an app-defined event: a numeric tag and free text, sent as tag and logMsg.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class CustomEventMsg extends JsonModel {

    private final int tag;
    private final String logMsg;

    public CustomEventMsg(int tag, String logMsg) {
        this.tag = tag;
        this.logMsg = logMsg;
    }
}
