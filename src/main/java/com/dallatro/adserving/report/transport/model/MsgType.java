package com.dallatro.adserving.report.transport.model;

/**
 * The ordinal is the message type on the wire.
 */
public enum MsgType {
    /**
     * Reordering changes the type numbers sent and the ones inside messages already cached.
     */
    DeviceActivateMsgType, AccountActivateMsgType, AccountInfullMsgType, CustomEventMsgType, EffectiveUserMsgType, PackageUpdateMsgType
}
