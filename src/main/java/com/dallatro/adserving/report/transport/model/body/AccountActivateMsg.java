/*
 * Body of an account activation report, sent by JsonModel as the JSON keys userId and
 * activateType.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class AccountActivateMsg extends JsonModel {

    private final int userId;
    private final int activateType;

    public AccountActivateMsg(int userId, int activateType) {
        this.userId = userId;
        this.activateType = activateType;
    }
}
