/*
 * Polling helpers for tests whose work finishes on other threads. until re-checks a condition
 * every 20 ms and fails the test about 15 seconds after the first check. logged uses until to find
 * a line among the ReportServer's logs.
 */
package com.dallatro.adserving.report.main;

import static org.junit.Assert.assertTrue;

import com.dallatro.adserving.report.server.ReportServer;

import org.json.JSONObject;

import java.util.concurrent.Callable;

final class Await {

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** @return the first log line the server took whose detail holds the text */
    static JSONObject logged(final ReportServer server, final String detail) throws Exception {
        // A one-element array, because the lambda can't assign a local variable but can set an
        // array slot.
        final JSONObject[] found = new JSONObject[1];
        until("log line " + detail, () -> {
            // Copies the list before iterating, so the loop walks a fixed array while the server
            // may still add lines.
            for (JSONObject line : server.logs.toArray(new JSONObject[0]))
                if (found[0] == null && line.getString("detail").contains(detail))
                    found[0] = line;
            return found[0] != null;
        });
        return found[0];
    }
}
