/*
 * Concurrent callers each get a distinct code because the counter increments atomically.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent, so no two share one. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Codes start at 1001, the first value after 1000.
     */
    static int next() {
        return last.incrementAndGet();
    }
}
