/*
 * Body of an effective-user report, carrying a single numeric tag.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class EffectiveUserMsg extends JsonModel {

    private final int tag;

    public EffectiveUserMsg(int tag) {
        this.tag = tag;
    }
}
