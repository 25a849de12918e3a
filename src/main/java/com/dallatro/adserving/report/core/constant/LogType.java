package com.dallatro.adserving.report.core.constant;

/**
 * The ordinal is sent as the log type.
 */
public enum LogType {
    /**
     * Adding or reordering entries shifts the numbers the server receives; new ones belong at the
     * end.
     */
    NORMAL, ERROR, CACHE_NORMAL, CACHE_ERROR, REPORT_PARAMS_ERROR
}
