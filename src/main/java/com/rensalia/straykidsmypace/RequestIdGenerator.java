/*
 * Hands out 1, 2, 3 and so on from an atomic counter, so concurrent callers get distinct values;
 * the count starts again at 1 in each new process.
 */
package com.rensalia.straykidsmypace;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so intents that differ only in extras are not merged. */
public final class RequestIdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestIdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
