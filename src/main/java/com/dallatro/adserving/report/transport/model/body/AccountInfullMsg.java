/*
 * Body of a payment report. JsonModel sends its four fields under their own names, with payMoney
 * kept as text such as "6.00" rather than a number.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class AccountInfullMsg extends JsonModel {

    private final int userId;
    private final int orderId;
    private final int objectId;
    private final String payMoney;

    public AccountInfullMsg(int userId, int orderId, int objectId, String payMoney) {
        this.userId = userId;
        this.orderId = orderId;
        this.objectId = objectId;
        this.payMoney = payMoney;
    }
}
