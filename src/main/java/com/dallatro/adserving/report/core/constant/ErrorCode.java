/*
 * Failure codes and their messages. HttpRequester falls back to REQUEST_ERROR when no readable
 * answer comes back from the server.
 */
package com.dallatro.adserving.report.core.constant;

/**
 * Codes below ACCOUNT_REGISTERED are retried from the cache.
 */
public enum ErrorCode {

    REQUEST_ERROR(1000, "request error"),
    SIGN_ERROR(1001, "sign error"),
    ACCOUNT_REGISTERED(1002, "account registered");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
