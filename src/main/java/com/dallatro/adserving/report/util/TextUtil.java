/*
 * A null-or-empty string test that needs no Android classes.
 */
package com.dallatro.adserving.report.util;

public class TextUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
