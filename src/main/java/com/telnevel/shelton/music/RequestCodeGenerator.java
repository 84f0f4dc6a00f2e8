/*
 * Codes start after 1000, so the first call returns 1001; the atomic counter gives concurrent
 * callers distinct codes.
 */
package com.telnevel.shelton.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call. */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
