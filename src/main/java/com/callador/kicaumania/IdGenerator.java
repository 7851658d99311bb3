/*
 * Hands out process-wide request codes from an atomic counter, so calls from any thread never get
 * the same value.
 */
package com.callador.kicaumania;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call in the process, so no two PendingIntents match.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first call returns 1; each call after that returns one more.
        return lastId.incrementAndGet();
    }
}
